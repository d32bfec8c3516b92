// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: insertion-ordered map implementation of IForgeRegistry;
// a defaulted registry answers an unknown id with its default value, as Forge's entity type (pig) and item (air) registries do.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ITagManager<V> tags;
    private final ResourceLocation defaultId;

    /** name: the registry id ("item"); tagDir: where its tags live under data/<ns>/ ("tags/items"). */
    public ForgeRegistry(String name, String tagDir) {
        this(name, tagDir, null);
    }

    /** defaultId: the value an unknown id resolves to, or null for none. */
    public ForgeRegistry(String name, String tagDir, String defaultId) {
        this.key = ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
        this.tags = new ITagManager<>(this, tagDir);
        this.defaultId = defaultId == null ? null : new ResourceLocation(defaultId);
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate registration " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalArgumentException("Value registered twice: " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override public V getValue(ResourceLocation id) { return id == null ? null : byId.getOrDefault(id, defaultId == null ? null : byId.get(defaultId)); }

    @Override public ResourceLocation getKey(V value) { return value == null ? null : byValue.get(value); }

    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Collection<V> getValues() { return Collections.unmodifiableCollection(byId.values()); }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public ITagManager<V> tags() { return tags; }

    @Override public Iterator<V> iterator() { return getValues().iterator(); }
}
