// Stand-in for Forge's net.minecraftforge.fml.ModContainer: a loaded mod: id, info from mods.toml, its mod event bus, configs and extension points.
package net.minecraftforge.fml;

import java.util.*;
import java.util.function.Supplier;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModContainer {
    private final ModInfo info;
    private final IEventBus eventBus = new EventBus();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName, String version) {
        this.info = new ModInfo(modId, displayName, version);
    }

    public String getModId() { return info.getModId(); }

    public ModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return eventBus; }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) { extensionPoints.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(s -> point.cast(s.get()));
    }

    /**
     * Every config added is kept here. Forge's container keeps one config per ModConfig.Type, so
     * there a second config of the same type replaces the first.
     */
    public void addConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    /** Stand-in for IModInfo: what mods.toml says about the mod. */
    public static class ModInfo {
        private final String modId;
        private final String displayName;
        private final String version;

        ModInfo(String modId, String displayName, String version) {
            this.modId = modId;
            this.displayName = displayName;
            this.version = version;
        }

        public String getModId() { return modId; }

        public String getDisplayName() { return displayName; }

        public String getVersion() { return version; }
    }
}
