// Stand-in for Forge's net.minecraftforge.fml.ModLoader: boots the mod as Forge does (scan, construct, subscribers, registries, configs, setup events).
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    /** Package whose compiled classes are scanned for @Mod and @Mod.EventBusSubscriber. */
    private static final String SCAN_PACKAGE = "com.jalnevex";
    private static final List<ModContainer> LOADED = new ArrayList<>();

    /**
     * Finds and constructs the mods, registers their subscribers, then: RegisterEvent per registry,
     * CLIENT/COMMON config load from runDir/config, FMLCommonSetupEvent, FMLClientSetupEvent,
     * RegisterKeyMappingsEvent, BuildCreativeModeTabContentsEvent per creative tab; then locks the network registry.
     */
    public static void load() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Map<String, String[]> infos = readModsToml(cl);
        List<Class<?>> classes = scan(cl);
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null) continue;
            // A @Mod id absent from mods.toml still loads here, named by its id with version
            // 0.0NONE; Forge fails loading when mods.toml does not declare the annotated id.
            String[] info = infos.getOrDefault(mod.value(), new String[]{mod.value(), "0.0NONE"});
            ModContainer container = new ModContainer(mod.value(), info[0], info[1]);
            ModList.get().add(container);
            LOADED.add(container);
            ModLoadingContext.get().setActiveContainer(container);
            construct(c);
            for (Class<?> s : classes) {
                Mod.EventBusSubscriber sub = s.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
                String modid = sub.modid().isEmpty() ? mod.value() : sub.modid();
                if (!modid.equals(mod.value())) continue;
                LOGGER.debug("Registering {} on the {} bus", s.getName(), sub.bus());
                sub.bus().bus().register(s);
            }
        }
        if (LOADED.isEmpty()) LOGGER.warn("No @Mod class found under {}", SCAN_PACKAGE);
        // Only these seven registries get a RegisterEvent here; Forge posts one for every
        // registry, including sound events, block entity types and menu types.
        for (IForgeRegistry<?> r : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.ENTITY_TYPES, ForgeRegistries.MOB_EFFECTS,
                ForgeRegistries.ATTRIBUTES, ForgeRegistries.ENCHANTMENTS, ForgeRegistries.BIOMES))
            postToMods(new RegisterEvent(r));
        Path configDir = MinecraftServer.runDir().resolve("config");
        for (ModContainer c : LOADED)
            for (ModConfig config : c.getConfigs())
                if (config.getType() != ModConfig.Type.SERVER) withActive(c, () -> config.load(configDir));
        // Each event is posted to one mod after another on this thread; Forge dispatches the setup
        // events to mods in parallel.
        postToMods(new FMLCommonSetupEvent());
        postToMods(new FMLClientSetupEvent());
        postToMods(new RegisterKeyMappingsEvent());
        for (CreativeModeTab tab : CreativeModeTabs.m_257388_()) postToMods(new BuildCreativeModeTabContentsEvent(tab.getKey()));
        NetworkRegistry.lock();
    }

    /** Loads every mod's SERVER configs from dir (the world's serverconfig folder) and posts ModConfigEvent.Loading. */
    public static void loadServerConfigs(Path serverconfigDir) {
        for (ModContainer c : LOADED)
            for (ModConfig config : c.getConfigs())
                if (config.getType() == ModConfig.Type.SERVER) withActive(c, () -> config.load(serverconfigDir));
    }

    public static List<ModContainer> getLoadedMods() { return Collections.unmodifiableList(LOADED); }

    private static void postToMods(Event event) {
        for (ModContainer c : LOADED) withActive(c, () -> c.getEventBus().post(event));
    }

    private static void withActive(ModContainer c, Runnable r) {
        ModLoadingContext.get().setActiveContainer(c);
        r.run();
    }

    private static void construct(Class<?> modClass) {
        try {
            try {
                modClass.getDeclaredConstructor(FMLJavaModLoadingContext.class).newInstance(FMLJavaModLoadingContext.get());
            } catch (NoSuchMethodException e) {
                var ctor = modClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                ctor.newInstance();
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The first failing mod aborts loading here; Forge collects construction errors from
            // all mods and then reports them together.
            throw new IllegalStateException("Constructing mod " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modClass.getName(), e);
        }
    }

    /** modId -> {displayName, version} from every META-INF/mods.toml on the classpath. */
    private static Map<String, String[]> readModsToml(ClassLoader cl) {
        Map<String, String[]> out = new HashMap<>();
        try {
            for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Config toml = TomlFormat.instance().createParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    List<UnmodifiableConfig> mods = toml.getOrElse("mods", List.of());
                    for (UnmodifiableConfig m : mods) {
                        String id = m.get("modId");
                        String version = m.getOrElse("version", "0.0NONE");
                        // Any placeholder version becomes 0.0NONE here; Forge fills
                        // ${file.jarVersion} from the jar manifest's Implementation-Version.
                        if (version.contains("${")) version = "0.0NONE";
                        out.put(id, new String[]{m.getOrElse("displayName", id), version});
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read META-INF/mods.toml: {}", e.toString());
        }
        return out;
    }

    /** Every class under SCAN_PACKAGE found in the classpath directories and jars (not initialized). */
    private static List<Class<?>> scan(ClassLoader cl) {
        String prefix = SCAN_PACKAGE.replace('.', '/') + "/";
        // Names sit in a TreeSet, so mods load in class-name order; Forge sorts mods by their
        // declared dependencies.
        Set<String> names = new TreeSet<>();
        Set<Path> roots = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(cl.getResources(prefix))) {
                if (url.getProtocol().equals("file")) {
                    Path dir = Paths.get(url.toURI());
                    for (int i = 0; i < prefix.split("/").length; i++) dir = dir.getParent();
                    roots.add(dir);
                } else if (url.getProtocol().equals("jar")) {
                    roots.add(Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.warn("Class scan: {}", e.toString());
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath());
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    Path pkg = root.resolve(prefix);
                    if (!Files.isDirectory(pkg)) continue;
                    try (Stream<Path> files = Files.walk(pkg)) {
                        files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .filter(n -> n.endsWith(".class")).forEach(names::add);
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix) && n.endsWith(".class")).forEach(names::add);
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Class scan of {}: {}", root, e.toString());
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            String cn = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try {
                classes.add(Class.forName(cn, false, cl));
            } catch (Throwable t) {
                LOGGER.warn("Class scan: cannot load {}: {}", cn, t.toString());
            }
        }
        return classes;
    }
}
