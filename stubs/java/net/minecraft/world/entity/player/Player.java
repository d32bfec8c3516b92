// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a named living entity (game profile) that attacks, scopes with a spyglass,
// posts Forge's player tick events, and gets its capabilities attached when made.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.uuid = profile.getId();
        gatherCapabilities();
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    @Override
    public float m_20192_() { return 1.62F; }

    /** getLuck */
    public float m_36336_() { return (float) m_21133_(Attributes.LUCK); }

    /** isScoping: using a spyglass. */
    public boolean m_150108_() { return m_6117_() && m_21211_().m_150930_(Items.f_151059_); }

    /** attack: posts AttackEntityEvent, then hurts a living target by the player's attack damage. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (target instanceof LivingEntity living) {
            living.m_6469_(new DamageSources().m_269075_(this), (float) m_21133_(Attributes.f_22281_));
        }
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
