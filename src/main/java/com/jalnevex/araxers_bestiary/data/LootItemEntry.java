package com.jalnevex.araxers_bestiary.data;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Drop chance is either within [0,1] or exactly UNKNOWN_DROP_CHANCE. Any other value is rejected
 * when the entry is built.
 */
public record LootItemEntry(ItemStack itemStack, Component displayName, float dropChance, boolean override) {
	
	// Constant to indicate unknown drop chance
	public static final float UNKNOWN_DROP_CHANCE = -1.0f;
	
	public LootItemEntry {
		// Allow both normal values (0.0-1.0) and unknown values (-1.0)
		if (dropChance != UNKNOWN_DROP_CHANCE && (dropChance < 0f || dropChance > 1f)) {
			throw new IllegalArgumentException("Drop chance must be between 0.0 and 1.0, or UNKNOWN_DROP_CHANCE");
		}
	}
	
	public LootItemEntry(ItemStack itemStack, Component displayName, float dropChance) {
		this(itemStack, displayName, dropChance, false);
	}
	
	/**
	 * Creates a LootItemEntry with unknown drop chance
	 */
	public static LootItemEntry createWithUnknownChance(ItemStack itemStack, Component displayName) {
		return new LootItemEntry(itemStack, displayName, UNKNOWN_DROP_CHANCE, false);
	}
	
	/**
	 * Returns a formatted string representation of the drop chance
	 */
	public String getDropChanceString() {
		if (dropChance == UNKNOWN_DROP_CHANCE) {
			return "?"; // Shortened display for unknown chance
		}
		// The chance is scaled by 100 and shown with one decimal place, so 0.125 gives "12.5%".
		// The decimal separator follows the default locale.
		return String.format("%.1f%%", dropChance * 100);
	}
	
	/**
	 * Returns true if this entry has an unknown drop chance
	 */
	public boolean hasUnknownDropChance() {
		return dropChance == UNKNOWN_DROP_CHANCE;
	}
	
}
