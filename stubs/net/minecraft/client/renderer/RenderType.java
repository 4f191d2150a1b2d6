// Stand-in for Minecraft's RenderType: the block layer leaves are drawn in.
package net.minecraft.client.renderer;

/**
 * Only one layer; Minecraft's RenderType is a class with solid, cutout, translucent and other
 * layers.
 */
public enum RenderType {
    CUTOUT_MIPPED
}
