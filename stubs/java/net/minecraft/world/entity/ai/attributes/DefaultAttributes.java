// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the base attribute values of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Attribute, Double>> SUPPLIERS = new HashMap<>();

    /** Stand-in helper: EntityType records a living type's base values here when it registers it. */
    public static void put(EntityType<?> type, Map<Attribute, Double> baseValues) {
        SUPPLIERS.put(type, new LinkedHashMap<>(baseValues));
    }

    /** getSupplier: base values of the type's attributes (empty for non-living types). */
    public static Map<Attribute, Double> m_22297_(EntityType<?> type) {
        return SUPPLIERS.getOrDefault(type, Map.of());
    }

    /** hasSupplier: is this a living type with default attributes. */
    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
