package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Wrapper class: Entry-unlocks Sistemi'ndeki kilitleme mantığına göre filtrelenmiş veri
 */
public class ProgressiveEntityData {
    private final MonsterEntry originalEntry;
    private final Player player;
    private final PlayerProgressionData progressionData;
    
    // Cached unlock states
    private final boolean isProgressionEnabled;
    private final boolean showSpawnLocations;
    private final boolean showLootIcons;
    private final boolean showLootChances;
    private final boolean showDescription;

    /**
     * Constructor
     */
    public ProgressiveEntityData(MonsterEntry originalEntry, Player player, PlayerProgressionData progressionData) {
        // All visibility flags are fixed here. Later config changes or new unlocks are not seen by
        // an existing instance, so a new wrapper is needed to pick them up.
        this.originalEntry = originalEntry;
        this.player = player;
        this.progressionData = progressionData;
        
        // Progression sistemi aktif mi?
        this.isProgressionEnabled = Config.enableProgressionSystem;
        
        if (!isProgressionEnabled) {
            // Progression kapalıysa, hiçbir kilit yok
            this.showSpawnLocations = true;
            this.showLootIcons = true;
            this.showLootChances = true;
            this.showDescription = true;
        } else if (player != null && originalEntry.entityType() != null) {
            // When m_5776_ is true, the flags come from ClientProgressionData and progressionData
            // is not needed. Otherwise progressionData must be non-null, or every section stays
            // hidden.
            EntityType<?> entityType = originalEntry.entityType();
            
            // Client-side mi server-side mi?
            if (player.m_9236_().m_5776_()) {
                // Client-side: ClientProgressionData kullan
                this.showSpawnLocations = ClientProgressionData.shouldShowSpawnLocations(entityType);
                this.showLootIcons = ClientProgressionData.shouldShowLootIcons(entityType);
                this.showLootChances = ClientProgressionData.shouldShowLootChances(entityType);
                this.showDescription = ClientProgressionData.shouldShowDescription(entityType);
            } else if (progressionData != null) {
                // Server-side: PlayerProgressionData kullan
                UUID playerUUID = player.m_20148_();
                this.showSpawnLocations = progressionData.shouldShowSpawnLocations(playerUUID, entityType);
                this.showLootIcons = progressionData.shouldShowLootIcons(playerUUID, entityType);
                this.showLootChances = progressionData.shouldShowLootChances(playerUUID, entityType);
                // On this side the description is gated by Config.descriptionThreshold through
                // hasReachedThreshold, not by a dedicated query as on the other side.
                this.showDescription = progressionData.hasReachedThreshold(playerUUID, entityType, Config.descriptionThreshold);
            } else {
                // Fallback: Hiçbir şey göster
                this.showSpawnLocations = false;
                this.showLootIcons = false;
                this.showLootChances = false;
                this.showDescription = false;
            }
        } else {
            // Hiçbir bilgi yok
            this.showSpawnLocations = false;
            this.showLootIcons = false;
            this.showLootChances = false;
            this.showDescription = false;
        }
    }

    /**
     * Yaratık adını döndürür (entry-unlocks: her zaman açık)
     */
    public Component getName() {
        return originalEntry.name(); // Her zaman nesne adı
    }

    /**
     * Can değerini döndürür (entry-unlocks: her zaman açık)
     */
    public int getHealth() {
        return originalEntry.health(); // Entry-unlocks: Can her zaman açık
    }

    /**
     * Hasar değerini döndürür (entry-unlocks: her zaman açık)
     */
    public int getDamage() {
        return originalEntry.damage(); // Entry-unlocks: Hasar her zaman açık
    }

    /**
     * Spawn konumu bilgisini döndürür
     */
    public SpawnLocationInfo getSpawnLocation() {
        // Progression sistemi aktifse ve spawn konumları açılmadıysa
        if (isProgressionEnabled && !showSpawnLocations) {
            // This is a literal, untranslated placeholder. The real location is not exposed while
            // locked.
            return new SpawnLocationInfo(Component.m_237113_("Unknown"));
        }
        
        // Açıldıysa veya progression kapalıysa gerçek veri
        return originalEntry.spawnLocation();
    }

    /**
     * Loot listesini döndürür
     */
    public List<LootItemEntry> getLoot() {
        // Eğer originalEntry'den loot gelmiyorsa, cache'den bak
        List<LootItemEntry> originalLoot = originalEntry.loot();
        if (originalLoot == null || originalLoot.isEmpty()) {
            try {
                // Any exception from the cache lookup gives an empty list instead of propagating.
                List<LootItemEntry> cachedLoot = EntityDataProvider.getCachedLoot(originalEntry.entityType());
                originalLoot = cachedLoot != null ? cachedLoot : Collections.emptyList();
            } catch (Exception e) {
                originalLoot = Collections.emptyList();
            }
        }
        
        // Progression sistemi aktif değilse tüm loot gösterilsin
        if (!isProgressionEnabled) {
            // Returned as is, without copying or filtering.
            return originalLoot;
        }
        
        List<LootItemEntry> progressiveLoot = new ArrayList<>();
        
        // There is one output entry per original entry in every mode, so the number of drops is
        // visible even while icons are locked.
        for (LootItemEntry originalItem : originalLoot) {
            // İkonlar açılmadıysa: bilinmeyen drop olarak göster
            if (!showLootIcons) {
                // Locked icons take precedence over the chance setting. Every drop becomes the
                // same placeholder item with chance 0.
                ItemStack unknownItem = new ItemStack(Items.f_42127_);
                progressiveLoot.add(new LootItemEntry(
                    unknownItem,
                    Component.m_237115_("screen.araxers_bestiary.loot.unknown_drop"),
                    0.0f
                ));
                continue;
            }
            
            // Chance değerini göstermiyoruz, ikon gösteriliyor
            if (!showLootChances) {
                // Here 0 means hidden, so callers cannot tell a hidden chance from a real 0.
                progressiveLoot.add(new LootItemEntry(
                    originalItem.itemStack(),
                    originalItem.displayName(),
                    0.0f  // Chance gizlendi
                ));
                continue;
            }
            
            // Tam loot bilgisi göster
            progressiveLoot.add(originalItem);
        }
        
        return progressiveLoot;
    }

