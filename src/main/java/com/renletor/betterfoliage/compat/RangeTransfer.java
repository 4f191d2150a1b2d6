package com.renletor.betterfoliage.compat;

/**
 * Hands a key and its range data from one hook to another through static fields.
 */
public final class RangeTransfer {
    /**
     * Plain static fields with no synchronization; clear() afterwards so no later hook sees a
     * stale pair.
     */
    public static int[] key;
    public static StableShadowRanges.Ranges data;

    private RangeTransfer() {}

    public static void clear() {
        key = null;
        data = null;
    }
}
