// Stand-in for Minecraft's RenderSystem: which thread renders.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() {}

    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }
}
