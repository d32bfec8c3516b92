// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: the vanilla creative tabs (keys and tab list).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients"); // INGREDIENTS
    /**
     * Vanilla's tab list is far longer; this one holds only these three.
     */
    private static final List<CreativeModeTab> TABS = List.of(new CreativeModeTab(COMBAT), new CreativeModeTab(FOOD_AND_DRINKS), new CreativeModeTab(f_256968_));

    private static ResourceKey<CreativeModeTab> key(String path) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", path));
    }

    /** allTabs, in display order. */
    public static List<CreativeModeTab> m_257388_() { return TABS; }
}
