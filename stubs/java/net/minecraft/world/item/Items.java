// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items of the console world, registered in ForgeRegistries.ITEMS.
// Fields the mod uses carry their SRG names; the others carry their official names.
// f_41978_ and f_42535_ are icon choices whose vanilla identity the mod's code does not show; the items here are picked for the icon's purpose.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Declares only these items, each registered into ForgeRegistries.ITEMS as the class loads,
 * whereas vanilla Items declares every item in the game.
 */
public class Items {
    /**
     * A plain Item here, whereas vanilla AIR is an AirItem bound to the air block.
     */
    public static final Item f_41852_ = item("air", new Item(new Item.Properties()));                          // AIR
    /**
     * BlockItem is built from properties alone here, so barrier, crafting table, wool, poppy, wet
     * sponge and sculk catalyst are tied to no Block, whereas each vanilla BlockItem is built with
     * its block.
     */
    public static final Item f_42127_ = item("barrier", new BlockItem(new Item.Properties()));                 // BARRIER
    public static final Item f_41978_ = item("crafting_table", new BlockItem(new Item.Properties()));          // util icon
    public static final Item f_151059_ = item("spyglass", new Item(new Item.Properties().m_41487_(1)));        // SPYGLASS
    public static final Item f_42740_ = item("shield", new Item(new Item.Properties().m_41487_(1)));           // SHIELD
    public static final Item f_42446_ = item("bucket", new Item(new Item.Properties().m_41487_(16)));          // BUCKET
    public static final Item f_42447_ = item("water_bucket", new Item(new Item.Properties().m_41487_(1)));     // WATER_BUCKET
    public static final Item f_42455_ = item("milk_bucket", new Item(new Item.Properties().m_41487_(1)));      // MILK_BUCKET
    public static final Item COD_BUCKET = item("cod_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item TROPICAL_FISH_BUCKET = item("tropical_fish_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item AXOLOTL_BUCKET = item("axolotl_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42574_ = item("shears", new Item(new Item.Properties().m_41487_(1)));           // SHEARS
    public static final Item f_42655_ = item("lead", new Item(new Item.Properties()));                         // LEAD
    public static final Item f_42416_ = item("iron_ingot", new Item(new Item.Properties()));                   // IRON_INGOT
    public static final Item f_42590_ = item("glass_bottle", new Item(new Item.Properties()));                 // GLASS_BOTTLE
    public static final Item f_42729_ = item("end_crystal", new Item(new Item.Properties()));                  // END_CRYSTAL
    public static final Item f_42589_ = item("potion", new Item(new Item.Properties().m_41487_(1)));           // POTION
    public static final Item f_42383_ = item("iron_sword", new Item(new Item.Properties().m_41487_(1)));       // IRON_SWORD
    public static final Item f_42469_ = item("iron_chestplate", new Item(new Item.Properties().m_41487_(1)));  // IRON_CHESTPLATE
    public static final Item f_42408_ = item("leather_chestplate", new Item(new Item.Properties().m_41487_(1))); // LEATHER_CHESTPLATE
    public static final Item f_42463_ = item("leather_boots", new Item(new Item.Properties().m_41487_(1)));    // LEATHER_BOOTS
    public static final Item f_42516_ = item("paper", new Item(new Item.Properties()));                        // PAPER
    public static final Item f_42517_ = item("book", new Item(new Item.Properties()));                         // BOOK
    public static final Item f_42573_ = item("filled_map", new Item(new Item.Properties()));                   // FILLED_MAP
    public static final Item f_42686_ = item("nether_star", new Item(new Item.Properties()));                  // NETHER_STAR
    public static final Item f_42616_ = item("emerald", new Item(new Item.Properties()));                      // EMERALD
    public static final Item f_42535_ = item("white_dye", new Item(new Item.Properties()));                    // pacifist icon
    public static final Item f_42402_ = item("feather", new Item(new Item.Properties()));                      // FEATHER
    public static final Item f_42405_ = item("wheat", new Item(new Item.Properties()));                        // WHEAT
    public static final Item f_42436_ = item("golden_apple", new Item(new Item.Properties().edible()));        // GOLDEN_APPLE
    /**
     * Seeds, carrot and potato are plain Items here, so they plant nothing, whereas in vanilla
     * each one places its crop block.
     */
    public static final Item WHEAT_SEEDS = item("wheat_seeds", new Item(new Item.Properties()));
    public static final Item BEETROOT_SEEDS = item("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item CARROT = item("carrot", new Item(new Item.Properties().edible()));
    public static final Item POTATO = item("potato", new Item(new Item.Properties().edible()));
    public static final Item BEETROOT = item("beetroot", new Item(new Item.Properties().edible()));
    public static final Item BREAD = item("bread", new Item(new Item.Properties().edible()));
    public static final Item APPLE = item("apple", new Item(new Item.Properties().edible()));
    public static final Item GOLDEN_CARROT = item("golden_carrot", new Item(new Item.Properties().edible()));
    public static final Item SUGAR = item("sugar", new Item(new Item.Properties()));
    public static final Item BONE = item("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = item("bone_meal", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = item("rotten_flesh", new Item(new Item.Properties().edible()));
    public static final Item ARROW = item("arrow", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = item("gunpowder", new Item(new Item.Properties()));
    public static final Item STRING = item("string", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = item("spider_eye", new Item(new Item.Properties().edible()));
    public static final Item SLIME_BALL = item("slime_ball", new Item(new Item.Properties()));
    public static final Item LEATHER = item("leather", new Item(new Item.Properties()));
    public static final Item BEEF = item("beef", new Item(new Item.Properties().edible()));
    public static final Item PORKCHOP = item("porkchop", new Item(new Item.Properties().edible()));
    public static final Item MUTTON = item("mutton", new Item(new Item.Properties().edible()));
    public static final Item CHICKEN = item("chicken", new Item(new Item.Properties().edible()));
    public static final Item COD = item("cod", new Item(new Item.Properties().edible()));
    public static final Item TROPICAL_FISH = item("tropical_fish", new Item(new Item.Properties().edible()));
    public static final Item INK_SAC = item("ink_sac", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = item("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = item("prismarine_shard", new Item(new Item.Properties()));
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = item("white_wool", new BlockItem(new Item.Properties()));
    public static final Item POPPY = item("poppy", new BlockItem(new Item.Properties()));
    public static final Item WET_SPONGE = item("wet_sponge", new BlockItem(new Item.Properties()));
    public static final Item SCULK_CATALYST = item("sculk_catalyst", new BlockItem(new Item.Properties()));

    private static Item item(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
