// Stand-in for Minecraft's net.minecraft.world.entity.monster.ElderGuardian: the ocean monument boss (water mob type, 10 experience).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Monster {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
        this.mobType = MobType.f_21644_;
        this.f_21364_ = 10;
    }
}
