// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind (factory, category, size) and the vanilla types of the console world,
// registered in ForgeRegistries.ENTITY_TYPES with their default attributes in DefaultAttributes.
// Fields the mod uses carry their SRG names; the others carry their official names.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.BasicAnimal;
import net.minecraft.world.entity.animal.BasicFish;
import net.minecraft.world.entity.animal.BasicMob;
import net.minecraft.world.entity.animal.BucketableAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.BasicMonster;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    // monsters and bosses
    public static final EntityType<BasicMonster> f_20501_ = register("zombie", (t, l) -> new BasicMonster(t, l, MobType.f_21641_), MobCategory.MONSTER, 0.6F, 1.95F,
            monster().add(Attributes.f_22277_, 35).add(Attributes.f_22279_, 0.23).add(Attributes.f_22281_, 3).add(Attributes.f_22284_, 2)); // ZOMBIE
    public static final EntityType<BasicMonster> SKELETON = register("skeleton", (t, l) -> new BasicMonster(t, l, MobType.f_21641_), MobCategory.MONSTER, 0.6F, 1.99F,
            monster().add(Attributes.f_22279_, 0.25));
    public static final EntityType<BasicMonster> CREEPER = register("creeper", (t, l) -> new BasicMonster(t, l, MobType.f_21640_), MobCategory.MONSTER, 0.6F, 1.7F,
            monster().add(Attributes.f_22279_, 0.25));
    public static final EntityType<BasicMonster> SPIDER = register("spider", (t, l) -> new BasicMonster(t, l, MobType.f_21642_), MobCategory.MONSTER, 1.4F, 0.9F,
            monster().add(Attributes.f_22276_, 16).add(Attributes.f_22279_, 0.3));
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, MobCategory.MONSTER, 0.52F, 0.52F, monster());
    public static final EntityType<Giant> GIANT = register("giant", Giant::new, MobCategory.MONSTER, 3.6F, 12.0F,
            monster().add(Attributes.f_22276_, 100).add(Attributes.f_22279_, 0.5).add(Attributes.f_22281_, 50));
    public static final EntityType<WitherBoss> f_20496_ = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F,
            monster().add(Attributes.f_22276_, 300).add(Attributes.f_22279_, 0.6).add(Attributes.f_22280_, 0.6).add(Attributes.f_22277_, 40).add(Attributes.f_22284_, 4)); // WITHER
    public static final EntityType<EnderDragon> f_20565_ = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F,
            mob().add(Attributes.f_22276_, 200)); // ENDER_DRAGON
    public static final EntityType<ElderGuardian> f_20563_ = register("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F,
            monster().add(Attributes.f_22281_, 8).add(Attributes.f_22279_, 0.3).add(Attributes.f_22276_, 80)); // ELDER_GUARDIAN
    public static final EntityType<Warden> f_217015_ = register("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F,
            monster().add(Attributes.f_22276_, 500).add(Attributes.f_22279_, 0.3).add(Attributes.f_22278_, 1).add(Attributes.f_22282_, 1.5)
                    .add(Attributes.f_22281_, 30).add(Attributes.f_22277_, 24)); // WARDEN
    // animals
    public static final EntityType<BasicAnimal> f_20557_ = register("cow", (t, l) -> new BasicAnimal(t, l, Ingredient.m_43929_(Items.f_42405_), MobType.f_21640_),
            MobCategory.CREATURE, 0.9F, 1.4F, mob().add(Attributes.f_22276_, 10).add(Attributes.f_22279_, 0.2)); // COW
    public static final EntityType<BasicAnimal> f_20510_ = register("pig", (t, l) -> new BasicAnimal(t, l, Ingredient.m_43929_(Items.CARROT, Items.POTATO, Items.BEETROOT), MobType.f_21640_),
            MobCategory.CREATURE, 0.9F, 0.9F, mob().add(Attributes.f_22276_, 10).add(Attributes.f_22279_, 0.25)); // PIG
    public static final EntityType<BasicAnimal> f_20520_ = register("sheep", (t, l) -> new BasicAnimal(t, l, Ingredient.m_43929_(Items.f_42405_), MobType.f_21640_),
            MobCategory.CREATURE, 0.9F, 1.3F, mob().add(Attributes.f_22276_, 8).add(Attributes.f_22279_, 0.23)); // SHEEP
    /**
     * Accepts only wheat and beetroot seeds as food, unlike Minecraft's chicken, which also takes
     * melon and pumpkin seeds among others.
     */
    public static final EntityType<BasicAnimal> CHICKEN = register("chicken", (t, l) -> new BasicAnimal(t, l, Ingredient.m_43929_(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS), MobType.f_21640_),
            MobCategory.CREATURE, 0.4F, 0.7F, mob().add(Attributes.f_22276_, 4).add(Attributes.f_22279_, 0.25));
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F,
            mob().add(Attributes.f_22279_, 0.3).add(Attributes.f_22276_, 8).add(Attributes.f_22281_, 2));
    /**
     * Gets no jump strength attribute, unlike Minecraft's horses, which have one in their base
     * attributes.
     */
    public static final EntityType<Horse> HORSE = register("horse", Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F,
            mob().add(Attributes.f_22276_, 53).add(Attributes.f_22279_, 0.225));
    /**
     * Takes only poppies as food, where Minecraft's bee takes any item in the flowers tag.
     */
    public static final EntityType<BasicAnimal> f_20550_ = register("bee", (t, l) -> new BasicAnimal(t, l, Ingredient.m_43929_(Items.POPPY), MobType.f_21642_),
            MobCategory.CREATURE, 0.7F, 0.6F, mob().add(Attributes.f_22276_, 10).add(Attributes.f_22280_, 0.6).add(Attributes.f_22279_, 0.3)
                    .add(Attributes.f_22281_, 2).add(Attributes.f_22277_, 48)); // BEE
    // villagers and golems
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F,
            mob().add(Attributes.f_22279_, 0.5).add(Attributes.f_22277_, 48));
    public static final EntityType<BasicMob> f_20460_ = register("iron_golem", (t, l) -> new BasicMob(t, l, MobType.f_21640_, false), MobCategory.MISC, 1.4F, 2.7F,
            mob().add(Attributes.f_22276_, 100).add(Attributes.f_22279_, 0.25).add(Attributes.f_22278_, 1).add(Attributes.f_22281_, 15)); // IRON_GOLEM
    // water and ambient
    public static final EntityType<BasicFish> COD = register("cod", (t, l) -> new BasicFish(t, l, Items.COD_BUCKET), MobCategory.WATER_AMBIENT, 0.5F, 0.3F,
            mob().add(Attributes.f_22276_, 3));
    public static final EntityType<BasicFish> TROPICAL_FISH = register("tropical_fish", (t, l) -> new BasicFish(t, l, Items.TROPICAL_FISH_BUCKET), MobCategory.WATER_AMBIENT, 0.5F, 0.4F,
            mob().add(Attributes.f_22276_, 3));
    public static final EntityType<BasicMob> SQUID = register("squid", (t, l) -> new BasicMob(t, l, MobType.f_21644_, true), MobCategory.WATER_CREATURE, 0.8F, 0.8F,
            mob().add(Attributes.f_22276_, 10));
    public static final EntityType<BasicMob> GLOW_SQUID = register("glow_squid", (t, l) -> new BasicMob(t, l, MobType.f_21644_, true), MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F,
            mob().add(Attributes.f_22276_, 10));
    public static final EntityType<BucketableAnimal> AXOLOTL = register("axolotl", (t, l) -> new BucketableAnimal(t, l, Ingredient.m_43929_(Items.TROPICAL_FISH_BUCKET), Items.AXOLOTL_BUCKET),
            MobCategory.AXOLOTLS, 0.75F, 0.42F, mob().add(Attributes.f_22276_, 14).add(Attributes.f_22279_, 1.0).add(Attributes.f_22281_, 2));
    public static final EntityType<BasicMob> BAT = register("bat", (t, l) -> new BasicMob(t, l, MobType.f_21640_, false), MobCategory.AMBIENT, 0.5F, 0.9F,
            mob().add(Attributes.f_22276_, 6));
    // players and items
    public static final EntityType<Player> f_20532_ = register("player", null, MobCategory.MISC, 0.6F, 1.8F,
            living().add(Attributes.f_22281_, 1).add(Attributes.f_22279_, 0.1).add(Attributes.f_22283_).add(Attributes.LUCK)); // PLAYER
    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, null); // ITEM

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    /**
     * Keeps only the factory, category and size, unlike Minecraft's constructor, which also takes
     * fire immunity, tracking range, update interval and further settings.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, MobCategory category, float width, float height, Stats stats) {
        EntityType<T> type = new EntityType<>(factory, category, width, height);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", path), type);
        if (stats != null) DefaultAttributes.put(type, stats.values);
        return type;
    }

    /** create: a new entity of this type in the level (not added to it), or null if the type cannot be made. */
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    /** getKey: registry id of the type. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); }

    /** getDescriptionId: "entity.<ns>.<path>" */
    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /** getDescription: the translated name. */
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    /** getDefaultLootTable: "<ns>:entities/<path>" */
    public ResourceLocation m_20677_() {
        ResourceLocation key = m_20613_(this);
        return new ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
    }

    /** getBaseClass (EntityTypeTest): Entity.class for every type, as in vanilla. */
    public Class<? extends Entity> m_142225_() { return Entity.class; }

    /** getWidth / getHeight */
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }

    @Override
    public String toString() { return m_20675_(); }

    /** Makes an entity of a type in a level. */
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    // base attribute sets, as vanilla's LivingEntity/Mob/Monster attribute builders
    private static Stats living() {
        return new Stats().add(Attributes.f_22276_).add(Attributes.f_22278_).add(Attributes.f_22279_).add(Attributes.f_22284_).add(Attributes.f_22285_);
    }

    private static Stats mob() { return living().add(Attributes.f_22277_, 16).add(Attributes.f_22282_); }

    private static Stats monster() { return mob().add(Attributes.f_22281_); }

    private static final class Stats {
        final Map<Attribute, Double> values = new LinkedHashMap<>();

        Stats add(Attribute attribute) { return add(attribute, attribute.m_22082_()); }

        Stats add(Attribute attribute, double base) {
            values.put(attribute, base);
            return this;
        }
    }
}
