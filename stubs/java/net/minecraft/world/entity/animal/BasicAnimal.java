// Stand-in's own generic class for vanilla farm animals without a class of their own here (cow, pig, sheep, chicken, bee):
// an Animal with its foods; cows give milk for a bucket, sheep drop wool when sheared.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class BasicAnimal extends Animal {
    private boolean sheared;

    public BasicAnimal(EntityType<? extends BasicAnimal> type, Level level, Ingredient foods, MobType mobType) {
        super(type, level, foods);
        this.mobType = mobType;
    }

    /** An unsheared sheep drops its wool colour's table (white here), like vanilla's Sheep. */
    @Override
    protected ResourceLocation m_7582_() {
        if (m_6095_() == EntityType.f_20520_ && !sheared) return new ResourceLocation("minecraft", "entities/sheep/white");
        return super.m_7582_();
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_6095_() == EntityType.f_20557_ && stack.m_150930_(Items.f_42446_) && !m_6162_()) {
            fillHeldItem(player, hand, Items.f_42455_);
            return InteractionResult.SUCCESS;
        }
        if (m_6095_() == EntityType.f_20520_ && stack.m_150930_(Items.f_42574_) && !sheared && !m_6162_()) {
            sheared = true;
            if (!m_9236_().m_5776_()) {
                m_9236_().m_7967_(new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.0, m_20189_(), new ItemStack(Items.WHITE_WOOL, 1 + random.nextInt(3))));
            }
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }
}
