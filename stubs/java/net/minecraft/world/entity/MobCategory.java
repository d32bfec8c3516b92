// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: spawn categories of entity types, with their lowercase names.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    AMBIENT("ambient"),
    AXOLOTLS("axolotls"),
    UNDERGROUND_WATER_CREATURE("underground_water_creature"),
    WATER_CREATURE("water_creature"),
    WATER_AMBIENT("water_ambient"),
    MISC("misc");

    private final String name;

    MobCategory(String name) {
        this.name = name;
    }

    /** getName */
    public String m_21607_() { return name; }

    /** Forge's byName: the category of that lowercase name, or null. */
    public static MobCategory byName(String name) {
        for (MobCategory c : values()) {
            if (c.name.equals(name)) return c;
        }
        return null;
    }
}
