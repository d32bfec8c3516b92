// Stand-in for Minecraft's net.minecraft.client.Options: GUI scale (2, matching the 1280x720 window) and the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public OptionInstance<Integer> m_231928_() { return guiScale; }
}
