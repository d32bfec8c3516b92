// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss: the wither (undead, 50 experience).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements net.minecraft.world.entity.boss.Boss {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        this.mobType = MobType.f_21641_;
        this.f_21364_ = 50;
    }
}
