// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootTableReference: an entry that rolls another loot table.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.function.Consumer;

public class LootTableReference extends LootPoolSingletonContainer {
    final ResourceLocation name;

    LootTableReference(ResourceLocation name, LootItemCondition[] conditions, JsonObject json) {
        super(conditions, json);
        this.name = name;
    }

    @Override
    protected void createItemStack(Consumer<ItemStack> out, LootContext ctx) {
        LootTable table = ctx.resolveTable(name);
        if (!ctx.pushVisitedTable(table)) {
            LogUtils.getLogger().warn("Detected infinite loop in loot tables at {}", name);
            return;
        }
        table.getRandomItemsRaw(ctx, out);
        ctx.popVisitedTable(table);
    }
}
