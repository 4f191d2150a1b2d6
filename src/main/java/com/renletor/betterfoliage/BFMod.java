/*
 * Mod entry point. It registers the client config, hooks model baking to rewrap leaf block models,
 * and forwards the end of each client tick to ShadowRangeGate. At bake time, every registry block
 * whose id AutoLeafSprites recognizes gets each of its state models replaced by
 * LeafModelBindings.bind, with one BakeCache shared by all blocks of that bake.
 */
package com.renletor.betterfoliage;

import com.renletor.betterfoliage.compat.ShadowRangeGate;
import com.renletor.betterfoliage.model.AutoLeafSprites;
import com.renletor.betterfoliage.model.LeafModelBindings;
import com.renletor.betterfoliage.model.ResourcePackLeavesBakedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("betterfoliage")
public final class BFMod {
    public BFMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, BFConfig.CLIENT_SPEC);
        modBus.addListener(ModelEvent.ModifyBakingResult.class, BFMod::bindLeaves);
        // The model event goes on the mod bus, but this listener goes on the game bus, where
        // client tick events are posted; each tick reads the current Minecraft instance.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> ShadowRangeGate.tick(Minecraft.getInstance()));
    }

    /** Binds the model of every state of each recognized leaf block, one bake cache per bake. */
    private static void bindLeaves(ModelEvent.ModifyBakingResult event) {
        // A fresh cache for each bake, so fluff quads built from one atlas's sprites are never
        // reused by a later bake.
        var cache = new ResourcePackLeavesBakedModel.BakeCache();
        var models = event.getModels();
        for (Block block : BuiltInRegistries.BLOCK) {
            var id = BuiltInRegistries.BLOCK.getKey(block);
            if (!AutoLeafSprites.isRecognized(id)) continue;
            // One bindings object per recognized block, reused for all of its states and sharing
            // the bake-wide cache.
            var bindings = new LeafModelBindings(id, event.getTextureGetter(), cache);
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                var location = BlockModelShaper.stateToModelLocation(state);
                var model = models.get(location);
                // A state with no baked model at its location is skipped rather than given a bound
                // one.
                if (model != null) models.put(location, bindings.bind(model, state));
            }
        }
    }
}
