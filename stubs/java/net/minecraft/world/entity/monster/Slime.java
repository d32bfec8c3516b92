// Stand-in for Minecraft's net.minecraft.world.entity.monster.Slime: a slime of a size (1 when created, as in vanilla before spawning); experience = size.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** getSize */
    public int m_33632_() { return size; }

    @Override
    public int m_213860_() { return size; }
}
