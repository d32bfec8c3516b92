// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf: a tamable animal (bone) that eats meat.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        // Vanilla wolves also eat cooked meats and rabbit.
        super(type, level, Ingredient.m_43929_(Items.BEEF, Items.PORKCHOP, Items.MUTTON, Items.CHICKEN, Items.ROTTEN_FLESH), Items.BONE);
    }
}
