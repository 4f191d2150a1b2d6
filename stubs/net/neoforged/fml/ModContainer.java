// Stand-in for FML's ModContainer: the mod's id, event bus and registered configs.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public Map<ModConfig.Type, ModConfigSpec> getConfigs() { return configs; }

    /**
     * Only stores the spec by type; NeoForge also builds a ModConfig and its file.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) { configs.put(type, spec); }
}
