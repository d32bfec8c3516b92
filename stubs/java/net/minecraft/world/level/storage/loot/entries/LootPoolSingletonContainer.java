// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer: a weighted entry that makes stacks (weight, quality, functions).
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.function.Consumer;

public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    protected final int weight;
    protected final int quality;
    protected final LootItemFunction[] functions;

    protected LootPoolSingletonContainer(LootItemCondition[] conditions, JsonObject json) {
        super(conditions);
        this.weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        this.quality = json.has("quality") ? json.get("quality").getAsInt() : 0;
        this.functions = LootItemFunction.fromOwner(json);
    }

    /** Weight with luck applied, never below zero. */
    public int getWeight(float luck) { return Math.max((int) Math.floor(weight + quality * luck), 0); }

    protected abstract void createItemStack(Consumer<ItemStack> out, LootContext ctx);

    /** The stacks of this entry, each passed through the entry's functions. */
    public void createItems(Consumer<ItemStack> out, LootContext ctx) {
        createItemStack(stack -> out.accept(LootItemFunction.applyAll(functions, stack, ctx)), ctx);
    }

    @Override
    public boolean expand(LootContext ctx, Consumer<LootPoolSingletonContainer> out) {
        if (!canRun(ctx)) return false;
        out.accept(this);
        return true;
    }
}
