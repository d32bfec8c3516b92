// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: a 160x32 notification that renders itself and says whether to stay.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    /** render; time = ms since the toast became visible. */
    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time);

    default int m_7828_() { return 160; } // width
    default int m_94899_() { return 32; } // height
}
