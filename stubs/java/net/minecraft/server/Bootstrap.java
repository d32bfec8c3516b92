// Stand-in for Minecraft's net.minecraft.server.Bootstrap: initializes the vanilla content classes once so their static fields register into ForgeRegistries.
package net.minecraft.server;

public class Bootstrap {
    private static boolean done;

    /** Order matters: biomes look up entity types, loot tables items. Missing optional classes are skipped. */
    private static final String[] CLASSES = {
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.ai.attributes.DefaultAttributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.biome.Biomes",
    };

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (String name : CLASSES) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of this stand-in
            }
        }
    }
}
