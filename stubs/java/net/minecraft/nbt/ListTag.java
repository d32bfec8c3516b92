// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags of one type.
package net.minecraft.nbt;

public class ListTag extends java.util.ArrayList<Tag> implements Tag {
    @Override public byte m_7060_() { return TAG_LIST; }

    /** getElementType: the type of the elements, 0 when empty */
    public int m_7264_() { return isEmpty() ? 0 : get(0).m_7060_(); }

    @Override public boolean add(Tag tag) {
        if (!isEmpty() && tag.m_7060_() != m_7264_())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + m_7264_());
        return super.add(tag);
    }

    /** getCompound(i): an empty compound when out of range or not a compound */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString(i): "" when out of range; other tags give their text */
    public String m_128778_(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    /** getInt(i): 0 unless an int */
    public int m_128763_(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntTag n ? n.m_8103_().intValue() : 0;
    }

    @Override public String m_7916_() { return toString(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) sb.append(i > 0 ? "," : "").append(get(i));
        return sb.append(']').toString();
    }
}
