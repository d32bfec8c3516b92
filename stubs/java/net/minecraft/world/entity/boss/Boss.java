// Stand-in marker for boss mobs (no such type in vanilla 1.20.1; the mod probes for it by name): the ender dragon and the wither implement it.
package net.minecraft.world.entity.boss;

public interface Boss {
}
