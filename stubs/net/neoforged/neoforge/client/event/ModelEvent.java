// Stand-in for NeoForge's ModelEvent: ModifyBakingResult, posted on the mod bus after models bake.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /**
     * Lacks NeoForge's getModelBakery; only the models map and texture getter are given.
     */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;
        private final Function<Material, TextureAtlasSprite> textureGetter;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models, Function<Material, TextureAtlasSprite> textureGetter) {
            this.models = models;
            this.textureGetter = textureGetter;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
        public Function<Material, TextureAtlasSprite> getTextureGetter() { return textureGetter; }
    }
}
