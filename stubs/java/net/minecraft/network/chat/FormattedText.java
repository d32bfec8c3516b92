// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that fonts can measure and draw.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
