// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: draws nothing; names the entity's texture textures/entity/<id path>.png.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class EntityRenderer<T extends Entity> {
    /** getTextureLocation */
    public ResourceLocation m_5478_(T entity) {
        // Minecraft leaves this abstract; each real renderer names its own texture.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) id = new ResourceLocation("minecraft", "pig");
        return new ResourceLocation(id.m_135827_(), "textures/entity/" + id.m_135815_() + ".png");
    }
}
