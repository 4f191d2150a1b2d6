// Stand-in for Sodium's LocalSectionIndex: a section's index within its 8x4x8 region.
package net.caffeinemc.mods.sodium.client.render.chunk;

public final class LocalSectionIndex {
    private LocalSectionIndex() {}

    public static int pack(int x, int y, int z) { return (x & 7) << 5 | (y & 3) << 3 | z & 7; }
    public static int unpackX(int index) { return index >> 5 & 7; }
    public static int unpackY(int index) { return index >> 3 & 3; }
    public static int unpackZ(int index) { return index & 7; }
}
