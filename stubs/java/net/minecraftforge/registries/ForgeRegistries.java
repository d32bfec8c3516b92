// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the game registries the mod reads; vanilla content registers itself on Bootstrap.
package net.minecraftforge.registries;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type", "tags/entity_types", "minecraft:pig");
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item", "tags/items", "minecraft:air");
    /**
     * Not defaulted here, so an unknown block id gives null, whereas the game's block registry
     * falls back to air.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block", "tags/blocks");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>("mob_effect", "tags/mob_effect");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>("attribute", "tags/attribute");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new ForgeRegistry<>("enchantment", "tags/enchantment");
    public static final IForgeRegistry<Biome> BIOMES = new ForgeRegistry<>("worldgen/biome", "tags/worldgen/biome");

    static {
        net.minecraft.server.Bootstrap.bootStrap();
    }
}
