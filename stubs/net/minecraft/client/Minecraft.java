// Stand-in for the game client: a hidden GL window, resource reload (block atlas stitch, model bake,
// ModelEvent.ModifyBakingResult), the level and camera, client ticks and frames (Sodium terrain, Iris shadow pass).
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public final Options options = new Options();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final TextureAtlas blockAtlas = new TextureAtlas();
    private final ShadowRenderer shadowRenderer = new ShadowRenderer();
    private final BakedModel missingModel = new SimpleBakedModel(List.of(), Map.of());
    private ResourceManager resourceManager = new ResourceManager(List.of(), "assets");
    private Map<ModelResourceLocation, BakedModel> models = Map.of();
    private Entity cameraEntity;

    private Minecraft() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start: no display?");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(64, 64, "stand-in client", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW cannot open a window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * The location is ignored and the block atlas is always returned; Minecraft looks up the atlas
     * named by the location.
     */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) { return blockAtlas::getSprite; }
    public Entity getCameraEntity() { return cameraEntity; }
    public TextureAtlas getBlockAtlas() { return blockAtlas; }
    public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
    public BakedModel getBlockModel(BlockState state) { return models.getOrDefault(BlockModelShaper.stateToModelLocation(state), missingModel); }

    /** Reloads resources from the mods' own folders and the given resource pack folders. */
    public void reloadResourcePacks(Path... packs) {
        List<Path> roots = new ArrayList<>(ModLoader.resourceRoots());
        roots.addAll(List.of(packs));
        resourceManager = new ResourceManager(roots, "assets");
        ModelBakery bakery = new ModelBakery(resourceManager, blockAtlas);
        bakery.registerBlocks(new ResourceManager(roots, "data"));
        SpriteLoader loader = new SpriteLoader(TextureAtlas.LOCATION_BLOCKS, GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE));
        blockAtlas.upload(loader.stitch(SpriteLoader.blockSprites(resourceManager), 4, Runnable::run));
        Map<ModelResourceLocation, BakedModel> baked = bakery.bakeBlockModels();
        ModLoader.postModEvent(new ModelEvent.ModifyBakingResult(baked, material -> blockAtlas.getSprite(material.texture())));
        models = baked;
    }

    /** Enters a level seen from the given camera; sections its blocks mark dirty are built on the next frame. */
    public void setLevel(ClientLevel level, Entity camera) {
        SodiumWorldRenderer.instance().clear();
        this.level = level;
        this.cameraEntity = camera;
    }

    /**
     * Posts only the Post event with no game tick; the game posts ClientTickEvent.Pre, runs its
     * tick, then posts Post.
     */
    public void tick() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    /** One frame: dirty sections rebuilt, then Iris's shadow pass when a pack is loaded, then the camera pass. */
    public void renderFrame() {
        SodiumWorldRenderer.instance().rebuild(levelRenderer.takeDirty());
        if (Iris.getCurrentPack().isPresent()) shadowRenderer.renderShadows();
        // Only the cutout terrain layer is drawn, with no sky or entities; a game frame also draws
        // the solid and translucent terrain layers.
        SodiumWorldRenderer.instance().drawChunkLayer(TerrainRenderPass.CUTOUT);
    }
}
