// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: what caused a hurt (kind, direct and credited entity).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** getEntity: the entity credited with the damage (the killer). */
    public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity */
    public Entity m_7640_() { return directEntity; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
