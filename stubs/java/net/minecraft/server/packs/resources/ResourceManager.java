// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the server data resources of all packs, later packs on top.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface ResourceManager {
    /** getResource: the top-priority copy. */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** listResources: every file under ns:<folder>/ accepted by the filter, top-priority copy, sorted by id. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
