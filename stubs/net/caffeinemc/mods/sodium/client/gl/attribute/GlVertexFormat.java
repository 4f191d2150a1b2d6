// Stand-in for Sodium's GlVertexFormat.
package net.caffeinemc.mods.sodium.client.gl.attribute;

public record GlVertexFormat(int getStride) {
}
