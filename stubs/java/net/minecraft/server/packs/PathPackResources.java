// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: one pack, a folder (or jar root) whose data/<ns>/<path> files are resources.
package net.minecraft.server.packs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public class PathPackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) { this.id = id; this.root = root; }

    public String packId() { return id; }

    public Resource getResource(ResourceLocation loc) {
        // Only data/ is searched, where Minecraft takes a pack type choosing data or assets and
        // returns an input-stream supplier rather than a Resource.
        Path p = root.resolve("data").resolve(loc.m_135827_()).resolve(loc.m_135815_());
        return Files.isRegularFile(p) ? new Resource(id, () -> Files.newInputStream(p)) : null;
    }

    /** Every file under data/<ns>/<folder>/, as ns:<folder>/<rest>. */
    public void listResources(String folder, BiConsumer<ResourceLocation, Resource> out) {
        // Every namespace is listed in one call, where Minecraft's listResources takes a single
        // namespace.
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path nsDir : namespaces.sorted().toList()) {
                Path base = nsDir.resolve(folder);
                if (!Files.isDirectory(base)) continue;
                String ns = nsDir.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                        String rel = nsDir.relativize(f).toString().replace('\\', '/');
                        // Files whose names are not valid ids are skipped silently here, where
                        // Minecraft logs each invalid path before ignoring it.
                        ResourceLocation loc = ResourceLocation.m_135820_(ns + ":" + rel);
                        if (loc != null) out.accept(loc, new Resource(id, () -> Files.newInputStream(f)));
                    }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The classpath roots holding a data/ folder (stand-in resources, the mod's resources, jars). */
    public static List<PathPackResources> classpathPacks() {
        Map<String, PathPackResources> packs = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = PathPackResources.class.getClassLoader();
        for (String name : new String[]{"data", "data/"}) {
            try {
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    Path dataDir = toPath(urls.nextElement());
                    if (dataDir == null || !Files.isDirectory(dataDir)) continue;
                    Path root = dataDir.getParent() != null ? dataDir.getParent() : dataDir.getRoot();
                    packs.putIfAbsent(root.toUri().toString(), new PathPackResources("classpath:" + root, root));
                }
            } catch (IOException ignored) {
                // no such resources
            }
        }
        return new ArrayList<>(packs.values());
    }

    /** The world's datapacks: every folder in datapacksDir, by name. */
    public static List<PathPackResources> worldPacks(Path datapacksDir) {
        List<PathPackResources> out = new ArrayList<>();
        if (!Files.isDirectory(datapacksDir)) return out;
        try (Stream<Path> dirs = Files.list(datapacksDir)) {
            for (Path d : dirs.filter(Files::isDirectory).sorted().toList()) out.add(new PathPackResources("file/" + d.getFileName(), d));
        } catch (IOException ignored) {
            // unreadable folder: no packs
        }
        return out;
    }

    private static Path toPath(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try { FileSystems.getFileSystem(uri); } catch (FileSystemNotFoundException e) { FileSystems.newFileSystem(uri, Map.of()); }
            }
            return Paths.get(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
