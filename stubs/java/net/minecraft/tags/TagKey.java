// Stand-in for Minecraft's net.minecraft.tags.TagKey: names a tag ("#ns:path") of one registry.
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A plain class with identity equality, unlike Minecraft's record, so two keys compare equal only
 * because creation interns them.
 */
public final class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create(registry, location), interned */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + " / " + location, k -> new TagKey<>(registry, location));
    }

    /** isFor(registryKey) */
    public boolean m_207645_(ResourceKey<? extends Registry<?>> otherRegistry) {
        return registry == otherRegistry;
    }

    /** registry (record accessor) */
    public ResourceKey<? extends Registry<T>> f_203867_() { return registry; }

    /** location (record accessor) */
    public ResourceLocation f_203868_() { return location; }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
