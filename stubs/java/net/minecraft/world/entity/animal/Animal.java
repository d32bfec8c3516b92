// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: a breedable mob with foods (also its TemptGoal's items), age,
// and love mode; two fed animals of a type near each other breed on tick, posting BabyEntitySpawnEvent.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends Mob {
    private final Ingredient foods;
    private int age;
    private int inLove;
    private Player loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level, Ingredient foods) {
        super(type, level);
        this.foods = foods;
        goalSelector.m_25352_(3, new TemptGoal(this, 1.25, foods, false));
    }

    /** isFood */
    public boolean m_6898_(ItemStack stack) { return foods.test(stack); }

    @Override
    public boolean m_6162_() { return age < 0; }

    /** setAge: negative = baby growing up, positive = breeding cooldown. */
    public void m_146762_(int age) { this.age = age; }

    /** canFallInLove */
    public boolean m_5957_() { return inLove <= 0; }

    /** setInLove */
    public void m_27595_(Player player) {
        inLove = 600;
        loveCause = player;
    }

    /** isInLove */
    public boolean m_27593_() { return inLove > 0; }

    @Override
    protected boolean m_6573_(Player player) { return true; }

    @Override
    public int m_213860_() { return 1 + random.nextInt(3); }

    /** mobInteract: food puts a grown animal in love, or speeds a baby's growth. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_6898_(stack)) {
            if (age == 0 && m_5957_()) {
                // Vanilla skips this shrink for players in creative mode, but this stub always
                // takes one item.
                stack.m_41774_(1);
                m_27595_(player);
                return InteractionResult.SUCCESS;
            }
            if (m_6162_()) {
                stack.m_41774_(1);
                age -= age / 10;
                return InteractionResult.SUCCESS;
            }
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (age < 0) age++;
        else if (age > 0) age--;
        if (inLove > 0) {
            inLove--;
            if (!m_9236_().m_5776_()) {
                List<Animal> partners = m_9236_().m_6443_(Animal.class, m_20191_().m_82400_(8.0),
                        a -> a != this && a.m_6095_() == m_6095_() && a.m_27593_() && a.m_6084_());
                // Breeds at once with the first partner in the box; vanilla's breed goal first
                // walks the pair together and breeds after 60 ticks.
                if (!partners.isEmpty()) spawnChildFromBreeding(partners.get(0));
            }
        }
    }

    /** spawnChildFromBreeding: a baby of this type joins the level unless BabyEntitySpawnEvent is canceled. */
    private void spawnChildFromBreeding(Animal partner) {
        Mob child = (Mob) m_6095_().m_20615_(m_9236_());
        Player cause = loveCause != null ? loveCause : partner.loveCause;
        // Unlike Forge, which spawns the event's possibly replaced child, this stub keeps its own
        // child, and it drops no breeding experience.
        boolean canceled = MinecraftForge.EVENT_BUS.post(new BabyEntitySpawnEvent(this, partner, child, cause));
        if (!canceled && child instanceof Animal baby) {
            baby.m_146762_(-24000);
            baby.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
            m_9236_().m_7967_(baby);
        }
        for (Animal parent : new Animal[] {this, partner}) {
            parent.m_146762_(6000);
            parent.inLove = 0;
            parent.loveCause = null;
        }
    }
}
