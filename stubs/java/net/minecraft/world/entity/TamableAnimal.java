// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: an animal tamed by feeding its taming item (1 in 3 per item), posting AnimalTameEvent.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.AnimalTameEvent;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    private final Item tameItem;
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level, Ingredient foods, Item tameItem) {
        super(type, level, foods);
        this.tameItem = tameItem;
    }

    /** isTame */
    public boolean m_21824_() { return owner != null; }

    /** tame */
    public void m_21828_(Player player) { owner = player.m_20148_(); }

    /** canFallInLove: only tamed ones breed. */
    @Override
    public boolean m_5957_() { return m_21824_() && super.m_5957_(); }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_21824_() && stack.m_150930_(tameItem)) {
            // Shrinks the stack even in creative mode, unlike vanilla wolf and cat taming.
            stack.m_41774_(1);
            if (random.nextInt(3) == 0 && !MinecraftForge.EVENT_BUS.post(new AnimalTameEvent(this, player))) {
                // Only records the owner; vanilla wolves also sit and show hearts.
                m_21828_(player);
            }
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }
}
