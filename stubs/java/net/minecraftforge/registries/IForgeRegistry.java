// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: an id <-> value registry (ForgeRegistry is the implementation).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> extends Iterable<V> {
    void register(ResourceLocation key, V value);

    /** null for an unknown id */
    V getValue(ResourceLocation key);

    /** null for an unregistered value */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    ResourceKey<Registry<V>> getRegistryKey();

    ITagManager<V> tags();
}
