// Stand-in for Minecraft's BlockState: a block and one value per property.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final Map<String, String> values;

    public BlockState(Block block, Map<String, String> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public Map<String, String> getValues() { return values; }
    /**
     * Only Block.AIR counts as air here; in Minecraft, cave air and void air do too.
     */
    public boolean isAir() { return block == Block.AIR; }
    public boolean is(TagKey<Block> tag) { return block.tags().contains(tag); }

    /** Sorted "name=value" pairs joined by commas, as model variants name them. */
    public String variant() {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }

    @Override public String toString() { return block.id() + "[" + variant() + "]"; }
}
