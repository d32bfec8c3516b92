// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: one registered config (type, spec, file <modid>-<type>.toml) of a mod.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    /**
     * Unlike Forge's constructor, which hands the new config to its config tracker for loading,
     * this one only stores the fields; nothing reads the file until load is called.
     */
    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public Type getType() { return type; }

    public String getFileName() { return fileName; }

    public ForgeConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    /** The file last loaded, or null. */
    public Path getFullPath() { return fullPath; }

    /** Reads/corrects/writes dir/<fileName>, then posts ModConfigEvent.Loading on the mod's bus. */
    public void load(Path dir) {
        fullPath = dir.resolve(fileName);
        spec.load(fullPath);
        com.mojang.logging.LogUtils.getLogger().info("Loaded {} config {}", type, fullPath);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    public void save() { spec.save(); }
}
