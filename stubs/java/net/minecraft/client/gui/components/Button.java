// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a clickable labelled box that calls its OnPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A button whose click runs its press handler, sized 150x20 unless Builder says otherwise; unlike
 * Minecraft's textured button, this stub draws two flat filled boxes and narrates only the title,
 * with no usage hint.
 */
public class Button extends AbstractWidget {
    public interface OnPress { void m_93750_(Button button); }

    protected final OnPress f_93717_;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.f_93717_ = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** onPress */
    public void m_5691_() { f_93717_.m_93750_(this); }

    @Override
    public void m_5716_(double mx, double my) { m_5691_(); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();
        g.m_280509_(x, y, x + w, y + h, f_93622_ && f_93623_ ? 0xFFFFFFFF : 0xFF000000);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        var font = Minecraft.m_91087_().f_91062_;
        g.m_280653_(font, m_6035_(), x + w / 2, y + (h - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { output.m_169146_(NarratedElementType.TITLE, m_6035_()); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder m_253046_(int w, int h) { this.w = w; this.h = h; return this; }
        public Builder m_252987_(int x, int y, int w, int h) { return m_252794_(x, y).m_253046_(w, h); }

        public Button m_253136_() {
            return new Button(x, y, w, h, message, onPress);
        }
    }
}
