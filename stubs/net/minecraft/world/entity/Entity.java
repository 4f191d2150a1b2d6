// Stand-in for Minecraft's Entity: a position (the camera's, here).
package net.minecraft.world.entity;

import net.minecraft.world.level.ChunkPos;

public class Entity {
    private final double x, y, z;

    public Entity(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public ChunkPos chunkPosition() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }
}
