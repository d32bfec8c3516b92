// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a loot condition, parsed from JSON.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import java.util.function.Predicate;

public interface LootItemCondition extends Predicate<LootContext> {
    LootItemCondition[] NONE = new LootItemCondition[0];

    /** killed_by_player, random_chance, random_chance_with_looting, inverted, any_of/alternative, all_of; other kinds never pass. */
    static LootItemCondition fromJson(JsonObject o) {
        String type = o.get("condition").getAsString();
        switch (type.startsWith("minecraft:") ? type.substring(10) : type) {
            case "killed_by_player":
                boolean inverse = o.has("inverse") && o.get("inverse").getAsBoolean();
                return ctx -> ctx.hasParam(LootContextParams.f_81456_) != inverse;
            case "random_chance":
                float chance = o.get("chance").getAsFloat();
                return ctx -> ctx.getRandom().nextFloat() < chance;
            case "random_chance_with_looting":
                float base = o.get("chance").getAsFloat(), perLevel = o.get("looting_multiplier").getAsFloat();
                return ctx -> ctx.getRandom().nextFloat() < base + ctx.getLootingModifier() * perLevel;
            case "inverted":
                LootItemCondition term = fromJson(o.getAsJsonObject("term"));
                return ctx -> !term.test(ctx);
            case "any_of":
            case "alternative":
                LootItemCondition[] any = fromArray(o.getAsJsonArray("terms"));
                return ctx -> { for (LootItemCondition c : any) if (c.test(ctx)) return true; return false; };
            case "all_of":
                LootItemCondition[] all = fromArray(o.getAsJsonArray("terms"));
                return ctx -> allPass(all, ctx);
            // Any other condition, such as entity properties, tool matching, weather or location
            // checks, always fails here. Entries and functions that depend on one never drop or
            // apply, while the real game tests the condition.
            default:
                LogUtils.getLogger().warn("Loot condition {} is not supported by this stand-in; it never passes", type);
                return ctx -> false;
        }
    }

    static LootItemCondition[] fromArray(JsonArray array) {
        if (array == null) return NONE;
        LootItemCondition[] out = new LootItemCondition[array.size()];
        int i = 0;
        for (JsonElement el : array) out[i++] = fromJson(el.getAsJsonObject());
        return out;
    }

    static LootItemCondition[] fromOwner(JsonObject owner) {
        return owner.has("conditions") ? fromArray(owner.getAsJsonArray("conditions")) : NONE;
    }

    static boolean allPass(LootItemCondition[] conditions, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
        return true;
    }
}
