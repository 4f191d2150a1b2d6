// Stand-in for FML's FMLLoader: the mods of neoforge.mods.toml beside the Sodium and Iris builds this host stands in for.
package net.neoforged.fml.loading;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class FMLLoader {
    private static LoadingModList loadingModList;

    private FMLLoader() {}

    public static synchronized LoadingModList getLoadingModList() {
        if (loadingModList == null) {
            // Sodium and Iris are always listed, with fixed versions, whether or not they are
            // present.
            List<ModInfo> mods = new ArrayList<>(List.of(new ModInfo("sodium", "0.8.13+mc1.21.1"), new ModInfo("iris", "1.8.14-beta.1+mc1.21.1")));
            try {
                for (URL toml : java.util.Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                    try (InputStream in = toml.openStream()) {
                        Matcher m = Pattern.compile("(?ms)^\\s*modId\\s*=\\s*\"([^\"]+)\".*?^\\s*version\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes()));
                        while (m.find()) mods.add(new ModInfo(m.group(1), m.group(2)));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read neoforge.mods.toml", e);
            }
            loadingModList = new LoadingModList(mods);
        }
        return loadingModList;
    }
}
