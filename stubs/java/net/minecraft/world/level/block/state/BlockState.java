// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block in the world (no properties here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block m_60734_() { return block; }
}
