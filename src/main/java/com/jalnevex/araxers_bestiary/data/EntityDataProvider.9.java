package com.jalnevex.araxers_bestiary.data;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class EntityDataProvider {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Re-simulates loot tables and datapack loot for all entity types and updates the loot cache.
     * @param serverLevel the ServerLevel used for loot generation; null returns 0
     * @param sendSyncToAll if true, send updated loot sync to all connected players
     * @return number of entity types cached with loot
     */
    public static int resimulateAllLoot(ServerLevel serverLevel, boolean sendSyncToAll) {
        if (serverLevel == null) return 0;
        MinecraftServer server = serverLevel.m_7654_();
        LOGGER.info("Resimulating loot for all entities (dimension-agnostic) ...");

        try {
            // The cache is emptied before the loop. Types that yield no loot end up absent, and if
            // the loop stops early, the cache holds only what was rebuilt so far.
            try { EntityDataServerHelper.clearLootTableCache(); } catch (Throwable ignored) {}
            clearCache();

            int cached = 0;
            // Each type has its own catch, so one failing type does not stop the rest. The count
            // covers only types whose final list is non-empty.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                try {
                    if (et == null) continue;
                    if (!shouldTrackProgression(et)) continue;

                    List<LootItemEntry> lootEntries = new ArrayList<>();

                    // 1) Loot-table based generation
                    try {
                        // A failure here is logged at debug and the datapack step still runs, so a
                        // type can end up with datapack loot only.
                        List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(et, serverLevel);
                        if (tableLoot != null && !tableLoot.isEmpty()) lootEntries.addAll(tableLoot);
                    } catch (Exception ex) {
                        LOGGER.debug("Resimulate: table gen failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(et), ex.getMessage());
                    }

                    // 2) If datapack/bestiary has loot for this entity, merge it with the table entries
                    try {
                        if (BestiaryLootManager.hasLootForEntity(et)) {
                            List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(et);
                            if (dp != null && !dp.isEmpty()) {
                                if (!lootEntries.isEmpty()) {
                                    // Merge per item: add datapack-only items, and fill in a datapack chance where the table entry has none
                                    Map<net.minecraft.world.item.Item, LootItemEntry> map = new HashMap<>();
                                    for (LootItemEntry le : lootEntries) {
                                        map.put(le.itemStack().m_41720_(), le);
                                    }
                                    for (LootItemEntry de : dp) {
                                        var it = de.itemStack().m_41720_();
                                        LootItemEntry existing = map.get(it);
                                        if (existing == null) {
                                            lootEntries.add(de);
                                        } else {
                                            if (existing.hasUnknownDropChance() && !de.hasUnknownDropChance()) {
                                                // Replaced in place via indexOf so the table order
                                                // of entries is kept.
                                                int idx = lootEntries.indexOf(existing);
                                                if (idx >= 0) {
                                                    // A table entry is replaced only when its chance is
                                                    // unknown and the datapack one is known. The table's
                                                    // stack is kept, the datapack name wins unless
                                                    // blank, and override is true if either side set it.
                                                    // For example, a table entry with an unknown chance
                                                    // plus a datapack entry at 0.25 gives the table
                                                    // stack at 0.25.
                                                    lootEntries.set(idx, new LootItemEntry(existing.itemStack(), de.displayName().getString().isEmpty() ? existing.displayName() : de.displayName(), de.dropChance(), existing.override() || de.override()));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    lootEntries.addAll(dp);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // ignore datapack failures
                    }

                    if (!lootEntries.isEmpty()) {
                        // Stored as a copy, so the cached list is separate from the working list.
                        LOOT_CACHE.put(et, new ArrayList<>(lootEntries));
                        // Bumped only for types actually written to the cache.
                        bumpLootVersion(et);
                        cached++;
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Resimulate: failed processing {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(et), t.getMessage());
                }
            }

            // Ensure any datapack-only entries are present
            try { supplementLootCacheWithDatapackEntries(serverLevel); } catch (Throwable ignored) {}

            // The sync is skipped when no server is available. Each player has a separate catch,
            // so one failed send does not stop the others.
            if (sendSyncToAll && server != null) {
                for (ServerPlayer pl : server.m_6846_().m_11314_()) {
                    try { sendLootSyncPacket(pl); } catch (Throwable ignored) {}
                }
            }

            LOGGER.info("Resimulation complete. Cached {} entities with loot.", cached);
            return cached;
        } catch (Throwable t) {
            LOGGER.error("Resimulate all loot failed: {}", t.toString());
            return 0;
        }
    }

    public static TamingInfo getTamingInfo(EntityType<?> entityType, Level level) {
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        // Override short-circuits detection only when the flag itself is set. An override with a
        // null flag still runs detection, and its taming items are then ignored.
        if (attributes != null && attributes.override() && attributes.tamable() != null) {
            return new TamingInfo(attributes.tamable(), attributes.tamingItems() != null ? attributes.tamingItems() : Collections.emptyList());
        }
        boolean tamable = false;
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                // Class names are matched case-insensitively, covering both spellings.
                if (entity instanceof TamableAnimal || entity instanceof AbstractHorse || entity.getClass().getName().toLowerCase().contains("tamable") || entity.getClass().getName().toLowerCase().contains("tameable")) {
                    tamable = true;
                }
                // A single hit on these keywords is enough to mark the entity tamable.
                List<Item> strongDetected = detectItemsByKeywords(entity, Arrays.asList("tame", "trust", "beg"));
                if (!strongDetected.isEmpty()) {
                    tamable = true;
                    for (Item it : strongDetected) if (!items.contains(it)) items.add(it);
                }
                List<Item> weakDetected = detectItemsByKeywords(entity, Arrays.asList("tempt", "food", "ingredient", "breed", "eat", "feed", "stack", "item"));
                // Tries every registered item, one new stack each, so cost grows with registry
                // size.
                if (entity instanceof AbstractHorse horse) {
                    for (Item candidate : ForgeRegistries.ITEMS) {
                        try {
                            if (horse.m_6898_(new ItemStack(candidate)) && !weakDetected.contains(candidate)) weakDetected.add(candidate);
                        } catch (Throwable ignored) {}
                    }
                }
                // Weak keyword hits and horse probing only add items once taming is established.
                // They never make an entity tamable on their own.
                if (tamable) {
                    for (Item it : weakDetected) if (!items.contains(it)) items.add(it);
                    // Last resort for tamable animals with no items found. It reads every
                    // item-typed field, static or not, regardless of its name.
                    if (items.isEmpty() && entity instanceof TamableAnimal) {
                        Class<?> clazz = entity.getClass();
                        while (clazz != null && clazz != Entity.class) {
                            for (Field field : clazz.getDeclaredFields()) {
                                try {
                                    Class<?> type = field.getType();
                                    if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                                        field.setAccessible(true);
                                        Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(entity);
                                        addFromObject(val, items);
                                    }
                                } catch (Throwable ignored) {}
                            }
                            clazz = clazz.getSuperclass();
                        }
                    }
                }
            } finally {
                // Runs even if detection throws. The instance exists only for inspection and is
                // always discarded.
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        // Without override, a non-null attribute flag replaces the detected one and may turn it
        // off. Attribute items are appended after the detected ones, skipping duplicates.
        if (attributes != null && !attributes.override()) {
            if (attributes.tamable() != null) tamable = attributes.tamable();
            if (attributes.tamingItems() != null) {
                for (Item it : attributes.tamingItems()) if (!items.contains(it)) items.add(it);
            }
        } else if (attributes != null && attributes.tamable() != null) {
            tamable = attributes.tamable();
            if (attributes.tamingItems() != null) {
                for (Item it : attributes.tamingItems()) if (!items.contains(it)) items.add(it);
            }
        }
        return new TamingInfo(tamable, items);
    }

    private static List<Item> detectItemsByKeywords(Entity entity, List<String> keywords) {
        List<Item> items = new ArrayList<>();
        Class<?> clazz = entity.getClass();
        // Stops before Entity, so fields and methods declared on Entity are never scanned.
        while (clazz != null && clazz != Entity.class) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    String name = field.getName().toLowerCase();
                    boolean match = false;
                    for (String kw : keywords) {
                        if (name.contains(kw)) {
                            match = true;
                            break;
                        }
                    }
                    if (match) {
                        field.setAccessible(true);
                        // Static fields are read with a null receiver. Field names are matched
                        // without regard to type, and addFromObject skips values it cannot use.
                        Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(entity);
                        addFromObject(val, items);
                    }
                } catch (Throwable ignored) {}
            }
            for (Method method : clazz.getDeclaredMethods()) {
                try {
                    // Only zero-argument methods with one of the four exact return types are
                    // invoked. Invoking them runs the entity's own code on a throwaway instance.
                    if (method.getParameterCount() == 0) {
                        Class<?> returnType = method.getReturnType();
                        if (returnType == Ingredient.class || returnType == Item.class || returnType == ItemStack.class || returnType == TagKey.class) {
                            String name = method.getName().toLowerCase();
                            boolean match = false;
                            for (String kw : keywords) {
                                if (name.contains(kw)) {
                                    match = true;
                                    break;
                                }
                            }
                            if (match) {
                                method.setAccessible(true);
                                Object val = method.invoke(entity);
                                addFromObject(val, items);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            clazz = clazz.getSuperclass();
        }
        // Goal-based scanning with safe reflection for goalSelector and targetSelector
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            scanGoalSelectorByKeywords(mob, "goalSelector", keywords, items);
            scanGoalSelectorByKeywords(mob, "targetSelector", keywords, items);
        }
        return items;
    }

    private static void scanGoalSelectorByKeywords(net.minecraft.world.entity.Mob mob, String selectorFieldName, List<String> keywords, List<Item> items) {
        try {
            // Looked up by this literal name on Mob only. If no such field exists, the exception
            // is swallowed and this selector contributes nothing.
            java.lang.reflect.Field gsField = Mob.class.getDeclaredField(selectorFieldName);
            gsField.setAccessible(true);
            GoalSelector selector = (GoalSelector) gsField.get(mob);
            for (WrappedGoal goal : selector.m_148105_()) {
                Goal g = goal.m_26015_();
                // TemptGoal fields are read only when the caller asked for "tempt". Other goals
                // still go through the name match below.
                if (g instanceof TemptGoal tg && keywords.contains("tempt")) {
                    // Inspect fields of TemptGoal for Ingredient(s)
                    for (Field f : TemptGoal.class.getDeclaredFields()) {
                        if (f.getType() == net.minecraft.world.item.crafting.Ingredient.class) {
                            try {
                                f.setAccessible(true);
                                Object val = f.get(tg);
                                addFromObject(val, items);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                String goalName = g.getClass().getSimpleName().toLowerCase();
                boolean goalMatch = false;
                for (String kw : keywords) {
                    if (goalName.contains(kw)) { goalMatch = true; break; }
                }
                if (goalMatch) {
                    Class<?> gClazz = g.getClass();
                    // Unlike entity scans, goal scans walk up to Object, so fields declared on
                    // Goal itself are included.
                    while (gClazz != null && gClazz != Object.class) {
                        for (Field f : gClazz.getDeclaredFields()) {
                            try {
                                Class<?> type = f.getType();
                                if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                                    f.setAccessible(true);
                                    Object val = f.get(g);
                                    addFromObject(val, items);
                                }
                            } catch (Throwable ignored2) {}
                        }
                        for (Method m : gClazz.getDeclaredMethods()) {
                            try {
                                if (m.getParameterCount() == 0) {
                                    Class<?> returnType = m.getReturnType();
                                    if (returnType == Ingredient.class || returnType == Item.class || returnType == ItemStack.class || returnType == TagKey.class) {
                                        m.setAccessible(true);
                                        Object val = m.invoke(g);
                                        addFromObject(val, items);
                                    }
                                }
                            } catch (Throwable ignored2) {}
                        }
                        gClazz = gClazz.getSuperclass();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Adds every usable item found in val, recursing into nested containers, and never adds a
     * duplicate or Items.f_41852_. Unrecognized types, primitive arrays and map keys contribute
     * nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addFromObject(Object val, List<Item> items) {
        if (val == null) return;
        if (val instanceof net.minecraft.world.item.crafting.Ingredient ing) {
            for (ItemStack stack : ing.m_43908_()) {
                if (stack != null && !stack.m_41619_() && stack.m_41720_() != Items.f_41852_ && !items.contains(stack.m_41720_())) {
                    items.add(stack.m_41720_());
                }
            }
        } else if (val instanceof Item it) {
            if (it != Items.f_41852_ && !items.contains(it)) items.add(it);
        } else if (val instanceof ItemStack stack) {
            if (!stack.m_41619_() && !items.contains(stack.m_41720_())) items.add(stack.m_41720_());
        } else if (val instanceof TagKey tag) {
            try {
                IForgeRegistry<Item> itemRegistry = ForgeRegistries.ITEMS;
                // Only tags whose m_207645_ check against the item registry key passes are
                // expanded. Tags of other registries are skipped.
                if (tag.m_207645_(itemRegistry.getRegistryKey())) {
                    TagKey<Item> itemTag = tag;
                    itemRegistry.tags().getTag(itemTag).forEach(tagItem -> {
                        if (tagItem != Items.f_41852_ && !items.contains(tagItem)) items.add(tagItem);
                    });
                }
            } catch (Throwable ignored) {}
        } else if (val instanceof Collection<?> collection) {
            for (Object obj : collection) addFromObject(obj, items);
        } else if (val instanceof Iterable<?> iterable) {
            for (Object obj : iterable) addFromObject(obj, items);
        } else if (val instanceof Object[] array) {
            for (Object obj : array) addFromObject(obj, items);
        } else if (val instanceof Map<?, ?> map) {
            for (Object obj : map.values()) addFromObject(obj, items);
        }
    }

    public static BreedingInfo getBreedingInfo(EntityType<?> entityType, Level level) {
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        if (attributes != null && attributes.override() && attributes.breedable() != null) {
            return new BreedingInfo(attributes.breedable(), attributes.breedingItems() != null ? attributes.breedingItems() : Collections.emptyList());
        }
        boolean breedable = false;
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                // Any Animal or Villager counts as breedable even when no items are found. Other
                // mobs count only if a keyword scan finds an item.
                if (entity instanceof Animal animal) {
                    breedable = true;
                    List<Item> detected = detectBreedingItems(animal);
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                } else if (entity instanceof Villager villager) {
                    breedable = true;
                    List<Item> detected = detectItemsByKeywords(villager, Arrays.asList("food", "breed", "item"));
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                } else if (entity instanceof Mob mob) {
                    List<Item> detected = detectItemsByKeywords(mob, Arrays.asList("breed", "tempt"));
                    if (!detected.isEmpty()) {
                        breedable = true;
                        for (Item it : detected) if (!items.contains(it)) items.add(it);
                    }
                }
            } finally {
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        if (attributes != null && !attributes.override()) {
            if (attributes.breedable() != null) breedable = attributes.breedable();
            if (attributes.breedingItems() != null) {
                for (Item it : attributes.breedingItems()) if (!items.contains(it)) items.add(it);
            }
        } else if (attributes != null && attributes.breedable() != null) {
            breedable = attributes.breedable();
            if (attributes.breedingItems() != null) {
                for (Item it : attributes.breedingItems()) if (!items.contains(it)) items.add(it);
            }
        }
        return new BreedingInfo(breedable, items);
    }

    public static TradingInfo getTradingInfo(EntityType<?> entityType, Level level) {
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        // Override returns the attribute list as is. Otherwise attribute trading items are
        // appended after the detected ones.
        if (attributes != null && attributes.override() && attributes.tradingItems() != null) {
            return new TradingInfo(attributes.tradingItems());
        }
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                // Only merchants are inspected. Both costs and the result of each offer are
                // collected, skipping Items.f_41852_ and duplicates.
                if (entity instanceof Merchant merchant) {
                    try {
                        MerchantOffers offers = merchant.m_6616_();
                        if (offers != null) {
                            for (MerchantOffer offer : offers) {
                                Item costA = offer.m_45352_().m_41720_();
                                if (costA != Items.f_41852_ && !items.contains(costA)) {
                                    items.add(costA);
                                }
                                Item costB = offer.m_45364_().m_41720_();
                                if (costB != Items.f_41852_ && !items.contains(costB)) {
                                    items.add(costB);
                                }
                                Item result = offer.m_45368_().m_41720_();
                                if (result != Items.f_41852_ && !items.contains(result)) {
                                    items.add(result);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    List<Item> detected = detectItemsByKeywords(entity, Arrays.asList("trade", "offer", "price", "sell", "buy"));
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                }
            } finally {
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        if (attributes != null && attributes.tradingItems() != null) {
            for (Item it : attributes.tradingItems()) if (!items.contains(it)) items.add(it);
        }
        return new TradingInfo(items);
    }

    private static List<Item> detectBreedingItems(Animal animal) {
        List<Item> items = new ArrayList<>();
        // First, check item-typed fields whose names suggest food or breeding
        Class<?> clazz = animal.getClass();
        while (clazz != null && clazz != Entity.class) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    Class<?> type = field.getType();
                    if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                        String name = field.getName().toLowerCase();
                        // Unlike the keyword scan, fields here must have one of the four item
                        // types and one of these name fragments.
                        if (name.contains("food") || name.contains("breed") || name.contains("tempt") || name.contains("eat") || name.contains("ingredient")) {
                            field.setAccessible(true);
                            Object val = field.get(animal);
                            addFromObject(val, items);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            clazz = clazz.getSuperclass();
        }
        // Scan goals of the goal selector that match breeding keywords
        scanGoalSelectorByKeywords(animal, "goalSelector", Arrays.asList("breed", "food", "tempt", "eat", "item"), items);
        // Probe every registered item with the animal's food check
        for (Item candidate : ForgeRegistries.ITEMS) {
            try {
                if (animal.m_6898_(new ItemStack(candidate)) && !items.contains(candidate)) {
                    items.add(candidate);
                }
            } catch (Throwable ignored) {}
        }
        // If nothing was found, scan all Ingredient/Item/ItemStack/TagKey fields even if names do not match keywords
        if (items.isEmpty()) {
            clazz = animal.getClass();
            while (clazz != null && clazz != Entity.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    try {
                        Class<?> type = field.getType();
                        if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                            field.setAccessible(true);
                            Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(animal);
                            addFromObject(val, items);
                        }
                    } catch (Throwable ignored2) {}
                }
                clazz = clazz.getSuperclass();
            }
        }
        return items;
    }

    /**
     * On the override path, items is the attribute list itself or an immutable empty list.
     */
    public record TamingInfo(boolean tamable, List<Item> items) {}

    public record BreedingInfo(boolean breedable, List<Item> items) {}

    public record TradingInfo(List<Item> items) {}
}
