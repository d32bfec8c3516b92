// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a float.
package net.minecraft.nbt;

/**
 * Holds one float; the public constructor here takes the place of Minecraft's FloatTag.valueOf.
 */
public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) { this.data = data; }

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public Number m_8103_() { return data; }
    @Override public String toString() { return data + "f"; }
}
