// Stand-in for Minecraft's ModelResourceLocation: a block id and its state's variant string.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override public String toString() { return id + "#" + variant; }
}
