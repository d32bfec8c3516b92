// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the built-in registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    /** CAT_VARIANT: the console world has no cats, so no variant is registered here. */
    public static final Registry<Object> f_256754_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("cat_variant")));
}
