// Stand-in's own generic class for vanilla monsters without a class of their own here (zombie, skeleton, creeper, spider).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class BasicMonster extends Monster {
    public BasicMonster(EntityType<? extends BasicMonster> type, Level level, MobType mobType) {
        super(type, level);
        this.mobType = mobType;
    }
}
