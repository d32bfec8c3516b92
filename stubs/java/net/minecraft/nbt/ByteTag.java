// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: a byte (booleans are stored as 0/1).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return data + "b"; }
}
