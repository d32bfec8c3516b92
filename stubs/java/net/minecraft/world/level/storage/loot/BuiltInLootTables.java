// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: the built-in loot table ids used here.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    /** EMPTY: the table that drops nothing. */
    public static final ResourceLocation f_78712_ = new ResourceLocation("minecraft", "empty");
}
