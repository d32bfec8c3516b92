// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding with its key code and category.
package net.minecraft.client;

public class KeyMapping {
    private final String name, category;
    private final int key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name; this.key = keyCode; this.category = category;
    }

    public String m_90860_() { return name; }     // getName
    public String m_90858_() { return category; } // getCategory
    public int key() { return key; }

    /** matches(keyCode, scanCode) */
    public boolean m_90832_(int keyCode, int scanCode) { return keyCode != -1 && keyCode == key; }
}
