/*
 * Carries one drop as plain values, with the item given as an id string, and converts it back into
 * a LootItemEntry.
 */
package com.jalnevex.araxers_bestiary.data;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Network-friendly loot DTO. Uses ResourceLocation-style ID strings for items.
 */
public record LootDTO(String itemId, int count, float chance, boolean override, String displayName) {

    /** Sentinel for an unknown drop chance. */
    public static final float UNKNOWN = LootItemEntry.UNKNOWN_DROP_CHANCE;

    /**
     * Returns null when the id is empty, unparseable or unregistered. Otherwise count is raised to
     * at least 1, and a non-empty displayName becomes a literal name while an empty one gives the
     * item's translated name. Chance is clamped to 0..1 unless it is the sentinel, so 1.3 becomes
     * 1.
     */
    public LootItemEntry toLootItemEntry() {
        if (itemId == null || itemId.isEmpty()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
        ItemStack stack = new ItemStack(item, Math.max(1, count));
    	Component name = (displayName != null && !displayName.isEmpty())
    			? Component.m_237113_(displayName)
    			: Component.m_237115_(item.m_5524_());
        float ch = chance;
        if (ch != UNKNOWN) {
            if (ch < 0f) ch = 0f;
            if (ch > 1f) ch = 1f;
        }
        return new LootItemEntry(stack, name, ch, override);
    }
}
