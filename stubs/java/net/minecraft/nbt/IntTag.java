// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an int.
package net.minecraft.nbt;

/**
 * valueOf never caches, unlike Minecraft's small-value cache.
 */
public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /** valueOf */
    public static IntTag m_128679_(int data) { return new IntTag(data); }

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return Integer.toString(data); }
}
