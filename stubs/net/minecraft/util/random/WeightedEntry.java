// Stand-in for Minecraft's WeightedEntry.
package net.minecraft.util.random;

public interface WeightedEntry {
    record Wrapper<T>(T data, int weight) {
    }
}
