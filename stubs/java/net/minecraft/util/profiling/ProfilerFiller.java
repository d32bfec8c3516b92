// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: the profiler passed to reload listeners (records nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
