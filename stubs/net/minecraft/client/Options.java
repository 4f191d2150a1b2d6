// Stand-in for Minecraft's Options.
package net.minecraft.client;

public final class Options {
    public int renderDistance = 12;

    /**
     * Returns the field as set; Minecraft also caps it by the server's view distance when the
     * server sends one.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }
}
