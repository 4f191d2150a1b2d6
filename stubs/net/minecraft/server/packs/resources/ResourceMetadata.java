// Stand-in for Minecraft's ResourceMetadata (a sprite's .mcmeta sections); nothing reads them here.
package net.minecraft.server.packs.resources;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {};
}
