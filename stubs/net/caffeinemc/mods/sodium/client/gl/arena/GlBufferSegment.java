// Stand-in for Sodium's GlBufferSegment: a section's place, in vertices, in its region's vertex buffer.
package net.caffeinemc.mods.sodium.client.gl.arena;

public record GlBufferSegment(int getOffset) {
}
