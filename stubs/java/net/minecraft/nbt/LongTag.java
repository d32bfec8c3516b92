// Stand-in for Minecraft's net.minecraft.nbt.LongTag: a long.
package net.minecraft.nbt;

/**
 * Holds one long; the public constructor here takes the place of Minecraft's LongTag.valueOf.
 */
public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return data + "L"; }
}
