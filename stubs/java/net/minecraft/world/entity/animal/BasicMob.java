// Stand-in's own generic class for vanilla non-breeding, non-hostile mobs (squid, glow squid, bat, iron golem).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class BasicMob extends Mob {
    private final boolean waterAnimal;

    public BasicMob(EntityType<? extends BasicMob> type, Level level, MobType mobType, boolean waterAnimal) {
        super(type, level);
        this.mobType = mobType;
        this.waterAnimal = waterAnimal;
    }

    /** Water animals give 1-3 experience, like vanilla's WaterAnimal. */
    @Override
    public int m_213860_() { return waterAnimal ? 1 + random.nextInt(3) : super.m_213860_(); }
}