    /**
     * Entity type döndürür
     */
    public EntityType<?> getEntityType() {
        return originalEntry.entityType();
    }

    /**
     * Knockback resistance döndürür (entry-unlocks: gizli özellik)
     */
    public float getKnockbackResistance() {
        // Progression sistemi aktifse ve gelişmiş özellikler açılmadıysa gizle (server-side her zaman gizli)
        if (isProgressionEnabled && (player == null || originalEntry.entityType() == null
                || !player.m_9236_().m_5776_()
                || !ClientProgressionData.shouldShowAdvancedAttributes(originalEntry.entityType()))) {
            // With progression on, this is returned unless m_5776_ is true and
            // ClientProgressionData unlocks advanced attributes. That check runs on every call
            // rather than being cached in the constructor.
            return 0.0f;
        }
        
        return originalEntry.knockbackResistance();
    }

    /**
     * Armor değerini döndürür (entry-unlocks: gizli özellik)
     */
    public int getArmor() {
        // Progression sistemi aktifse ve gelişmiş özellikler açılmadıysa gizle (server-side her zaman gizli)
        if (isProgressionEnabled && (player == null || originalEntry.entityType() == null
                || !player.m_9236_().m_5776_()
                || !ClientProgressionData.shouldShowAdvancedAttributes(originalEntry.entityType()))) {
            return 0;
        }
        
        return originalEntry.armor();
    }

    /**
     * Armor toughness döndürür (entry-unlocks: gizli özellik)
     */
    public float getArmorToughness() {
        // Progression sistemi aktifse ve gelişmiş özellikler açılmadıysa gizle (server-side her zaman gizli)
        if (isProgressionEnabled && (player == null || originalEntry.entityType() == null
                || !player.m_9236_().m_5776_()
                || !ClientProgressionData.shouldShowAdvancedAttributes(originalEntry.entityType()))) {
            return 0.0f;
        }
        
        return originalEntry.armorToughness();
    }

    /**
     * Movement speed döndürür (entry-unlocks: gizli özellik)
     */
    public float getMovementSpeed() {
        // Progression sistemi aktifse ve gelişmiş özellikler açılmadıysa gizle (server-side her zaman gizli)
        if (isProgressionEnabled && (player == null || originalEntry.entityType() == null
                || !player.m_9236_().m_5776_()
                || !ClientProgressionData.shouldShowAdvancedAttributes(originalEntry.entityType()))) {
            // A hidden speed reads as 0.3, not 0, so a locked value can look like a real one.
            return 0.3f; // Default speed
        }
        
        return originalEntry.movementSpeed();
    }

    /**
     * Experience döndürür (entry-unlocks: gizli özellik)
     */
    public int getExperience() {
        // Progression sistemi aktifse ve gelişmiş özellikler açılmadıysa gizle (server-side her zaman gizli)
        if (isProgressionEnabled && (player == null || originalEntry.entityType() == null
                || !player.m_9236_().m_5776_()
                || !ClientProgressionData.shouldShowAdvancedAttributes(originalEntry.entityType()))) {
            return 0;
        }
        
        return originalEntry.experience();
    }

    /**
     * Açıklama döndürür (entry-unlocks: açılana kadar kilitli)
     */
    public Component getDescription() {
        if (originalEntry.description() == null || originalEntry.description().getString().isEmpty()) {
            // This is checked before the lock, so an entity with no description shows empty text
            // rather than the locked message.
            return Component.m_237119_();
        }
        
        // Progression sistemi aktifse ve açıklama açılmadıysa gizle
        if (isProgressionEnabled && !showDescription) {
            return Component.m_237115_("screen.araxers_bestiary.description.locked");
        }
        
        return originalEntry.description(); // Açıldıysa veya progression kapalıysa göster
    }

    /**
     * Öldürme sayısını döndürür
     */
    public int getKillCount() {
        if (!isProgressionEnabled || player == null || originalEntry.entityType() == null) {
            // With progression off the count is always 0, even if kills were recorded.
            return 0;
        }
        
        EntityType<?> entityType = originalEntry.entityType();
        
        if (player.m_9236_().m_5776_()) {
            return ClientProgressionData.getKillCount(entityType);
        } else if (progressionData != null) {
            return progressionData.getKillCount(player.m_20148_(), entityType);
        }
        
        return 0;
    }

    /**
     * Bu wrapper'dan filtrelenmiş bir MonsterEntry oluşturur
     */
    public MonsterEntry toMonsterEntry() {
        // Each getter applies its own lock, so hidden sections carry placeholders. The trailing
        // flags and item lists are copied unfiltered. Argument order must match MonsterEntry's
        // constructor.
        return new MonsterEntry(
            getName(),
            getHealth(),
            getDamage(),
            getKnockbackResistance(),
            getArmor(),
            getArmorToughness(),
            getMovementSpeed(),
            getExperience(),
            getSpawnLocation(),
            getLoot(),
            getEntityType(),
            getDescription(),
            // Flags (değişmiyor)
            originalEntry.boss(),
            originalEntry.tamable(),
            originalEntry.tamingItems(),
            originalEntry.breedable(),
            originalEntry.breedingItems(),
            originalEntry.tradingItems()
        );
    }
}
