/*
 * Registers the /bestiary command tree and maps each subcommand onto calls into EntityDataProvider
 * or into the per-player PlayerProgressionData reached through GlobalPlayerProgressionData. The
 * regenerate, populate and simulate branches act on server-wide bestiary data, and populate then
 * pushes loot, spawn-location and attribute sync packets to each player in the server's player
 * list. The rank, observed and discovered handlers share one pattern: read the player and
 * entityType arguments, reject ids that are not registered, change the progression data, send a
 * progression update to the target player (with a toast packet first when the trailing true
 * literal is given), then echo a feedback message. Handlers return 1 for success or a no-op and 0
 * for failure, except rank get, which returns a rank code, and rank meets, which returns 1 or 0 as
 * its test outcome.
 */
package com.jalnevex.araxers_bestiary;

import com.jalnevex.araxers_bestiary.client.BestiaryCommandClient;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.netty.buffer.Unpooled;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * With the FORGE bus subscription, onRegisterCommands runs whenever Forge fires
 * RegisterCommandsEvent. Every member is static and no instance is ever created, so the handlers
 * keep no state of their own between calls.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BestiaryCommand {

    /**
     * Offers every key in the Forge entity-type registry as a completion for each entityType
     * argument. It only suggests values: the argument parser accepts any well-formed id, so every
     * handler still checks the parsed id against the registry itself.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ENTITY_TYPES =
            (context, builder) -> SharedSuggestionProvider.m_82926_(
                    ForgeRegistries.ENTITY_TYPES.getKeys(), builder);

    /**
     * Builds the whole tree in one register call on the event's dispatcher. The permission
     * requirement on the root literal is checked before any child node is reached, and the rank,
     * observed and discovered literals apply the same level 2 check again on their own nodes.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("bestiary")
                    .requires(source -> source.m_6761_(2)) // Require permission level 2 (OP)
                    .executes(context -> {
                        // The bare /bestiary form takes the executing ServerPlayer from the
                        // source, and only its m_20148_ value is passed on to open the screen.
                        ServerPlayer player = context.getSource().m_81375_();

                        // unsafeRunWhenOn runs the supplier only when the physical side is the
                        // client, so the screen can open only where client classes are present. On
                        // any other side this line does nothing, yet the feedback below is still
                        // sent and 1 is returned.
                        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BestiaryCommandClient.openBestiaryScreen(player.m_20148_()));

                        context.getSource().m_288197_(() -> Component.m_237113_("Opening Bestiary..."), false);
                        return 1;
                    })
                .then(Commands.m_82127_("regenerate").executes(context -> {
                        // regenerate needs the level only for the rebuild step; a null level stops
                        // the command before clearCache runs, so the old cache is kept and 0 is
                        // returned.
                        ServerLevel serverLevel = context.getSource().m_81372_();
                        if (serverLevel == null) {
                            context.getSource().m_81352_(Component.m_237113_("Failed to access server level."));
                            return 0;
                        }

                        // The order matters: clearCache runs before getMonsterEntries, so the
                        // request that follows starts from an empty cache rather than returning
                        // the entries already held.
                        EntityDataProvider.clearCache();
                        // Rebuild the cache by requesting the monster entries again.
                        EntityDataProvider.getMonsterEntries(serverLevel);

                        context.getSource().m_288197_(() -> Component.m_237113_("Bestiary cache regenerated."), true);
                        return 1;
                    }))

                // Populate persisted SavedData from datapacks
                .then(Commands.m_82127_("populate")
                    .executes(context -> {
                        // populate passes false and populate force passes true to
                        // populatePersistedData; apart from that flag and the feedback text the
                        // two handlers run the same steps.
                        var server = context.getSource().m_81377_();
                        EntityDataProvider.populatePersistedData(server, false);
                        // Push freshly computed data to all connected players.
                        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                            // Three sync packets per player, in loot, spawn-location, attribute
                            // order, sent only to players in the list at this moment; a player who
                            // joins afterwards gets nothing from this loop.
                            EntityDataProvider.sendLootSyncPacket(sp);
                            EntityDataProvider.sendSpawnLocationSyncPacket(sp);
                            EntityDataProvider.sendAttributeSyncPacket(sp);
                        }
                        context.getSource().m_288197_(() -> Component.m_237113_("Bestiary SavedData populated from datapacks. Use /bestiary populate force to recompute."), true);
                        return 1;
                    })
                    .then(Commands.m_82127_("force")
                        .executes(context -> {
                            var server = context.getSource().m_81377_();
                            // Same sequence as plain populate, with the force flag set to true.
                            EntityDataProvider.populatePersistedData(server, true);
                            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                                EntityDataProvider.sendLootSyncPacket(sp);
                                EntityDataProvider.sendSpawnLocationSyncPacket(sp);
                                EntityDataProvider.sendAttributeSyncPacket(sp);
                            }
                            context.getSource().m_288197_(() -> Component.m_237113_("Bestiary SavedData repopulated (force)."), true);
                            return 1;
                        })
                    )
                )

                // Generation triggers: simulate (prewarm) or simulate <entityType> (lazy batch)
                .then(Commands.m_82127_("simulate")
                    .executes(context -> {
                        // Same null-level guard as regenerate: nothing is scheduled when the level
                        // is missing.
                        ServerLevel serverLevel = context.getSource().m_81372_();
                        if (serverLevel == null) {
                            context.getSource().m_81352_(Component.m_237113_("Failed to access server level."));
                            return 0;
                        }
                        // schedulePrewarm receives the server taken from the level, and the
                        // command returns as soon as the prewarm is scheduled. The message quotes
                        // Config.prewarmMaxEntitiesPerTick as read at this moment, so a later
                        // config change is not reflected in it.
                        EntityDataProvider.schedulePrewarm(serverLevel.m_7654_());
                        context.getSource().m_288197_(() -> Component.m_237113_("Scheduled bestiary prewarm with tick budget: " + Config.prewarmMaxEntitiesPerTick), true);
                        return 1;
                    })
                    .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                        .suggests(SUGGEST_ENTITY_TYPES)
                        .executes(context -> {
                            ServerLevel serverLevel = context.getSource().m_81372_();
                            if (serverLevel == null) {
                                context.getSource().m_81352_(Component.m_237113_("Failed to access server level."));
                                return 0;
                            }
                            // The id is parsed here without any registry lookup; the two tests
                            // below decide whether it names a registered entity type.
                            ResourceLocation rl = ResourceLocationArgument.m_107011_(context, "entityType");
                            EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                            // Both tests must pass, a non-null value and a registered key. The
                            // same pair guards every handler below. A failure sends an error and
                            // returns 0, and nothing is queued.
                            if (et == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + rl));
                                return 0;
                            }
                            // Only enqueues work for this single type; the generation itself
                            // happens later, outside the command.
                            EntityDataProvider.enqueueLazyBatchGeneration(serverLevel, et);
                            context.getSource().m_288197_(() -> Component.m_237113_("Queued lazy simulation for entity: " + rl), true);
                            return 1;
                        })
                    )
                )

                // Rank subcommands
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("rank")
                    .requires(source -> source.m_6761_(2)) // Require permission level 2 (OP)
                    .then(Commands.m_82127_("increase")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeIncreaseRank(context, false)) // Default to no toast
                                .then(Commands.m_82127_("true")
                                    .executes(context -> executeIncreaseRank(context, true))) // With toast
                                .then(Commands.m_82127_("false")
                                    .executes(context -> executeIncreaseRank(context, false))) // Without toast
                            )
                        )
                    )
                    .then(Commands.m_82127_("roll")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeRollRank(context, false)) // Default to no toast
                                .then(Commands.m_82127_("true")
                                    .executes(context -> executeRollRank(context, true))) // With toast
                                .then(Commands.m_82127_("false")
                                    .executes(context -> executeRollRank(context, false))) // Without toast
                            )
                        )
                    )
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .then(Commands.m_82129_("rank", StringArgumentType.word())
                                    .executes(context -> executeSetRank(context, false))
                                    .then(Commands.m_82127_("true")
                                        .executes(context -> executeSetRank(context, true)))
                                    .then(Commands.m_82127_("false")
                                        .executes(context -> executeSetRank(context, false)))
                                )
                            )
                        )
                    )
                    .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeResetRank(context, false))
                                .then(Commands.m_82127_("true")
                                    .executes(context -> executeResetRank(context, true)))
                                .then(Commands.m_82127_("false")
                                    .executes(context -> executeResetRank(context, false)))
                            )
                        )
                    )
                    .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(BestiaryCommand::executeGetRank)
                            )
                        )
                    )
                    .then(Commands.m_82127_("meets")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .then(Commands.m_82129_("threshold", StringArgumentType.word())
                                    .executes(BestiaryCommand::executeMeetsRank)
                                )
                            )
                        )
                    )
                )

                // Spyglass observed subcommands
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("observed")
                    .requires(source -> source.m_6761_(2)) // Require permission level 2 (OP)
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeSetSighted(context, false)) // Default to no toast
                                .then(Commands.m_82127_("true")
                                    .executes(context -> executeSetSighted(context, true))) // With toast
                                .then(Commands.m_82127_("false")
                                    .executes(context -> executeSetSighted(context, false))) // Without toast
                            )
                        )
                    )
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeRemoveSighted(context, false)) // Default to no toast
                            )
                        )
                    )
                )

                // Discovered status subcommands
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("discovered")
                    .requires(source -> source.m_6761_(2)) // Require permission level 2 (OP)
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(context -> executeSetDiscovered(context, false)) // Default to no toast
                                .then(Commands.m_82127_("true")
                                    .executes(context -> executeSetDiscovered(context, true))) // With toast
                                .then(Commands.m_82127_("false")
                                    .executes(context -> executeSetDiscovered(context, false))) // Without toast
                            )
                        )
                    )
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("entityType", ResourceLocationArgument.m_106984_())
                                .suggests(SUGGEST_ENTITY_TYPES)
                                .executes(BestiaryCommand::executeRemoveDiscovered)
                            )
                        )
                    )
                )
        );
    }

    /**
     * Moves the target's rank for the entity one step up through RankUtils.getNextRank. When the
     * next rank equals a non-empty current rank, that rank is treated as the top: feedback is
     * sent, nothing is stored and 1 is returned. Otherwise the new rank is stored, a first rank
     * reached from the empty value also marks the entity newly discovered, and a progression
     * update goes to the player, preceded by a toast when showToast is true. Unlike roll and set,
     * this path never calls clearRankXForEntity.
     */
    private static int executeIncreaseRank(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }
            ServerLevel level = context.getSource().m_81372_();
            // Progression data is fetched through the source level's server with
            // GlobalPlayerProgressionData.get, the same lookup every rank, observed and discovered
            // handler uses.
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            String currentRank = progressData.getRank(player.m_20148_(), entityType);
            String nextRank = RankUtils.getNextRank(currentRank);
            // The non-empty test keeps a player with no rank out of the maximum branch. If
            // getNextRank returns its input unchanged for some rank R, then R is reported as the
            // maximum; for "" the branch is skipped and the code goes on to setRank even when the
            // next rank is also "".
            if (nextRank.equals(currentRank) && !currentRank.equals("")) {
                context.getSource().m_288197_(() -> Component.m_237113_("Entity " + entityId + " is already at maximum rank " + currentRank + " for player " + player.m_7755_().getString()), true);
                return 1;
            }
            // The rank is stored before the discovered mark and before any packet is built, so the
            // update packets carry the value that is already saved.
            progressData.setRank(player.m_20148_(), entityType, nextRank);

            // If this is the first time getting a rank (discovered), mark as newly discovered
            if (currentRank.equals("") && !nextRank.equals("")) {
                progressData.markAsNewlyDiscovered(player.m_20148_(), entityType);
            }
            if (showToast) {
                // Get kill count for the packet
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                // Send progression toast packet
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                // Toast payload order is entity registry key, int marker, old rank, new rank. Any
                // reader of PROGRESSION_TOAST_CHANNEL has to consume the fields in exactly this
                // order.
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                buf.writeInt(-1); // Command-triggered
                buf.m_130070_(currentRank);
                buf.m_130070_(nextRank);
                // The toast goes out before the progression update. Both branches send the update
                // with the same kill count and new rank, so showToast only decides whether the
                // toast is sent.
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, nextRank);
            } else {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, nextRank);
            }

            // An empty current rank selects the discovery wording. For example, a move from "" to
            // E reads "has been discovered with rank E", while a move from E to D reads "rank
            // increased from E to D".
            String baseMessage = currentRank.equals("") ?
                "Entity " + entityId + " has been discovered with rank " + nextRank + " for player " + player.m_7755_().getString() :
                "Entity " + entityId + " rank increased from " + currentRank + " to " + nextRank + " for player " + player.m_7755_().getString();
            String toastInfo = showToast ? " (with toast notification)" : " (without toast notification)";
            // The message is kept in one effectively final local so the feedback supplier lambda
            // can capture it.
            String finalMessage = baseMessage + toastInfo;
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            // Any exception thrown while reading arguments, looking up the registry or updating
            // data lands here. The text is e.getMessage(), which prints as null when the exception
            // has no message, and the result is 0.
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Rolls a new rank with RankUtils.tryIncreaseRank, passing Config.commandRolls, a null
     * argument, the target's spyglass-observed flag and true. A result equal to the current rank
     * stores and sends nothing but still returns 1. A changed result follows the same order as
     * set: clear rank X data unless the new rank is X, store the rank, mark newly discovered when
     * leaving the empty rank, then send the optional toast and the update.
     */
    private static int executeRollRank(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }
            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            String currentRank = progressData.getRank(player.m_20148_(), entityType);
            // The observed flag is read before rolling because tryIncreaseRank takes it as an
            // input; only the value at this moment affects the roll.
            boolean isSpyglassObserved = progressData.isSpyglassObserved(player.m_20148_(), entityType);

            // Roll a new rank using the configured number of command rolls.
            String rolledRank = RankUtils.tryIncreaseRank(currentRank, Config.commandRolls, null, isSpyglassObserved, true);

            // Equality covers any outcome that leaves the rank as it was, whether or not the roll
            // changed anything internally; in either case no packet is sent and the player's data
            // is untouched.
            if (rolledRank.equals(currentRank)) {
                context.getSource().m_288197_(() -> Component.m_237113_("Entity " + entityId + " rank roll resulted in no change for player " + player.m_7755_().getString()), true);
                return 1;
            }

            // data and progressData name the same object, so calls through either name act on the
            // same progression data.
            PlayerProgressionData data = progressData;
            // Clear rank X data unless the new rank is X.
            if (!"X".equals(rolledRank)) {
                // Runs before setRank. A rolled X leaves the X data in place, while any other
                // rolled rank, including one reached from X, clears it first.
                data.clearRankXForEntity(player.m_20148_(), entityType);
            }
            data.setRank(player.m_20148_(), entityType, rolledRank);
            // Discovery is marked only when the old rank is empty and the rolled rank is not.
            if (currentRank.equals("") && !rolledRank.equals("")) {
                data.markAsNewlyDiscovered(player.m_20148_(), entityType);
            }
            if (showToast) {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                // The same -1 marker and field layout as increase, so roll, set, reset and
                // increase toasts all reach the client in one shape.
                buf.writeInt(-1);
                buf.m_130070_(currentRank);
                buf.m_130070_(rolledRank);
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rolledRank);
            } else {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rolledRank);
            }
            // The discovery wording applies only when the player had no rank before this roll.
            String baseMessage = currentRank.equals("") ?
                "Entity " + entityId + " has been discovered with rolled rank " + rolledRank + " for player " + player.m_7755_().getString() :
                "Entity " + entityId + " rank rolled from " + currentRank + " to " + rolledRank + " for player " + player.m_7755_().getString();
            String toastInfo = showToast ? " (with toast notification)" : " (without toast notification)";
            String finalMessage = baseMessage + toastInfo;
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Stores an explicit rank named by the rank word argument. The id is checked first, then
     * RankUtils.isValidRank; either failure returns 0 before any progression data is read. A rank
     * equal to the stored one is a no-op that returns 1. Otherwise clearing, storing, discovery
     * marking and packets follow the same order as roll.
     */
    private static int executeSetRank(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            // Read as a single word argument, so the rank cannot contain spaces; whether it is
            // accepted is decided only by isValidRank.
            String newRank = StringArgumentType.getString(context, "rank");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            if (!RankUtils.isValidRank(newRank)) {
                // The error text joins RankUtils.RANKS with commas, so any change to that list
                // shows up in this message as well.
                context.getSource().m_81352_(Component.m_237113_("Invalid rank: " + newRank + ". Valid ranks are: " + String.join(", ", RankUtils.RANKS) + " or empty string for no rank."));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            String currentRank = progressData.getRank(player.m_20148_(), entityType);

            // Comparison is exact string equality. For example, setting B when B is already stored
            // returns 1 with feedback and sends no packet.
            if (newRank.equals(currentRank)) {
                context.getSource().m_288197_(() -> Component.m_237113_("Entity " + entityId + " already has rank " + currentRank + " for player " + player.m_7755_().getString()), true);
                return 1;
            }

            PlayerProgressionData data = progressData;
            // As in roll, X data survives only when the new rank is X itself.
            if (!"X".equals(newRank)) {
                data.clearRankXForEntity(player.m_20148_(), entityType);
            }
            data.setRank(player.m_20148_(), entityType, newRank);
            // Discovery is marked only on a move from empty to a non-empty rank; changing an
            // existing rank does not mark it again.
            if (currentRank.equals("") && !newRank.equals("")) {
                data.markAsNewlyDiscovered(player.m_20148_(), entityType);
            }
            if (showToast) {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                buf.writeInt(-1);
                buf.m_130070_(currentRank);
                buf.m_130070_(newRank);
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, newRank);
            } else {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, newRank);
            }
            // The discovery wording is chosen by the old rank being empty, the same test used for
            // the discovered mark above.
            String baseMessage = currentRank.equals("") ?
                "Entity " + entityId + " has been discovered with rank set to " + newRank + " for player " + player.m_7755_().getString() :
                "Entity " + entityId + " rank changed from " + currentRank + " to " + newRank + " for player " + player.m_7755_().getString();
            String toastInfo = showToast ? " (with toast notification)" : " (without toast notification)";
            String finalMessage = baseMessage + toastInfo;
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Resets the player's rank for the entity to the empty string and always calls
     * clearRankXForEntity. There is no no-op check: resetting a rank that is already empty still
     * writes it and sends the update, plus the toast when requested, with both old and new rank
     * empty. The newly-discovered mark is not touched.
     */
    private static int executeResetRank(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            String currentRank = progressData.getRank(player.m_20148_(), entityType);
            // The empty string is the value this class uses for "no rank", the same value the
            // other handlers test with equals("").
            String newRank = "";
            PlayerProgressionData data = progressData;
            // Cleared unconditionally, since the new rank here is never X.
            data.clearRankXForEntity(player.m_20148_(), entityType);
            data.setRank(player.m_20148_(), entityType, newRank);

            if (showToast) {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                buf.writeInt(-1);
                buf.m_130070_(currentRank);
                buf.m_130070_(newRank);
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, newRank);
            } else {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, newRank);
            }

            String finalMessage = "Entity " + entityId + " rank reset from " + (currentRank.isEmpty() ? "<none>" : currentRank) + " to <none> for player " + player.m_7755_().getString();
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Marks the entity as spyglass-observed for the player. An entity that is already observed
     * gets feedback and a return of 1, and no packet is sent. Otherwise the flag is set, the
     * current rank and kill count are read back and sent in a progression update, and a toast is
     * sent first when showToast is true.
     */
    private static int executeSetSighted(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();

            // Checked before any write, so repeating the command cannot send a second toast for
            // the same entity.
            boolean alreadySighted = progressData.isSpyglassObserved(player.m_20148_(), entityType);
            if (alreadySighted) {
                context.getSource().m_288197_(() -> Component.m_237113_("Entity " + entityId + " is already marked as observed for player " + player.m_7755_().getString()), true);
                return 1;
            }

            // The flag is set before the rank and kill count are read, so the packets below follow
            // the change.
            progressData.markAsSpyglassObserved(player.m_20148_(), entityType);

            if (showToast) {
                // Get kill count for the packet
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                // The rank is only read and sent unchanged; marking an entity observed never
                // changes its rank in this handler.
                String rank = progressData.getRank(player.m_20148_(), entityType);

                // Send progression toast packet (type -2 for observed)
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                buf.writeInt(-2); // type: observed
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
                // Unlike rank toasts, this toast is only the entity id plus type -2. The
                // progression update is still sent on both paths.
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);
            } else {
                // Update progression data without showing toast
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                String rank = progressData.getRank(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);
            }

            // Same message on both branches apart from the toast suffix.
            String baseMessage = "Entity " + entityId + " has been marked as observed for player " + player.m_7755_().getString();
            String toastInfo = showToast ? " (with toast notification)" : " (without toast notification)";
            String finalMessage = baseMessage + toastInfo;
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Clears the spyglass-observed flag. When the flag was not set, it returns 1 with feedback and
     * sends no packet. The only registered route passes false, and both branches below send the
     * same progression update with no toast, so this command never sends a toast.
     */
    private static int executeRemoveSighted(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();

            // The no-op check mirrors the one in executeSetSighted, in reverse.
            boolean isSighted = progressData.isSpyglassObserved(player.m_20148_(), entityType);
            if (!isSighted) {
                context.getSource().m_288197_(() -> Component.m_237113_("Entity " + entityId + " is already not marked as observed for player " + player.m_7755_().getString()), true);
                return 1;
            }

            // The flag is removed before the update is built, so the update follows the change.
            progressData.removeSpyglassObserved(player.m_20148_(), entityType);
            if (showToast) {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                String rank = progressData.getRank(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);
            } else {
                int killCount = progressData.getKillCount(player.m_20148_(), entityType);
                String rank = progressData.getRank(player.m_20148_(), entityType);
                progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);
            }
            // Unlike the set handlers, no toast suffix is appended.
            String finalMessage = "Entity " + entityId + " observed status has been removed for player " + player.m_7755_().getString();
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Marks the entity newly discovered for the player with no already-set check, so running it
     * again always sends another update and returns 1. The rank and kill count are not changed;
     * they are read back and sent as they stand. When showToast is true, a toast carrying only the
     * key and the marker 1 is sent before the update.
     */
    private static int executeSetDiscovered(CommandContext<CommandSourceStack> context, boolean showToast) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();

            // Unlike increase, roll and set, this marks discovery without looking at the rank, so
            // an entity can be marked while the player's rank is still empty.
            progressData.markAsNewlyDiscovered(player.m_20148_(), entityType);

            if (showToast) {
                // Send progression toast packet (type 1 for discovered)
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                // Same two-field layout as the observed toast, told apart from it only by the
                // marker value.
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                buf.writeInt(1); // type: discovered
                ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
            }

            // Send progression update packet
            int killCount = progressData.getKillCount(player.m_20148_(), entityType);
            // Rank and kill count are sent as stored; this command changes neither.
            String rank = progressData.getRank(player.m_20148_(), entityType);
            progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);

            String toastInfo = showToast ? " (with toast notification)" : " (without toast notification)";
            String finalMessage = "Entity " + entityId + " has been marked as discovered for player " + player.m_7755_().getString() + toastInfo;
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Removes discovered status by calling markAsViewed; rank, kill count and the observed flag
     * are left as they are. It takes no toast flag and has no already-removed check, so once the
     * id is valid it always sends a progression update and returns 1.
     */
    private static int executeRemoveDiscovered(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }

            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData progressData = GlobalPlayerProgressionData.get(level.m_7654_()).data();

            // markAsViewed is the only change made here, and it runs before the update is sent.
            progressData.markAsViewed(player.m_20148_(), entityType);
            int killCount = progressData.getKillCount(player.m_20148_(), entityType);
            String rank = progressData.getRank(player.m_20148_(), entityType);
            progressData.sendProgressionUpdatePacket(player, entityType, killCount, rank);
            String finalMessage = "Entity " + entityId + " discovered status has been removed for player " + player.m_7755_().getString();
            context.getSource().m_288197_(() -> Component.m_237113_(finalMessage), true);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Turns a rank string into an integer for command results. A null, empty or
     * isValidRank-rejected string gives 0, and E through X give 1 through 7 in ascending order. A
     * rank that isValidRank accepts but that is not one of these seven also falls to 0 through
     * default. For example, B gives 4 and X gives 7.
     */
    private static int rankToCode(String rank) {
        if (rank == null || rank.equals("") || !RankUtils.isValidRank(rank)) {
            return 0; // Unknown/none
        }
        // Case-sensitive match, so only the exact uppercase letters reach the non-zero codes.
        return switch (rank) {
            case "E" -> 1;
            case "D" -> 2;
            case "C" -> 3;
            case "B" -> 4;
            case "A" -> 5;
            case "S" -> 6;
            case "X" -> 7;
            default -> 0;
        };
    }

    /**
     * Returns the rank code as the command result so it can be read through command result
     * storage. For example, a stored rank C yields 3 and no rank yields 0. An unknown id or an
     * exception also yields 0, so a 0 alone does not tell "no rank" apart from an error.
     */
    private static int executeGetRank(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }
            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData data = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            // An empty string here means no rank, and rankToCode turns it into 0.
            String rank = data.getRank(player.m_20148_(), entityType);
            int code = rankToCode(rank);
            return code; // Rank code is the command result; nothing is printed
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Tests whether the player's rank for the entity meets a threshold and returns 1 if it does, 0
     * if not. Because errors also return 0, the result only separates "meets" from everything
     * else.
     */
    private static int executeMeetsRank(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            ResourceLocation entityId = ResourceLocationArgument.m_107011_(context, "entityType");
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                context.getSource().m_81352_(Component.m_237113_("Unknown entity type: " + entityId));
                return 0;
            }
            // Read after the id check, so an unknown id is reported before an invalid threshold.
            String threshold = StringArgumentType.getString(context, "threshold");
            // The explicit empty test rejects "" even if isValidRank accepts it, which keeps the
            // threshold to the letters named in the error text.
            if (!RankUtils.isValidRank(threshold) || "".equals(threshold)) {
                context.getSource().m_81352_(Component.m_237113_("Invalid threshold: " + threshold + ". Use one of E, D, C, B, A, S, X."));
                return 0;
            }
            ServerLevel level = context.getSource().m_81372_();
            PlayerProgressionData data = GlobalPlayerProgressionData.get(level.m_7654_()).data();
            String rank = data.getRank(player.m_20148_(), entityType);
            // The comparison is left to RankUtils.meetsRankThreshold, which receives the player's
            // stored rank, possibly empty, and the threshold; this method only turns its boolean
            // into 1 or 0.
            boolean ok = RankUtils.meetsRankThreshold(rank, threshold);
            return ok ? 1 : 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Error executing command: " + e.getMessage()));
            return 0;
        }
    }
}
