// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity with goal selectors, an experience reward and right-click interaction (lead).
// The selectors carry the mapped names goalSelector/targetSelector because the mod looks them up by those names.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected int f_21364_; // xpReward
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public int m_213860_() { return f_21364_; }

    /** canBeLeashed: hostile, water and ambient mobs cannot be. */
    protected boolean m_6573_(Player player) { return false; }

    /** mobInteract: right-click with an item; a lead leashes a leashable mob. */
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_150930_(Items.f_42655_) && leashHolder == null && m_6573_(player)) {
            leashHolder = player;
            stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Bucketable pickup: a live mob scooped up with the water bucket held in that hand becomes the filled bucket. */
    protected boolean pickUpInBucket(Player player, InteractionHand hand, Item filled) {
        if (!player.m_21120_(hand).m_150930_(Items.f_42447_) || !m_6084_()) return false;
        fillHeldItem(player, hand, filled);
        m_146870_();
        return true;
    }

    /** Hands the player a filled item for one of the held stack (bucket → milk bucket, water bucket → fish bucket); vanilla's ItemUtils.createFilledResult without an inventory. */
    protected void fillHeldItem(Player player, InteractionHand hand, Item filled) {
        ItemStack held = player.m_21120_(hand);
        held.m_41774_(1);
        if (held.m_41619_()) {
            player.m_21008_(hand, new ItemStack(filled));
        } else {
            m_9236_().m_7967_(new ItemEntity(m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), new ItemStack(filled)));
        }
    }
}
