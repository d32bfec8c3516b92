// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the vanilla generic attributes, registered in ForgeRegistries.ATTRIBUTES.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20.0, 1.0, 1024.0);        // MAX_HEALTH
    public static final Attribute f_22277_ = register("generic.follow_range", 32.0, 0.0, 2048.0);      // FOLLOW_RANGE
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0.0, 0.0, 1.0);  // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0.0, 1024.0);     // MOVEMENT_SPEED
    public static final Attribute f_22280_ = register("generic.flying_speed", 0.4, 0.0, 1024.0);       // FLYING_SPEED
    public static final Attribute f_22281_ = register("generic.attack_damage", 2.0, 0.0, 2048.0);      // ATTACK_DAMAGE
    public static final Attribute f_22282_ = register("generic.attack_knockback", 0.0, 0.0, 5.0);      // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = register("generic.attack_speed", 4.0, 0.0, 1024.0);       // ATTACK_SPEED
    public static final Attribute f_22284_ = register("generic.armor", 0.0, 0.0, 30.0);                // ARMOR
    public static final Attribute f_22285_ = register("generic.armor_toughness", 0.0, 0.0, 20.0);      // ARMOR_TOUGHNESS
    public static final Attribute LUCK = register("generic.luck", 0.0, -1024.0, 1024.0);

    /**
     * Vanilla also marks some attributes, such as max health and movement speed, as synced to
     * clients; this stub sets no such flag.
     */
    private static Attribute register(String path, double def, double min, double max) {
        Attribute attribute = new Attribute("attribute.name." + path, def, min, max);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", path), attribute);
        return attribute;
    }
}
