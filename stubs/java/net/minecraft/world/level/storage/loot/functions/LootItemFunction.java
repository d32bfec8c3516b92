// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction: changes a dropped stack (set_count, looting_enchant; others leave it as is).
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public interface LootItemFunction {
    LootItemFunction[] NONE = new LootItemFunction[0];

    ItemStack apply(ItemStack stack, LootContext ctx);

    static LootItemFunction fromJson(JsonObject o) {
        String type = o.get("function").getAsString();
        LootItemCondition[] conditions = LootItemCondition.fromOwner(o);
        LootItemFunction f;
        switch (type.startsWith("minecraft:") ? type.substring(10) : type) {
            case "set_count": {
                NumberProvider count = NumberProvider.fromJson(o.get("count"));
                boolean add = o.has("add") && o.get("add").getAsBoolean();
                f = (stack, ctx) -> {
                    // The count is only kept from going below zero. The real set_count also caps
                    // it at the item's maximum stack size.
                    stack.m_41764_(Math.max(0, (add ? stack.m_41613_() : 0) + count.getInt(ctx)));
                    return stack;
                };
                break;
            }
            case "looting_enchant": {
                NumberProvider count = NumberProvider.fromJson(o.get("count"));
                int limit = o.has("limit") ? o.get("limit").getAsInt() : 0;
                f = (stack, ctx) -> {
                    int looting = ctx.hasParam(LootContextParams.f_81458_) ? ctx.getLootingModifier() : 0;
                    if (looting == 0) return stack;
                    int n = stack.m_41613_() + Math.round(looting * count.getFloat(ctx));
                    stack.m_41764_(limit > 0 ? Math.min(n, limit) : n);
                    return stack;
                };
                break;
            }
            // Every other function type leaves the stack unchanged here, while the real game
            // applies it.
            default:
                LogUtils.getLogger().debug("Loot function {} changes nothing in this stand-in", type);
                f = (stack, ctx) -> stack;
        }
        LootItemFunction fn = f;
        return (stack, ctx) -> LootItemCondition.allPass(conditions, ctx) ? fn.apply(stack, ctx) : stack;
    }

    static LootItemFunction[] fromOwner(JsonObject owner) {
        if (!owner.has("functions")) return NONE;
        JsonArray array = owner.getAsJsonArray("functions");
        LootItemFunction[] out = new LootItemFunction[array.size()];
        int i = 0;
        for (JsonElement el : array) out[i++] = fromJson(el.getAsJsonObject());
        return out;
    }

    static ItemStack applyAll(LootItemFunction[] functions, ItemStack stack, LootContext ctx) {
        for (LootItemFunction f : functions) stack = f.apply(stack, ctx);
        return stack;
    }
}
