// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particle types the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    /** ENCHANT */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(new ResourceLocation("minecraft", "enchant"));
}
