// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: data kept in a world file, written when marked dirty.
package net.minecraft.world.level.saveddata;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.IOException;

public abstract class SavedData {
    private boolean dirty;

    /** save: write this data into the given tag and return it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }
    public boolean m_77764_() { return dirty; }

    /** save(File): writes {data: ..., DataVersion} when dirty, then clears the flag. */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            LogUtils.getLogger().error("Could not save data {}", file, e);
        }
        m_77760_(false);
    }
}
