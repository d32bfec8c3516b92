// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: keeps the shader colour (tint used by GuiGraphics); the rest are no-ops.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }
    public static void enableBlend() { }
    public static void setShaderTexture(int slot, net.minecraft.resources.ResourceLocation texture) { }
    public static void runAsFancy(Runnable r) { r.run(); }
}
