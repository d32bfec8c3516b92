// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab, known by its registry key.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final ResourceKey<CreativeModeTab> key;

    public CreativeModeTab(ResourceKey<CreativeModeTab> key) {
        this.key = key;
    }

    /** Stand-in accessor (vanilla looks the key up in the creative tab registry): the tab's key. */
    public ResourceKey<CreativeModeTab> getKey() { return key; }
}
