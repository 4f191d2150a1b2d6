// Stand-in for Iris's ShadowRenderer: the shadow pass draws the terrain with the pack's shadow program.
package net.irisshaders.iris.shadows;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class ShadowRenderer {
    public static boolean ACTIVE;

    /**
     * Draws only the cutout terrain layer from the player's camera into the current target; Iris
     * renders shadows from the light's view into shadow map targets.
     */
    public void renderShadows() {
        ACTIVE = true;
        SodiumWorldRenderer.instance().drawChunkLayer(TerrainRenderPass.CUTOUT);
        ACTIVE = false;
    }
}
