// Stand-in for FML's LoadingModList.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    private final List<ModInfo> mods;

    public LoadingModList(List<ModInfo> mods) { this.mods = List.copyOf(mods); }

    public List<ModInfo> getMods() { return mods; }
}
