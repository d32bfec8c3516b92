// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: the SavedData of one dimension, loaded from and saved to <data folder>/<name>.dat.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    /** computeIfAbsent(load, factory, name): cached data, else the file's data, else a new one. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    /** get(load, name): cached data or the data read from its file; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File f = file(name);
        if (!f.exists()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(f);
            T data = load.apply(root.m_128469_("data"));
            if (data != null) cache.put(name, data);
            return data;
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** save: writes every dirty SavedData to its file. */
    public void m_78151_() {
        cache.forEach((name, data) -> { if (data != null) data.m_77757_(file(name)); });
    }
}
