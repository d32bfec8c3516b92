// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the EMPTY and ENTITY parameter sets.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    /** EMPTY: no parameters. */
    public static final LootContextParamSet f_81410_ = new LootContextParamSet(Set.of(), Set.of());
    /** ENTITY: this_entity, origin and damage_source required; killer, direct killer and last damage player optional. */
    public static final LootContextParamSet f_81415_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81455_, LootContextParams.f_81460_, LootContextParams.f_81457_),
            Set.of(LootContextParams.f_81458_, LootContextParams.f_81459_, LootContextParams.f_81456_));
}
