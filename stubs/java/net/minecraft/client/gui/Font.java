// Stand-in for Minecraft's net.minecraft.client.gui.Font: a fixed-width font, 6 px a character, line height 9.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    /** width(String); formatting codes (section sign + char) take no room. */
    public int m_92895_(String text) {
        return text == null ? 0 : plain(text).length() * CHAR_WIDTH;
    }

    /** width(FormattedText). */
    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** The text without its section-sign formatting codes. */
    public static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    /** Word wrap to lines no wider than width pixels (a too-long word is cut). */
    public List<String> wrap(String text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : plain(text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, max));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(line.toString()); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
