// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: entity rendering draws nothing here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private static final EntityRenderer<Entity> RENDERER = new EntityRenderer<>() { };
    private boolean shadow = true;

    public void m_114468_(boolean renderShadow) { shadow = renderShadow; }

    /**
     * Draws nothing, unlike Minecraft, which renders the entity here.
     */
    public void m_114384_(Entity e, double x, double y, double z, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) { }

    public EntityRenderer<? super Entity> m_114382_(Entity e) { return RENDERER; }
}
