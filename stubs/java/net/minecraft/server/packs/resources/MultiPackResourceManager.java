// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: a ResourceManager over an ordered list of packs (last wins).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PathPackResources;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

public class MultiPackResourceManager implements ResourceManager {
    private final List<PathPackResources> packs;

    /**
     * Takes only the packs, unlike Minecraft's constructor, which also takes the pack type.
     */
    public MultiPackResourceManager(List<PathPackResources> packs) { this.packs = List.copyOf(packs); }

    public List<PathPackResources> packs() { return packs; }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Resource r = packs.get(i).getResource(location);
            if (r != null) return Optional.of(r);
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PathPackResources pack : packs) pack.listResources(folder, (loc, res) -> { if (filter.test(loc)) out.put(loc, res); });
        return out;
    }
}
