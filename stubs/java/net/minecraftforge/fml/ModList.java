// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods (minecraft, forge and the mods ModLoader found).
package net.minecraftforge.fml;

import java.util.*;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    /**
     * The list is seeded with minecraft and forge at fixed versions, whatever the classpath holds.
     */
    private ModList() {
        add(new ModContainer("minecraft", "Minecraft", "1.20.1"));
        add(new ModContainer("forge", "Forge", "47.2.0"));
    }

    public static ModList get() { return INSTANCE; }

    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public List<ModContainer> getMods() { return new ArrayList<>(mods.values()); }
}
