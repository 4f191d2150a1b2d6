// Stand-in for Minecraft's RenderType: the block layers.
package net.minecraft.client.renderer;

public enum RenderType {
    SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT
}
