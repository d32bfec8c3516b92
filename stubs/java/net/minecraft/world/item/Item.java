// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind (stack size, edible); registry values of ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxStackSize;
    private final boolean edible;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.edible = properties.edible;
    }

    /** getDescriptionId: "item.<ns>.<path>" from the registry id. */
    public String m_5524_() {
        return descriptionId("item");
    }

    protected String descriptionId(String kind) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? kind + ".unregistered" : kind + "." + key.m_135827_() + "." + key.m_135815_();
    }

    /** getName(ItemStack): the translated item name. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }

    /** isEdible */
    public boolean m_41472_() { return edible; }

    @Override
    public String toString() {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? "unregistered_item" : key.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        boolean edible;

        /** stacksTo */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** Stand-in for food(FoodProperties): marks the item edible (food values are not modelled). */
        public Properties edible() {
            this.edible = true;
            return this;
        }
    }
}
