package com.jalnevex.araxers_bestiary.client.gui.internal;

import net.minecraft.resources.ResourceLocation;

/**
 * Thread-local slot that lets a draw call ask for a specific texture
 * instead of the render type's own default. Callers push a texture
 * before drawing and pop it afterwards.
 *
 * <p>A push with {@code null} leaves the current override unchanged.
 * Pop always clears the slot; it does not restore an earlier override.
 */
public final class TextureOverrideHook {

    private static final ThreadLocal<ResourceLocation> OVERRIDE = new ThreadLocal<>();

    private TextureOverrideHook() {}

    public static void push(ResourceLocation tex) {
        if (tex != null) {
            OVERRIDE.set(tex);
        }
    }

    public static void pop() {
        // Removing the entry drops this thread's value outright, and a nested push/pop pair also
        // clears the outer caller's override.
        OVERRIDE.remove();
    }

    public static ResourceLocation currentOverride() {
        // Returns null when this thread has no override set.
        return OVERRIDE.get();
    }
}
