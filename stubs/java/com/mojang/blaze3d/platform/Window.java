// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a 1280 x 720 framebuffer at GUI scale 2 (640 x 360 scaled pixels).
package com.mojang.blaze3d.platform;

public class Window {
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360, GUI_SCALE = 2;

    public int m_85441_() { return GUI_WIDTH * GUI_SCALE; }
    public int m_85442_() { return GUI_HEIGHT * GUI_SCALE; }
    public int m_85445_() { return GUI_WIDTH; }
    public int m_85446_() { return GUI_HEIGHT; }
}
