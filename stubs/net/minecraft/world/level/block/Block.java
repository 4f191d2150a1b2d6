// Stand-in for Minecraft's Block: an id, every combination of its properties' values as states, its tags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    public static final Block AIR = new Block(ResourceLocation.withDefaultNamespace("air"), Map.of());

    private final ResourceLocation id;
    private final StateDefinition states;
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(ResourceLocation id, Map<String, ? extends Set<String>> properties) {
        this.id = id;
        List<Map<String, String>> combos = new ArrayList<>(List.of(new TreeMap<>()));
        new TreeMap<>(properties).forEach((name, values) -> {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> combo : combos) {
                for (String value : new java.util.TreeSet<>(values)) {
                    Map<String, String> extended = new TreeMap<>(combo);
                    extended.put(name, value);
                    next.add(extended);
                }
            }
            combos.clear();
            combos.addAll(next);
        });
        List<BlockState> possible = new ArrayList<>();
        for (Map<String, String> combo : combos) possible.add(new BlockState(this, Map.copyOf(combo)));
        this.states = new StateDefinition(List.copyOf(possible));
    }

    public ResourceLocation id() { return id; }
    public Set<TagKey<Block>> tags() { return tags; }
    public StateDefinition getStateDefinition() { return states; }
    /**
     * The default is the first combination, with properties and values in sorted order (lit=false
     * before lit=true, facing=east before north), not a state the block sets as Minecraft's blocks
     * do.
     */
    public BlockState defaultBlockState() { return states.getPossibleStates().get(0); }

    public record StateDefinition(List<BlockState> getPossibleStates) {
    }
}
