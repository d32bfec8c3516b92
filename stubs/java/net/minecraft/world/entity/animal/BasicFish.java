// Stand-in's own generic class for vanilla fish (cod, tropical fish): a water mob that can be scooped up with a water bucket.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class BasicFish extends BasicMob implements Bucketable {
    private final Item bucket;

    public BasicFish(EntityType<? extends BasicFish> type, Level level, Item bucket) {
        super(type, level, MobType.f_21644_, true);
        this.bucket = bucket;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return pickUpInBucket(player, hand, bucket) ? InteractionResult.SUCCESS : super.m_6071_(player, hand);
    }
}
