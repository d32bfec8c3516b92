// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the integrated server with overworld, nether and end, players, data packs, loot data and saving.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.tags.ITagManager;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final LootDataManager lootData = new LootDataManager();
    private final Map<String, Integer> ops = new HashMap<>();
    private ResourceManager resourceManager = new MultiPackResourceManager(List.of());
    private Commands commands;
    private int tickCount;
    private boolean running;

    /** The run folder: the system property bestiary.runDir, or "run". */
    public static Path runDir() { return Paths.get(System.getProperty("bestiary.runDir", "run")); }

    public MinecraftServer(Path runDir) { this.runDir = runDir; }

    public MinecraftServer() { this(runDir()); }

    public Path worldDir() { return runDir.resolve("world"); }

    /**
     * Starts the server: server configs, the three levels, data packs and reload listeners (loot data plus
     * those added through AddReloadListenerEvent), commands, then ServerStartingEvent and ServerStartedEvent.
     */
    public void start() {
        Bootstrap.bootStrap();
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        ModLoader.loadServerConfigs(worldDir().resolve("serverconfig"));
        Path world = worldDir();
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, world.resolve("data").toFile()));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, world.resolve("DIM-1").resolve("data").toFile()));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, world.resolve("DIM1").resolve("data").toFile()));
        reloadResources();
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Server started in {}", world.toAbsolutePath());
    }

    /** Reads the packs again (classpath data/ then runDir/world/datapacks/*), runs every reload listener once, then binds the tags (TagsUpdatedEvent). */
    public void reloadResources() {
        List<PathPackResources> packs = new ArrayList<>(PathPackResources.classpathPacks());
        packs.addAll(PathPackResources.worldPacks(worldDir().resolve("datapacks")));
        resourceManager = new MultiPackResourceManager(packs);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(lootData);
        listeners.addAll(event.getListeners());
        ProfilerFiller profiler = new ProfilerFiller() { };
        for (PreparableReloadListener listener : listeners) {
            try {
                listener.reload(resourceManager, profiler);
            } catch (Exception e) {
                LOGGER.error("Reload listener {} failed", listener.getName(), e);
            }
        }
        ITagManager.bind();
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }

    /** One server tick: ServerTickEvent START, every level (time, entities, players), ServerTickEvent END. */
    public void tick() {
        tickCount++;
        net.minecraftforge.network.NetworkRegistry.deliverToServer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Logs a player in (it joins its level; PlayerLoggedInEvent). */
    public void addPlayer(ServerPlayer player) { playerList.m_11261_(player); }

    /** Logs a player out (PlayerLoggedOutEvent). */
    public void removePlayer(ServerPlayer player) { playerList.m_11286_(player); }

    /** Stops the server: ServerStoppingEvent, players log out, everything is saved. */
    public void stop() {
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) playerList.m_11286_(p);
        saveAll();
        running = false;
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Server stopped");
    }

    /** saveAll: writes the dirty saved data of every level. */
    public boolean saveAll() {
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getLevel(dimension), null when unknown */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getLootData */
    public LootDataManager m_278653_() { return lootData; }

    /** getResourceManager */
    public ResourceManager m_177941_() { return resourceManager; }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    public boolean m_129918_() { return running; }

    /** Gives a player name an operator permission level. */
    public void op(String name, int level) { ops.put(name.toLowerCase(java.util.Locale.ROOT), level); }

    /** getProfilePermissions: the operator level of a player (0 when not an operator). */
    public int m_129944_(GameProfile profile) { return ops.getOrDefault(profile.getName().toLowerCase(java.util.Locale.ROOT), 0); }

    /** execute: single thread, so the task runs right away. */
    public void execute(Runnable task) { task.run(); }
}
