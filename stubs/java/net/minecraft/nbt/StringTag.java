// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a string.
package net.minecraft.nbt;

/**
 * Wraps a non-null string; here valueOf makes a new tag each time, while Minecraft returns one
 * shared tag for the empty string.
 */
public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }

    /** valueOf */
    public static StringTag m_129297_(String data) { return new StringTag(data); }

    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public String m_7916_() { return data; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return CompoundTag.quote(data); }
}
