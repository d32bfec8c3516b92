// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: the item of a block; its description id is "block.<ns>.<path>".
package net.minecraft.world.item;

public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }

    @Override
    public String m_5524_() {
        return descriptionId("block");
    }
}
