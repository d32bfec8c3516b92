// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootItem: an entry that drops one item.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.function.Consumer;

public class LootItem extends LootPoolSingletonContainer {
    final Item item;

    LootItem(Item item, LootItemCondition[] conditions, JsonObject json) {
        super(conditions, json);
        this.item = item;
    }

    @Override
    protected void createItemStack(Consumer<ItemStack> out, LootContext ctx) { out.accept(new ItemStack(item)); }
}
