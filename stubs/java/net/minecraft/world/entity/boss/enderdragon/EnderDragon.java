// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: the ender dragon (500 experience).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements net.minecraft.world.entity.boss.Boss {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_21364_ = 500;
    }
}
