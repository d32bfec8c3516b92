// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field (typing appends, Backspace/Delete remove, responder told of changes).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    /**
     * Fixed at 32, Minecraft's default, with no setter to change it.
     */
    private final int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public String m_94155_() { return value; }

    /** setValue */
    public void m_94144_(String text) { set(text.length() > maxLength ? text.substring(0, maxLength) : text); }

    private void set(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    /** A click inside takes the focus (the screen gives it). */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        return f_93624_ && f_93623_ && button == 0 && m_5953_(mx, my);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        if (keyCode != 259 && keyCode != 261) return false; // only Backspace and Delete are handled here
        // Both keys drop the last character; Minecraft's EditBox deletes at its cursor.
        if (!value.isEmpty()) set(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !f_93623_ || c < ' ' || c == 127 || c == '\u00a7') return false;
        // Appends at the end; Minecraft's EditBox inserts at its cursor.
        if (value.length() < maxLength) set(value + c);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x, y, x + w, y + h, 0xFF000000);
        String shown = value;
        int room = Math.max(0, (w - 8) / Font.CHAR_WIDTH);
        if (shown.length() > room) shown = shown.substring(shown.length() - room);
        g.m_280056_(font, shown + (m_93696_() ? "_" : ""), x + 4, y + (h - 8) / 2, f_93623_ ? 0xE0E0E0 : 0x707070, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { output.m_169146_(NarratedElementType.TITLE, m_6035_()); }
}
