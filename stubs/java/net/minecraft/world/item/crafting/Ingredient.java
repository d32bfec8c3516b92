// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a set of accepted items (animal foods, tempt items).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    /** of(items...) */
    public static Ingredient m_43929_(Item... items) {
        return new Ingredient(List.of(items));
    }

    /** getItems: one stack of each accepted item. */
    public ItemStack[] m_43908_() {
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
    }
}
