// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a box on a screen with message, visible/active flags, focus, tooltip and mouse handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget {
    private int x, y;
    protected int f_93618_, f_93619_; // width, height
    private Component message;
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    protected boolean f_93622_; // isHovered
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.f_93618_ = width; this.f_93619_ = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public void m_93666_(Component message) { this.message = message; }
    public Component m_6035_() { return message; }
    public boolean m_274382_() { return f_93622_; } // isHovered (as of the last render)
    public boolean m_93696_() { return focused; }
    public void m_93692_(boolean focused) { this.focused = focused; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip m_278622_() { return tooltip; }

    /** render: draws the widget when visible. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= m_252754_() && mouseY >= m_252907_() && mouseX < m_252754_() + m_5711_() && mouseY < m_252907_() + m_93694_();
        // Unlike Minecraft's render, which also updates the widget's own tooltip after drawing,
        // this stub leaves tooltips to the screen.
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    /** isMouseOver */
    public boolean m_5953_(double mx, double my) {
        return f_93623_ && f_93624_ && mx >= m_252754_() && my >= m_252907_() && mx < m_252754_() + m_5711_() && my < m_252907_() + m_93694_();
    }

    /** mouseClicked: a left click inside an active, visible widget plays the click sound and calls onClick. */
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mx, my)) return false;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        m_5716_(mx, my);
        return true;
    }

    public boolean m_6348_(double mx, double my, int button) {
        if (button != 0) return false;
        m_7691_(mx, my);
        return true;
    }

    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        m_7212_(mx, my, dx, dy);
        return true;
    }

    public boolean m_6050_(double mx, double my, double delta) { return false; }
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean m_5534_(char c, int modifiers) { return false; }

    public void m_5716_(double mx, double my) { }              // onClick
    public void m_7691_(double mx, double my) { }              // onRelease
    protected void m_7212_(double mx, double my, double dx, double dy) { } // onDrag
}
