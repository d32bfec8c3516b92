// Stand-in for Minecraft's net.minecraft.nbt.Tag: a value in an NBT tree; the id is the binary type byte.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;
    int TAG_ANY_NUMERIC = 99;

    /** getId */
    byte m_7060_();

    /** getAsString */
    String m_7916_();
}
