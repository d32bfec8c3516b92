// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: an 854 x 480 framebuffer at GUI scale 2 (427 x 240 scaled pixels).
package com.mojang.blaze3d.platform;

public class Window {
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240, GUI_SCALE = 2;

    public int m_85441_() { return GUI_WIDTH * GUI_SCALE; }
    public int m_85442_() { return GUI_HEIGHT * GUI_SCALE; }
    public int m_85445_() { return GUI_WIDTH; }
    public int m_85446_() { return GUI_HEIGHT; }
}
