// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: rolls times picks one weighted entry among those whose conditions pass.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * This reads no pool name, unlike Forge's LootPool, which keeps a name taken from the JSON.
 */
public class LootPool {
    final LootPoolEntryContainer[] entries;
    final LootItemCondition[] conditions;
    final LootItemFunction[] functions;
    final NumberProvider rolls;
    final NumberProvider bonusRolls;

    LootPool(JsonObject o) {
        List<LootPoolEntryContainer> list = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("entries")) list.add(LootPoolEntryContainer.fromJson(el.getAsJsonObject()));
        this.entries = list.toArray(new LootPoolEntryContainer[0]);
        this.conditions = LootItemCondition.fromOwner(o);
        this.functions = LootItemFunction.fromOwner(o);
        this.rolls = NumberProvider.fromJson(o.get("rolls"));
        this.bonusRolls = o.has("bonus_rolls") ? NumberProvider.fromJson(o.get("bonus_rolls")) : new ConstantValue(0);
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext ctx) {
        if (!LootItemCondition.allPass(conditions, ctx)) return;
        Consumer<ItemStack> withFunctions = stack -> out.accept(LootItemFunction.applyAll(functions, stack, ctx));
        int n = rolls.getInt(ctx) + (int) Math.floor(bonusRolls.getFloat(ctx) * ctx.getLuck());
        for (int i = 0; i < n; i++) addRandomItem(withFunctions, ctx);
    }

    private void addRandomItem(Consumer<ItemStack> out, LootContext ctx) {
        List<LootPoolSingletonContainer> choices = new ArrayList<>();
        int[] total = {0};
        for (LootPoolEntryContainer entry : entries) {
            entry.expand(ctx, e -> {
                int w = e.getWeight(ctx.getLuck());
                if (w > 0) { choices.add(e); total[0] += w; }
            });
        }
        if (choices.isEmpty()) return;
        if (choices.size() == 1) { choices.get(0).createItems(out, ctx); return; }
        int r = ctx.getRandom().nextInt(total[0]);
        for (LootPoolSingletonContainer e : choices) {
            r -= e.getWeight(ctx.getLuck());
            if (r < 0) { e.createItems(out, ctx); return; }
        }
    }
}
