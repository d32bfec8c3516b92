// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: something that reloads from the server resources (here one synchronous pass).
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /** One reload pass: prepare from the resources, then apply. */
    void reload(ResourceManager manager, ProfilerFiller profiler);

    default String getName() { return getClass().getSimpleName(); }
}
