// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a literal or translatable text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    final String text;      // literal text, or null when translatable
    final String key;       // translation key, or null when literal
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** append(String): appends a literal */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    /** append(Component) */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    /**
     * Arguments and siblings are deep-copied here, while Minecraft's copy shares the contents and
     * sibling components and copies only the sibling list.
     */
    @Override public MutableComponent m_6881_() {
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++) a[i] = args[i] instanceof Component c ? c.m_6881_() : args[i];
        MutableComponent copy = new MutableComponent(text, key, a);
        for (Component s : siblings) copy.siblings.add(s.m_6881_());
        return copy;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : translate());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** Fills %s / %n$s / %% of the translated pattern; a bad pattern or argument shows the pattern as is. */
    private String translate() {
        String pattern = Language.m_128107_().m_6834_(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') { out.append(c); continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (j == i + 1 && j < pattern.length() && pattern.charAt(j) == 's') {
                index = next++;
                i = j;
            } else if (j == i + 1 && j < pattern.length() && pattern.charAt(j) == '%') {
                out.append('%');
                i = j;
                continue;
            } else {
                return pattern;
            }
            if (index < 0 || index >= args.length) return pattern;
            Object a = args[index];
            out.append(a instanceof Component ac ? ac.getString() : String.valueOf(a));
        }
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
                && Arrays.equals(m.args, args) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(text, key, Arrays.hashCode(args), siblings); }

    /**
     * Gives the resolved plain text, unlike Minecraft, whose toString is a debug form such as
     * literal{text} with siblings and style.
     */
    @Override public String toString() { return getString(); }
}
