// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: factory of the damage sources used here.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSources() {
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) { return new DamageSource("player", player, player); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
}
