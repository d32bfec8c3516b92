// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few vanilla blocks the console world uses, registered in ForgeRegistries.BLOCKS.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Declares only these eight blocks, whereas vanilla Blocks declares every block in the game.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block WHITE_BED = register("white_bed", new BedBlock());
    public static final Block RED_BED = register("red_bed", new BedBlock());
    public static final Block f_50717_ = register("bee_nest", new Block());
    public static final Block f_50718_ = register("beehive", new Block());
    public static final Block f_50724_ = register("respawn_anchor", new Block());

    private static Block register(String path, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", path), block);
        return block;
    }
}
