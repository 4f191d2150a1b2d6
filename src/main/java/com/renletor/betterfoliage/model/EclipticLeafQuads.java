/*
 * Tells whether a baked quad is a full block face by reading the x, y and z positions of its four
 * vertices from the packed vertex ints and comparing their bounds with the unit cube's face for a
 * direction.
 */
package com.renletor.betterfoliage.model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

/**
 * Tests on the positions of baked leaf quads.
 */
final class EclipticLeafQuads {
    private static final float EPSILON = 1e-4f;

    private EclipticLeafQuads() {}

    /**
     * Whether the quad's four positions lie on the block face of the direction and cover it whole, 0 to 1
     * on the other two axes.
     */
    static boolean fullFace(BakedQuad quad, Direction direction) {
        int[] vertices = quad.getVertices();
        // A null direction, or fewer than 32 ints (four vertices of eight), can't be checked, so
        // such a quad counts as not full.
        if (direction == null || vertices.length < 32) return false;
        int axis = direction.getStepX() != 0 ? 0 : direction.getStepY() != 0 ? 1 : 2;
        // Positive directions lie on the plane at 1 and negative ones at 0: EAST gives axis 0 and
        // plane 1, DOWN gives axis 1 and plane 0.
        float plane = direction.getStepX() + direction.getStepY() + direction.getStepZ() > 0 ? 1 : 0;
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Position first in each vertex of 8 ints.
        for (int i = 0; i < 4; i++) {
            for (int a = 0; a < 3; a++) {
                float value = Float.intBitsToFloat(vertices[8 * i + a]);
                min[a] = Math.min(min[a], value);
                max[a] = Math.max(max[a], value);
            }
        }
        for (int a = 0; a < 3; a++) {
            // On the face axis every vertex must sit on the plane; on the other two axes the quad
            // must span exactly 0 to 1 within EPSILON, so an inset face or a half face fails.
            boolean fits = a == axis
                ? Math.abs(min[a] - plane) <= EPSILON && Math.abs(max[a] - plane) <= EPSILON
                : Math.abs(min[a]) <= EPSILON && Math.abs(max[a] - 1) <= EPSILON;
            if (!fits) return false;
        }
        return true;
    }
}
