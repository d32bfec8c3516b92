// Stand-in for Minecraft's net.minecraft.core.Registry: a read view of id -> value entries.
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** get: null for an unknown id */
    T m_7745_(ResourceLocation id);

    /** The key naming this registry. */
    default ResourceKey<? extends Registry<T>> key() {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", "unnamed"));
    }

    /** holders: one Holder.Reference per entry, in key order */
    default Stream<Holder.Reference<T>> m_203611_() {
        ResourceKey<? extends Registry<T>> registry = key();
        return m_6566_().stream().map(id -> new Holder.Reference<>(ResourceKey.m_135785_(registry, id), m_7745_(id)));
    }
}
