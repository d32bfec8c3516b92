// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment kind; registry values of ForgeRegistries.ENCHANTMENTS.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    public Enchantment() {
    }
}
