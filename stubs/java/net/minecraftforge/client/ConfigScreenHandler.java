// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler: the config-screen extension point a mod registers for the Mods list's Config button.
package net.minecraftforge.client;

import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** screenFunction: (minecraft, screen the button was pressed on) -> config screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) { }
}
