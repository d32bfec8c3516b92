// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools (plus table functions) parsed from a loot table JSON and rolled with the level's random.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LootTable {
    /** EMPTY: drops nothing. */
    public static final LootTable f_79105_ = new LootTable(List.of(), LootItemFunction.NONE);

    private final List<LootPool> pools;
    private final LootItemFunction[] functions;

    private LootTable(List<LootPool> pools, LootItemFunction[] functions) {
        this.pools = pools;
        this.functions = functions;
    }

    public static LootTable fromJson(JsonObject o) {
        List<LootPool> pools = new ArrayList<>();
        if (o.has("pools")) for (JsonElement el : o.getAsJsonArray("pools")) pools.add(new LootPool(el.getAsJsonObject()));
        return new LootTable(List.copyOf(pools), LootItemFunction.fromOwner(o));
    }

    /** Every pool's stacks, each passed through the table's functions. */
    public void getRandomItemsRaw(LootContext ctx, Consumer<ItemStack> out) {
        Consumer<ItemStack> withFunctions = stack -> out.accept(LootItemFunction.applyAll(functions, stack, ctx));
        for (LootPool pool : pools) pool.addRandomItems(withFunctions, ctx);
    }

    /** getRandomItems: one roll with the level's random source; empty stacks are left out. */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        LootContext ctx = new LootContext(params, params.getLevel() != null ? params.getLevel().f_46441_ : new java.util.Random());
        ctx.pushVisitedTable(this);
        getRandomItemsRaw(ctx, stack -> { if (!stack.m_41619_()) out.add(stack); });
        return out;
    }
}
