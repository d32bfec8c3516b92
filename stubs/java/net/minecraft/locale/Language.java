// Stand-in for Minecraft's net.minecraft.locale.Language: English strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** getInstance: loaded on first use */
    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    /** getOrDefault(key): the English text, or the key itself when unknown */
    public String m_6834_(String key) { return table.getOrDefault(key, key); }

    /** has(key) */
    public boolean m_6722_(String key) { return table.containsKey(key); }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        Set<String> done = new HashSet<>();
        List<String> roots = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Language.class.getClassLoader();
            for (URL url : Collections.list(cl.getResources("assets"))) {
                if (url.getProtocol().equals("file")) roots.add(Paths.get(url.toURI()).getParent().toString());
                else if (url.getProtocol().equals("jar")) roots.add(((JarURLConnection) url.openConnection()).getJarFileURL().getPath());
            }
        } catch (Exception ignored) {
        }
        roots.addAll(Arrays.asList(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        for (String root : roots) {
            if (root.isEmpty() || !done.add(new File(root).getAbsolutePath())) continue;
            try {
                File f = new File(root);
                if (f.isDirectory()) {
                    Path assets = f.toPath().resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) try (InputStream in = Files.newInputStream(lang)) { read(in, table); }
                        }
                    }
                } else if (f.isFile() && root.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                                try (InputStream in = jar.getInputStream(e)) { read(in, table); }
                        }
                    }
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not read language files under {}: {}", root, e.toString());
            }
        }
        return table;
    }

    private static void read(InputStream in, Map<String, String> table) {
        Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
        // Texts are stored exactly as written: Minecraft's loader rewrites %d and %f style
        // placeholders to %s, which this stub does not, and here a key found in a later file
        // replaces the text from an earlier one.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
            table.put(e.getKey(), e.getValue().getAsString());
    }
}
