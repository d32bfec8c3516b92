// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a titled screen holding widgets; renders them and hands mouse/key input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_; // title
    public int f_96543_, f_96544_;      // width, height
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(Minecraft, width, height): sets the screen up and builds its widgets. */
    public final void m_6575_(Minecraft mc, int width, int height) {
        this.f_96541_ = mc;
        this.f_96547_ = mc.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() { }

    /** The screen's widgets, in the order added. */
    public List<AbstractWidget> m_6702_() { return children; }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169413_() { children.clear(); focused = null; }

    /** render: the widgets, then the tooltip of the widget under the mouse. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(children)) w.m_88315_(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : children)
            if (w.m_278622_() != null && w.f_93624_ && w.m_274382_())
                g.m_280557_(f_96547_, w.m_278622_().message(), mouseX, mouseY);
    }

    /** renderBackground: darkens the whole screen. */
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    public void m_7861_() { }                 // removed
    public boolean m_7043_() { return true; }  // isPauseScreen
    public boolean m_6913_() { return true; }  // shouldCloseOnEsc

    public void m_7379_() { f_96541_.m_91152_(null); } // onClose

    public AbstractWidget m_7222_() { return focused; }

    public void m_7522_(AbstractWidget widget) {
        if (focused != null) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    private Optional<AbstractWidget> childAt(double x, double y) {
        for (AbstractWidget w : children) if (w.m_5953_(x, y)) return Optional.of(w);
        return Optional.empty();
    }

    /** keyPressed: Escape closes; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) { m_7379_(); return true; }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused widget. */
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** mouseClicked: the first widget that takes the click gets the focus; a click on nothing drops the focus. */
    public boolean m_6375_(double x, double y, int button) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.m_6375_(x, y, button)) {
                m_7522_(w);
                if (button == 0) dragging = true;
                return true;
            }
        }
        m_7522_(null);
        return false;
    }

    public boolean m_6348_(double x, double y, int button) {
        dragging = false;
        return childAt(x, y).filter(w -> w.m_6348_(x, y, button)).isPresent();
    }

    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(x, y, button, dx, dy);
    }

    public boolean m_6050_(double x, double y, double delta) {
        return childAt(x, y).filter(w -> w.m_6050_(x, y, delta)).isPresent();
    }
}
