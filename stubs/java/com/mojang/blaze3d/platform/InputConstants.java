// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: GLFW key codes and key actions.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;
    public static final int KEY_B = 66, KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258,
            KEY_BACKSPACE = 259, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265,
            KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_HOME = 268, KEY_END = 269;

    /** Key code for a name as the host reads it: a letter or digit, or ESCAPE, ENTER, TAB, BACKSPACE, DELETE, LEFT, RIGHT, UP, DOWN, SPACE, HOME, END, PAGE_UP, PAGE_DOWN, F1..F12; -1 if unknown. */
    public static int keyCode(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT);
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return n.charAt(0);
        if (n.matches("F([1-9]|1[0-2])")) return 289 + Integer.parseInt(n.substring(1));
        return switch (n) {
            case "ESCAPE", "ESC" -> KEY_ESCAPE;
            case "ENTER", "RETURN" -> KEY_RETURN;
            case "TAB" -> KEY_TAB;
            case "BACKSPACE" -> KEY_BACKSPACE;
            case "DELETE" -> KEY_DELETE;
            case "RIGHT" -> KEY_RIGHT;
            case "LEFT" -> KEY_LEFT;
            case "DOWN" -> KEY_DOWN;
            case "UP" -> KEY_UP;
            case "SPACE" -> KEY_SPACE;
            case "PAGE_UP", "PAGEUP" -> KEY_PAGEUP;
            case "PAGE_DOWN", "PAGEDOWN" -> KEY_PAGEDOWN;
            case "HOME" -> KEY_HOME;
            case "END" -> KEY_END;
            default -> -1;
        };
    }
}
