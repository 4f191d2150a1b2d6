// Stand-in for Sodium's GlTessellation (a region's vertex array); draws are recorded, not issued, here.
package net.caffeinemc.mods.sodium.client.gl.tessellation;

public final class GlTessellation {
}
