// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: an insertion-ordered Registry filled with register().
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        // A repeated id silently replaces the earlier entry, where Minecraft's MappedRegistry
        // rejects a duplicate key with an exception.
        entries.put(id, ref);
        return ref;
    }

    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(entries.keySet()); }

    @Override public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : entries.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public Stream<Holder.Reference<T>> m_203611_() { return entries.values().stream(); }
}
