// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse: a horse-like animal with the horse foods.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        // Vanilla horses also take hay blocks and enchanted golden apples.
        super(type, level, Ingredient.m_43929_(Items.f_42405_, Items.SUGAR, Items.APPLE, Items.GOLDEN_CARROT, Items.f_42436_));
    }
}
