// Stand-in's own generic class for a breedable animal that can be scooped up with a water bucket (axolotl).
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class BucketableAnimal extends BasicAnimal implements Bucketable {
    private final Item bucket;

    public BucketableAnimal(EntityType<? extends BucketableAnimal> type, Level level, Ingredient foods, Item bucket) {
        super(type, level, foods, MobType.f_21644_);
        this.bucket = bucket;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return pickUpInBucket(player, hand, bucket) ? InteractionResult.SUCCESS : super.m_6071_(player, hand);
    }
}
