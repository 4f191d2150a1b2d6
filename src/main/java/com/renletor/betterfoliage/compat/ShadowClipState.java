package com.renletor.betterfoliage.compat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Enables GL clip planes 0..3 around shadow-pass draws whose bound program declares
 * {@code bfShadowClip4}, and disables afterwards only the planes it enabled itself.
 */
public final class ShadowClipState {
    /** Whether the shadow pass is currently rendering. */
    public static boolean shadow;

    /** Bit mask of the planes this class enabled, so planes already enabled elsewhere are left alone. */
    private static int enabled;

    private ShadowClipState() {}

    /**
     * Enables planes 0..3 when in the shadow pass, the active table asks for it and the bound program
     * has the {@code bfShadowClip4} uniform.
     */
    public static void begin() {
        if (!shadow || !FluffMaterials.active.shadowClip4) return;
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // A zero program, or a location of -1 for a missing uniform, leaves every plane untouched.
        if (program == 0 || GL20.glGetUniformLocation(program, "bfShadowClip4") < 0) return;
        for (int i = 0; i < 4; i++) {
            int cap = GL11.GL_CLIP_PLANE0 + i;
            // Planes already on are neither recorded nor later turned off by end().
            if (!GL11.glIsEnabled(cap)) {
                GL11.glEnable(cap);
                enabled |= 1 << i;
            }
        }
    }

    /** Disables exactly what {@link #begin()} enabled. */
    public static void end() {
        // Each step disables the plane of the lowest set bit and clears that bit; mask 0b1010
        // disables planes 1 and 3.
        for (int bits = enabled; bits != 0; bits &= bits - 1) GL11.glDisable(GL11.GL_CLIP_PLANE0 + Integer.numberOfTrailingZeros(bits));
        enabled = 0;
    }
}
