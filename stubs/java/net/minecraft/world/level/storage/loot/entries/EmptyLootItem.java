// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.EmptyLootItem: a weighted entry that drops nothing.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.function.Consumer;

public class EmptyLootItem extends LootPoolSingletonContainer {
    EmptyLootItem(LootItemCondition[] conditions, JsonObject json) { super(conditions, json); }

    @Override
    protected void createItemStack(Consumer<ItemStack> out, LootContext ctx) { }
}
