// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text (literal or translated through Language), with JSON form.
package net.minecraft.network.chat;

import com.google.gson.*;
import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    /** translatable with arguments (Components or plain values) for %s / %n$s */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** The resolved plain text, siblings included. */
    @Override String getString();

    /** copy: a mutable deep copy */
    MutableComponent m_6881_();

    /** JSON text form: {"text":..} or {"translate":..,"with":[..]}, siblings under "extra". */
    class Serializer {
        /** toJson */
        public static String m_130703_(Component c) { return toTree(c).toString(); }

        /** fromJson: null for null/empty JSON; JsonParseException when not a text component */
        public static MutableComponent m_130701_(String json) {
            JsonElement e = JsonParser.parseString(json);
            return e == null || e.isJsonNull() ? null : fromTree(e);
        }

        private static JsonElement toTree(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            // Only literal and translatable contents are written, with no style fields, unlike
            // Minecraft, which also writes color, formatting, events and other content types.
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args) {
                        if (a instanceof Component ac) with.add(toTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            }
            if (!m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : m.siblings) extra.add(toTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement x : e.getAsJsonArray()) {
                    if (first == null) first = fromTree(x);
                    else first.m_7220_(fromTree(x));
                }
                if (first == null) throw new JsonParseException("Unexpected empty array of components");
                return first;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            // Objects holding only keybind, score, selector or nbt content throw here, and any
            // style keys are ignored, unlike Minecraft, which reads all of these.
            if (o.has("text")) m = m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        args[i] = a.isJsonPrimitive() ? (a.getAsJsonPrimitive().isNumber() ? a.getAsNumber() : a.getAsString()) : fromTree(a);
                    }
                }
                m = m_237110_(o.get("translate").getAsString(), args);
            } else throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement x : extra) m.m_7220_(fromTree(x));
            }
            return m;
        }
    }
}
