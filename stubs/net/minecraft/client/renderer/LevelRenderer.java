// Stand-in for Minecraft's LevelRenderer: sections marked for rebuild (section coordinates), built on the next frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class LevelRenderer {
    private final Set<BlockPos> dirty = new LinkedHashSet<>();

    public void setSectionDirty(int x, int y, int z) { dirty.add(new BlockPos(x, y, z)); }

    public List<BlockPos> peekDirty() { return List.copyOf(dirty); }

    public List<BlockPos> takeDirty() {
        List<BlockPos> taken = new ArrayList<>(dirty);
        dirty.clear();
        return taken;
    }
}
