package com.renletor.betterfoliage.compat;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the stable-range mixins only when the exact supported Sodium and Iris builds are both present.
 */
public final class RangeMixinPlugin implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        // Only mixins in the ranges package are gated; every other mixin in this config applies
        // unconditionally.
        if (!mixin.contains(".mixin.ranges.")) return true;
        // without a mod list the versions cannot be checked, so hold the mixin back
        var mods = FMLLoader.getLoadingModList();
        if (mods == null) return false;
        boolean sodium = false, iris = false;
        for (var m : mods.getMods()) {
            String v = m.getVersion().toString();
            // Exact version strings: any other build of either mod, newer ones included, holds the
            // range mixins back, as does either mod being absent.
            if ("sodium".equals(m.getModId())) sodium = "0.8.13+mc1.21.1".equals(v);
            if ("iris".equals(m.getModId())) iris = "1.8.14-beta.1+mc1.21.1".equals(v);
        }
        return sodium && iris;
    }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String t, ClassNode c, String m, IMixinInfo i) {}
    @Override public void postApply(String t, ClassNode c, String m, IMixinInfo i) {}
}
