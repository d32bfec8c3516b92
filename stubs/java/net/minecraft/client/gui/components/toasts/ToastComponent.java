// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: renders each added toast once (top right of a fresh frame) and prints its text as "[toast] ...".
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    /** The text of every toast shown so far, in order. */
    public final List<String> shown = new ArrayList<>();

    /** addToast */
    public void m_94922_(Toast toast) {
        GuiGraphics g = new GuiGraphics();
        g.m_280168_().m_252880_(GuiGraphics.WIDTH - toast.m_7828_(), 0, 0);
        toast.m_7172_(g, this, 0L);
        String text = String.join(" | ", g.lines());
        shown.add(text);
        System.out.println("[toast] " + text);
    }
}
