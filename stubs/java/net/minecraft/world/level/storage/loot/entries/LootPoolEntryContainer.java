// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer: an entry of a loot pool, parsed from JSON.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class LootPoolEntryContainer {
    protected final LootItemCondition[] conditions;

    protected LootPoolEntryContainer(LootItemCondition[] conditions) { this.conditions = conditions; }

    protected final boolean canRun(LootContext ctx) { return LootItemCondition.allPass(conditions, ctx); }

    /** expand: hands the choosable single entries to out; false when this entry's conditions fail. */
    public abstract boolean expand(LootContext ctx, Consumer<LootPoolSingletonContainer> out);

    /** item, empty, loot_table, alternatives, group, sequence. */
    public static LootPoolEntryContainer fromJson(JsonObject o) {
        String type = o.has("type") ? o.get("type").getAsString() : "minecraft:item";
        String kind = type.startsWith("minecraft:") ? type.substring(10) : type;
        LootItemCondition[] conditions = LootItemCondition.fromOwner(o);
        switch (kind) {
            case "item": {
                String name = o.get("name").getAsString();
                ResourceLocation id = ResourceLocation.m_135820_(name);
                Item item = id != null && ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
                // An unknown item name becomes an entry that drops nothing. The real item entry
                // fails to parse instead, which drops the whole table.
                if (item == null) {
                    LogUtils.getLogger().warn("Loot entry names unknown item {}; it drops nothing", name);
                    return new EmptyLootItem(conditions, o);
                }
                return new LootItem(item, conditions, o);
            }
            case "empty":
                return new EmptyLootItem(conditions, o);
            case "loot_table":
                return new LootTableReference(new ResourceLocation(o.get("name").getAsString()), conditions, o);
            case "alternatives":
            case "group":
            case "sequence": {
                List<LootPoolEntryContainer> children = new ArrayList<>();
                for (JsonElement el : o.getAsJsonArray("children")) children.add(fromJson(el.getAsJsonObject()));
                return new CompositeEntryBase(kind, children.toArray(new LootPoolEntryContainer[0]), conditions);
            }
            // Tag and dynamic entries, which the real game parses, also end up here. A table that
            // uses one therefore fails to load at all.
            default:
                throw new JsonParseException("Unknown loot entry type " + type);
        }
    }
}
