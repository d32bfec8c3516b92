// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: vanilla effects usable as global benefits (e.g. minecraft:speed, minecraft:strength), registered in ForgeRegistries.MOB_EFFECTS.
// Effects whose game action has no counterpart in the console world (jump, fire, water, light) only exist and count down.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect MOVEMENT_SPEED = register("speed", new MobEffect()
            .m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, Operation.MULTIPLY_TOTAL));
    public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness", new MobEffect()
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, Operation.MULTIPLY_TOTAL));
    public static final MobEffect DIG_SPEED = register("haste", new MobEffect()
            .m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, Operation.MULTIPLY_TOTAL));
    public static final MobEffect DAMAGE_BOOST = register("strength", new MobEffect()
            .m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, Operation.ADDITION));
    public static final MobEffect JUMP = register("jump_boost", new MobEffect());
    public static final MobEffect REGENERATION = register("regeneration", new MobEffect());
    public static final MobEffect DAMAGE_RESISTANCE = register("resistance", new MobEffect());
    public static final MobEffect FIRE_RESISTANCE = register("fire_resistance", new MobEffect());
    public static final MobEffect WATER_BREATHING = register("water_breathing", new MobEffect());
    public static final MobEffect NIGHT_VISION = register("night_vision", new MobEffect());
    /**
     * A plain MobEffect here, so removing it never lowers current health to the reduced maximum,
     * unlike Minecraft's health boost effect, which does.
     */
    public static final MobEffect HEALTH_BOOST = register("health_boost", new MobEffect()
            .m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, Operation.ADDITION));
    public static final MobEffect LUCK = register("luck", new MobEffect()
            .m_19472_(Attributes.LUCK, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, Operation.ADDITION));

    private static MobEffect register(String path, MobEffect effect) {
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", path), effect);
        return effect;
    }
}
