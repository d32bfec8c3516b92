// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: shared button texts.
package net.minecraft.network.chat;

public class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130655_ = Component.m_237115_("gui.done");
    /** GUI_CANCEL */
    public static final Component f_130656_ = Component.m_237115_("gui.cancel");
}
