package com.jalnevex.araxers_bestiary.data;
import com.mojang.logging.LogUtils;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Per-level progression store that also hosts static Forge event handlers. Each handler resolves
 * the data from the acting player's current level through getOrCreate.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Sync progression data when a player logs in (for entity encyclopedia)
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // The cast assumes a server-side player always sits in a ServerLevel. The progression
            // data is then resolved from that level.
            ServerLevel serverLevel = (ServerLevel) serverPlayer.m_9236_();
            
            MinecraftServer server = serverLevel.m_7654_();
            
            LOGGER.debug("Player {} logged in, sending progression sync packet with data from all dimensions", serverPlayer.m_7755_().getString());
            // Retro-fill SReachedDay for any bestiaries where marker exists but S-rank reached
            backfillSReachedDayIfMissing(serverPlayer);
            
            // Re-evaluate Rank X unlock conditions for all tracked entities (login sweep)
            if (com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && "ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                // The Rank X sweep runs only with progression enabled in "ranks" mode. A failure
                // in getOrCreate aborts the whole sweep and is logged at debug level only.
                try {
                    PlayerProgressionData progressionData = getOrCreate(serverLevel);
                    // Walks every registered entity type, but only types whose attributes define
                    // rankX are evaluated. Cost grows with the size of the registry, once per
                    // login.
                    for (EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
                        // The per-type try keeps one failing entity type from stopping the rest of
                        // the sweep.
                        try {
                            if (BestiaryAttributeManager.hasAttributesForEntity(et)) {
                                var attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                                if (attrs != null && attrs.rankX() != null) {
                                    progressionData.evaluateRankXUnlock(serverPlayer, et);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Rank-X re-evaluation on login failed: {}", ex.getMessage());
                }
            }

            // Reconcile global effect/unlock benefits for this player
            try {
                // This runs outside the progression config check, so global benefits are
                // reconciled on every login even when progression is disabled or not in "ranks"
                // mode.
                PlayerProgressionData progressionData = getOrCreate(serverLevel);
                progressionData.reconcileGlobalBenefitsForPlayer(serverPlayer);
            } catch (Exception ignored) {}
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerLevel newLevel = (ServerLevel) serverPlayer.m_9236_();
            MinecraftServer server = newLevel.m_7654_();
            
            LOGGER.debug("Player {} changed dimension from {} to {}, syncing progression data from all dimensions", 
                    serverPlayer.m_7755_().getString(), event.getFrom().m_135782_(), event.getTo().m_135782_());
            
            // The backfill is skipped when no server is available, but the Rank X sweep below
            // still runs against the new level.
            if (server != null) {
                // Retro-fill SReachedDay when player enters/loads a dimension
                backfillSReachedDayIfMissing(serverPlayer);
            } else {
                LOGGER.warn("Server not available, falling back to single dimension processing");
            }
            
            // No-op: progression data is synced on demand
            LOGGER.debug("Progression data sync skipped (on-demand) for player {} after dimension change", serverPlayer.m_7755_().getString());
            
            // Re-evaluate Rank X unlock conditions for tracked entities (dimension change sweep)
            if (com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && "ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                try {
                    // Data is resolved from the level the player has just entered, not the one
                    // they left.
                    PlayerProgressionData progressionData = getOrCreate(newLevel);
                    for (EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
                        try {
                            if (BestiaryAttributeManager.hasAttributesForEntity(et)) {
                                var attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                                if (attrs != null && attrs.rankX() != null) {
                                    // This mirrors the login sweep. Global benefits are not
                                    // reconciled on a dimension change, only on login and gamemode
                                    // change.
                                    progressionData.evaluateRankXUnlock(serverPlayer, et);
                                }
                            }
                        } catch (Exception ignored2) {}
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Rank-X re-evaluation on dimension change failed: {}", ex.getMessage());
                }
            }
        }
    }

    /**
     * On gamemode change, reapply global benefits for the player
     */
    @SubscribeEvent
    public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            try {
                ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
                // Exceptions are swallowed, so a failed reconcile leaves the player's current
                // benefits as they were without any log entry.
                PlayerProgressionData data = getOrCreate(level);
                data.reconcileGlobalBenefitsForPlayer(serverPlayer);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Save progression data when a player logs out
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
    ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            // Logout writes nothing itself. It only flags the level's data so the normal save
            // picks it up.
            PlayerProgressionData data = getOrCreate(level);
            LOGGER.debug("Player {} logged out, saving progression data", serverPlayer.m_7755_().getString());
            
            // Mark dirty so it gets saved
            data.m_77762_();

        }
    }
    
    /**
     * Track hits on living entities
     */
	@SubscribeEvent
	public static void onAttackEntity(AttackEntityEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Only server-side players attacking a LivingEntity are tracked. Other targets and
        // client-side events are ignored.
        if (event.getEntity() instanceof ServerPlayer serverPlayer && event.getTarget() instanceof LivingEntity living) {
			EntityType<?> entityType = living.m_6095_();
			ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
            
            PlayerProgressionData data = getOrCreate(level);
            // Progress is keyed by player UUID and entity type, so ranks carry across the player's
            // name changes.
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, entityType);

            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                    // An empty rank means undiscovered. Here a hit on an undiscovered entity earns
                    // no points and does not discover it, while feed, trade, breed and tame award
                    // points from an empty rank. The update packet below is still sent either way.
                    if (!previousRank.equals("")) { // Only award points if already discovered
                        data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "hit"), living, "hit");
                    }
                // The rank is read again after adding points instead of reusing previousRank, so
                // the packet carries the stored state after this event.
                data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
            } else {
                // Rank progression mode
                // Try to increase rank (hit increases depend on rankHitChance)
                String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankHitChance, living, true); // rollAssignedRank = true
                // Called on every hit, whether or not the rank changed. It is given both ranks and
                // runs before the packet or toast is sent.
                data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
            
                // Any difference between the two strings counts as an increase. The discovery
                // check relies on the empty string for the undiscovered state.
                boolean rankIncreased = !previousRank.equals(newRank);
                
                // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                if (previousRank.equals("") && rankIncreased) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                    
                    // Send toast notification for first discovery
                    sendDiscoveryToastNotification(serverPlayer, entityType);
                    
                    // Send packet to ensure the encyclopedia updates immediately
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                } else if (rankIncreased) {
                    // Send toast notification for rank increase
                    sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                } else {
                    // Always send update to ensure kill counts are synchronized
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                }
            }
		}
	}
	
	/**
	 * Track feeding interactions
	 */
	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Only Animal targets count as feeding. Interactions with other entities are ignored even
        // if the item is food.
        if (event.getEntity() instanceof ServerPlayer serverPlayer && event.getTarget() instanceof Animal animal) {
			ItemStack itemStack = event.getItemStack();
			
			// Check if this is feeding (item is food for the animal)
			if (animal.m_6898_(itemStack)) {
                EntityType<?> entityType = animal.m_6095_();
                ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
                // Skip tracking if progression is not tracked for this entity
                if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
                
                PlayerProgressionData data = getOrCreate(level);
                UUID playerUUID = serverPlayer.m_20148_();
                String previousRank = data.getRank(playerUUID, entityType);
                
                // Milestone trigger mode: points
                if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                    // Feeding awards points even when the rank is empty, unlike hits.
                    data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "feed"), animal, "feed");
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
                } else {
                    // Rank progression mode
                    // Try to increase rank (feed increases depend on rankFeedChance)
                    String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankFeedChance, animal);
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                
                    boolean rankIncreased = !previousRank.equals(newRank);
                    
                    // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                    if (previousRank.equals("") && rankIncreased) {
                        data.markAsNewlyDiscovered(playerUUID, entityType);
                        LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                        
                        // Send toast notification for first discovery
                        sendDiscoveryToastNotification(serverPlayer, entityType);
                        
                        // Send packet to ensure the encyclopedia updates immediately
                        data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                    } else if (rankIncreased) {
                        // Send toast notification for rank increase
                        sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                    } else {
                        // Always send update to ensure kill counts are synchronized
                        data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                    }
                }
			}
		}
	}

    /**
     * Track villager trades
     */
    @SubscribeEvent
    public static void onTradeWithVillager(TradeWithVillagerEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // The rank is tracked against the villager's own entity type, so each trader type has
            // its own progression.
            EntityType<?> entityType = event.getAbstractVillager().m_6095_();
            LOGGER.debug("Player {} traded with entity {}", serverPlayer.m_7755_().getString(), event.getAbstractVillager().m_6095_());
            ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
            
            PlayerProgressionData data = getOrCreate(level);
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, entityType);
            
            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "trade"), event.getAbstractVillager(), "trade");
                data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
            } else {
                // Rank progression mode
                // Try to increase rank (trade increases depend on rankTradeChance)
                String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankTradeChance);
                data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                
                boolean rankIncreased = !previousRank.equals(newRank);
                
                // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                if (previousRank.equals("") && rankIncreased) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                    
                    // Send toast notification for first discovery
                    sendDiscoveryToastNotification(serverPlayer, entityType);
                    
                    // Send packet to ensure the encyclopedia updates immediately
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                } else if (rankIncreased) {
                    // Send toast notification for rank increase
                    sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                } else {
                    // Always send update to ensure kill counts are synchronized
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                }
            }
        }
    }
	
	/**
	 * Track breeding
	 */
	@SubscribeEvent
	public static void onBabyEntitySpawn(BabyEntitySpawnEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        if (event.getCausedByPlayer() instanceof ServerPlayer serverPlayer) {
            // A null child ends handling before any data is loaded.
            if (event.getChild() == null) return;
            // Breeding progress is credited to the child's type, not to the parents.
            EntityType<?> childType = event.getChild().m_6095_();
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(childType)) return;
            
            ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            PlayerProgressionData data = getOrCreate(level);
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, childType);
            
            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(childType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                data.addESPoints(serverPlayer, childType, BestiaryAttributeManager.getEffectiveESValue(childType, "breed"), event.getChild(), "breed");
                data.sendProgressionUpdatePacket(serverPlayer, childType, data.getKillCount(playerUUID, childType), data.getRank(playerUUID, childType));
                // Breeding only counts in points mode below S. Otherwise it leaves rank untouched,
                // so nothing after this point runs for a breed.
                return;
            }
            // Rank progression mode: breeding does not increase rank.
        }
	}

	/**
	 * Track taming milestone via points only (no rank increase) when ES mode is points.
	 */
	@SubscribeEvent
	public static void onAnimalTame(net.minecraftforge.event.entity.living.AnimalTameEvent event) {
		if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
		if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
		if (event.getTamer() instanceof ServerPlayer serverPlayer) {
			// A null animal ends handling before any data is loaded.
			if (event.getAnimal() == null) return;
			EntityType<?> type = event.getAnimal().m_6095_();
			if (!EntityDataProvider.shouldTrackProgression(type)) return;
			ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
			PlayerProgressionData data = getOrCreate(level);
			UUID playerUUID = serverPlayer.m_20148_();
			String previousRank = data.getRank(playerUUID, type);
			// Milestone trigger mode: points
			if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(type)) && RankUtils.compareRanks(previousRank, "S") < 0) {
				// Taming mirrors breeding: only points mode below S has any effect, and there is
				// no rank branch at all.
				int points = BestiaryAttributeManager.getEffectiveESValue(type, "tame");
				data.addESPoints(serverPlayer, type, points, event.getAnimal(), "tame");
				data.sendProgressionUpdatePacket(serverPlayer, type, data.getKillCount(playerUUID, type), data.getRank(playerUUID, type));
			}
		}
	}
    
    /**
     * Save progression data when server stops
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping, ensuring global progression data is saved");
        
        try {
            // Save global data
            GlobalPlayerProgressionData globalData = GlobalPlayerProgressionData.get(event.getServer());
            
            // Mark global data as dirty to force save
            if (globalData != null) {
                globalData.m_77762_();
                LOGGER.info("Marked global progression data as dirty for saving");
            }
            
        } catch (Exception e) {
            // The stack trace is logged here because a failure at shutdown would otherwise lose
            // progress silently.
            LOGGER.error("Failed to mark global progression data dirty on server stop: {}", e.getMessage(), e);
        }
    }
}
