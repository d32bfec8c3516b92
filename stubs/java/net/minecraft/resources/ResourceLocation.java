// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a validated "namespace:path" id.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Invalid ids throw IllegalArgumentException here, which m_135820_ catches, where
        // Minecraft throws and catches ResourceLocationException.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace/path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    /** "ns:path", or "path" meaning "minecraft:path". */
    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    private static String[] split(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new String[]{"minecraft", id} : new String[]{i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)};
    }

    /** tryParse: null when the id is not valid. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null) return null;
        try {
            return new ResourceLocation(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) if (!isAllowedInNamespace(s.charAt(i))) return false;
        return true;
    }

    public static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) if (!isAllowedInNamespace(s.charAt(i)) && s.charAt(i) != '/') return false;
        return true;
    }

    private static boolean isAllowedInNamespace(char c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /** True for characters that may appear in a written id (used by the command argument reader). */
    public static boolean isAllowedInResourceLocation(char c) {
        return isAllowedInNamespace(c) || c == '/' || c == ':';
    }

    /** getNamespace */
    public String m_135827_() { return namespace; }

    /** getPath */
    public String m_135815_() { return path; }

    /** toLanguageKey: "ns.path" with '/' turned into '.'. */
    public String m_214298_() { return namespace + "." + path.replace('/', '.'); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
