// Stand-in for FML's mod loading: constructs each @Mod class of neoforge.mods.toml with its event bus and
// container, and posts mod-bus events to them.
package net.neoforged.fml;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;

public final class ModLoader {
    private static final List<ModContainer> mods = new ArrayList<>();
    private static final List<Path> roots = new ArrayList<>();

    private ModLoader() {}

    /** Loads the mods once; later calls do nothing. */
    public static synchronized List<ModContainer> load() throws Exception {
        if (!mods.isEmpty()) return mods;
        for (URL toml : java.util.Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            roots.add(root);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        if (!new String(in.readAllBytes(), "ISO-8859-1").contains("Lnet/neoforged/fml/common/Mod;")) continue;
                    }
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod == null || FMLLoader.getLoadingModList().getMods().stream().noneMatch(m -> m.getModId().equals(mod.value()))) continue;
                    ModContainer container = new ModContainer(mod.value());
                    mods.add(container);
                    // Only a public (IEventBus, ModContainer) constructor is accepted here, while
                    // FML also takes other combinations of such arguments, or none.
                    type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
                }
            }
        }
        return mods;
    }

    /** The folders the mods were loaded from, each also a resource pack. */
    public static List<Path> resourceRoots() { return roots; }

    public static <T extends Event> T postModEvent(T event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event);
        return event;
    }
}
