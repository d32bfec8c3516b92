// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("sound_event"));

    /** BOOK_PAGE_TURN */
    public static final SoundEvent f_11713_ = sound("item.book.page_turn");
    /** EXPERIENCE_ORB_PICKUP */
    public static final SoundEvent f_11871_ = sound("entity.experience_orb.pickup");
    /** SPYGLASS_USE */
    public static final SoundEvent f_144231_ = sound("item.spyglass.use");
    /** UI_TOAST_IN */
    public static final SoundEvent f_12497_ = sound("ui.toast.in");
    /** UI_BUTTON_CLICK */
    public static final Holder.Reference<SoundEvent> f_12490_ = reference("ui.button.click");

    /**
     * Sounds are built here without being registered, unlike Minecraft, which puts each of these
     * into its sound event registry.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    private static Holder.Reference<SoundEvent> reference(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return new Holder.Reference<>(ResourceKey.m_135785_(REGISTRY, id), SoundEvent.m_262824_(id));
    }
}
