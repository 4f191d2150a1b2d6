package com.renletor.betterfoliage.compat;

import com.renletor.betterfoliage.BFConfig;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Decides whether the stable shadow range path is enabled, verifying that the bound shadow program
 * declares a 32-section radius, and resets when the world or the active table changes.
 */
public final class ShadowRangeGate {
    private ShadowRangeGate() {}

    /** The table whose shadow program was last verified, or null. */
    private static volatile FluffMaterials verified;

    /** The table the cached state belongs to. */
    private static FluffMaterials epoch;

    /** Set when loaded sections need rebuilding; consumed by {@link #tick(Minecraft)}. */
    private static boolean dirty;

    public static void refreshTerrain() { dirty = true; }

    /**
     * The verified table, if it is still the active one and the option is enabled, or null.
     */
    public static FluffMaterials current() {
        FluffMaterials t = verified;
        // Identity check: after a table switch this returns null until the new table is verified.
        return t != null && t == FluffMaterials.active
            && BFConfig.CLIENT.stableShadowRanges.get() ? t : null;
    }

    /** Drops verification, marking terrain for rebuild if something was verified. */
    private static void clear() {
        // Terrain is marked for rebuild only when a verified table is being dropped.
        if (verified != null) dirty = true;
        verified = null;
    }

    private static Object world;

    /** Full reset, also forgetting the table and cached uniform locations. */
    public static void invalidate() {
        clear();
        epoch = null;
        // Cached locations are dropped too, since they belong to the programs of the previous
        // table or world.
        locations.clear();
    }

    /** Resets on world or table change and tells whether the path may be used at all. */
    private static boolean eligible() {
        var t = FluffMaterials.active;
        Object level = Minecraft.getInstance().level;
        // World and table are compared by identity; either change forgets all cached state before
        // adopting the new pair.
        if (level != world || epoch != t) {
            invalidate();
            world = level;
            epoch = t;
        }
        // Besides a loaded world, the table must declare a 32-section radius and the option must
        // be on; otherwise verification is dropped.
        if (level != null && t.declaresSection32() && BFConfig.CLIENT.stableShadowRanges.get()) return true;
        clear();
        return false;
    }

    /** Uniform location of {@code bfShadowSectionRadius} per program, -2 when not yet queried. */
    private static final Int2IntOpenHashMap locations = new Int2IntOpenHashMap();

    /**
     * Whether this is the shadow pass and the bound program's {@code bfShadowSectionRadius} is 32;
     * newly verifying a table marks terrain for rebuild.
     */
    public static boolean shadowPass() {
        if (!ShadowClipState.shadow || !eligible()) return false;
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (program == 0) return false;
        // -2 marks a program not yet queried, because -1 is GL's answer for a missing uniform.
        int loc = locations.getOrDefault(program, -2);
        if (loc == -2) {
            loc = GL20.glGetUniformLocation(program, "bfShadowSectionRadius");
            locations.put(program, loc); // -1 is cached too, so each program is queried once
        }
        // Reads the uniform's current value from the program; only exactly 32.0 passes.
        if (loc >= 0 && GL20.glGetUniformf(program, loc) == 32.0f) {
            // Only the first verification of a table marks terrain dirty, not every shadow draw.
            if (verified != epoch) {
                verified = epoch;
                dirty = true;
            }
            return true;
        }
        return false;
    }

    /** Consumes {@link #refreshTerrain()}, marking every non-empty loaded section around the camera dirty. */
    public static void tick(Minecraft mc) {
        // Nothing pending and nothing ever armed: skip the world and table checks entirely.
        if (!dirty && world == null && verified == null && !FluffMaterials.active.declaresSection32()) return;
        // Runs before dirty is tested, since a world or table change found here sets it.
        eligible();
        if (!dirty) return;
        dirty = false;
        // The request is consumed even with no world or camera, so it is not retried.
        if (mc.level == null || mc.getCameraEntity() == null) return;
        var chunks = mc.level.getChunkSource();
        var center = mc.getCameraEntity().chunkPosition();
        // Render distance 12 scans chunks within 15 of the camera, a 31 by 31 square.
        int radius = mc.options.getEffectiveRenderDistance() + 3; // a small margin beyond the render distance
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                var chunk = chunks.getChunkNow(x, z);
                if (chunk == null) continue;
                var sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    // Section index i lies i sections above the chunk's lowest section.
                    if (!sections[i].hasOnlyAir()) mc.levelRenderer.setSectionDirty(x, chunk.getMinSection() + i, z);
                }
            }
        }
    }
}
