// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, attributes (from DefaultAttributes), effects, equipment,
// item use, and hurt/death with Forge's hurt, death and drops events and the loot-table roll.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_; // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_; // yHeadRot, yHeadRotO
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ItemStack useItem = ItemStack.f_41583_;
    private float health;
    private boolean dead;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    protected MobType mobType = MobType.f_21640_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        DefaultAttributes.m_22297_(type).forEach((attribute, base) -> attributes.put(attribute, new AttributeInstance(attribute, base)));
        this.health = m_21233_();
    }

    /** getAttribute: this entity's instance, or null if its type lacks the attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getAttributeValue (the attribute's default when the type lacks it) */
    public double m_21133_(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.m_22135_() : attribute.m_22082_();
    }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** setHealth, kept within 0..max health */
    public void m_21153_(float value) { this.health = Math.max(0.0F, Math.min(value, m_21233_())); }

    /** heal */
    public void m_5634_(float amount) {
        if (health > 0.0F) m_21153_(health + amount);
    }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    /** getMobType */
    public MobType m_6336_() { return mobType; }

    /** isBaby */
    public boolean m_6162_() { return false; }

    /** getScale: babies are drawn at half size. */
    public float m_6134_() { return m_6162_() ? 0.5F : 1.0F; }

    // ---- effects ----

    /** addEffect: add, or strengthen/extend the one present; applies the effect's attribute modifiers. */
    public boolean m_7292_(MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.m_6385_(this, instance.m_19564_());
            return true;
        }
        if (old.m_19558_(instance)) {
            effect.m_6386_(this);
            effect.m_6385_(this, old.m_19564_());
            clampHealth();
            return true;
        }
        return false;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    /** getEffect (null when absent) */
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() { return Collections.unmodifiableCollection(activeEffects.values()); }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.m_6386_(this);
        clampHealth();
        return true;
    }

    /** tickEffects: each effect acts when due and counts down; run-out effects are removed. */
    protected void m_21217_() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (!inst.m_19552_(this)) m_21195_(inst.m_19544_());
        }
    }

    private void clampHealth() {
        if (health > m_21233_()) health = m_21233_();
    }

    // ---- equipment and item use ----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** getMainHandItem / getOffhandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** startUsingItem: begin using the stack in that hand (e.g. looking through a spyglass). */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) useItem = stack;
    }

    /** stopUsingItem */
    public void m_5810_() { useItem = ItemStack.f_41583_; }

    /** isUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_(); }

    /** getUseItem */
    public ItemStack m_21211_() { return useItem; }

    // ---- damage and death ----

    /** hurt: posts LivingHurtEvent, then armour and Resistance reduce the amount; at 0 health the entity dies. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || dead || health <= 0.0F || m_9236_().m_5776_()) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        amount = event.getAmount();
        double armor = m_21133_(Attributes.f_22284_), toughness = m_21133_(Attributes.f_22285_);
        double absorbed = Math.max(armor * 0.2, Math.min(armor - amount / (2.0 + toughness / 4.0), 20.0));
        amount = (float) (amount * (1.0 - absorbed / 25.0));
        MobEffectInstance resistance = m_21124_(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null) amount = Math.max(0.0F, amount * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F);
        if (source.m_7639_() instanceof Player player) lastHurtByPlayer = player;
        if (source.m_7639_() instanceof LivingEntity mob) lastHurtByMob = mob;
        m_21153_(health - amount);
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** die: posts LivingDeathEvent, drops loot (server), and removes the entity (players stay). */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        if (m_9236_() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
        if (!(this instanceof Player)) m_142687_(RemovalReason.KILLED);
    }

    /** Rolls the type's loot table, posts LivingDropsEvent, and adds the drops to the level unless it was canceled. */
    private void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        Entity killer = source.m_7639_();
        int looting = killer instanceof LivingEntity living ? EnchantmentHelper.m_44831_(living.m_21205_()).getOrDefault(Enchantments.LOOTING, 0) : 0;
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, this)
                .m_287286_(LootContextParams.f_81460_, m_20182_())
                .m_287286_(LootContextParams.f_81457_, source);
        if (killer != null) params.m_287286_(LootContextParams.f_81458_, killer);
        if (source.m_7640_() != null) params.m_287286_(LootContextParams.f_81459_, source.m_7640_());
        if (lastHurtByPlayer != null) params.m_287286_(LootContextParams.f_81456_, lastHurtByPlayer).m_287239_(lastHurtByPlayer.m_36336_());
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : level.m_7654_().m_278653_().m_278676_(m_7582_()).m_287195_(params.m_287235_(LootContextParamSets.f_81415_))) {
            drops.add(new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack));
        }
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, looting, lastHurtByPlayer != null))) {
            drops.forEach(level::m_7967_);
        }
    }

    /** getDefaultLootTable: the loot table rolled on death (the type's by default). */
    protected ResourceLocation m_7582_() { return m_6095_().m_20677_(); }

    /** getKillCredit: the player, else the mob, that hurt this entity last. */
    public LivingEntity m_21232_() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    /** getExperienceReward */
    public int m_213860_() { return 0; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        m_21217_();
    }
}
