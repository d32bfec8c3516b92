// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: the bed kind (the mod tests instanceof).
package net.minecraft.world.level.block;

public class BedBlock extends Block {
}
