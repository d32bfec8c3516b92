// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.NumberProvider: a number drawn for a loot roll (constant or uniform).
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    float getFloat(LootContext context);

    default int getInt(LootContext context) { return Math.round(getFloat(context)); }

    /** A number (constant), {"type":"constant","value"}, {"type":"uniform","min","max"} or the short {"min","max"}. */
    static NumberProvider fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return new ConstantValue(json.getAsFloat());
        JsonObject o = json.getAsJsonObject();
        // An untyped object lacking min and max is read as constant here; Minecraft reads every
        // untyped object as uniform.
        String type = o.has("type") ? o.get("type").getAsString() : (o.has("min") || o.has("max") ? "uniform" : "constant");
        switch (type.startsWith("minecraft:") ? type.substring(10) : type) {
            case "constant": return new ConstantValue(o.get("value").getAsFloat());
            case "uniform": return new UniformGenerator(fromJson(o.get("min")), fromJson(o.get("max")));
            default: throw new JsonParseException("Unknown number provider type " + type);
        }
    }
}
