// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: mod-bus event where mods add their key mappings to the options.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public RegisterKeyMappingsEvent() { }

    public void register(KeyMapping mapping) {
        Minecraft.m_91087_().f_91066_.keyMappings.add(mapping);
        com.mojang.logging.LogUtils.getLogger().info("Registered key mapping {}", mapping.m_90860_());
    }
}
