// Stand-in for Minecraft's net.minecraft.util.Mth: math helpers.
package net.minecraft.util;

public class Mth {
    /** floor(float) */
    public static int m_14143_(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
