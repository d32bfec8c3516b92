// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of 2D affine transforms (z ignored, rotations no-op).
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    /** The current transform (GUI coordinates to image pixels). */
    public AffineTransform last() { return stack.peek(); }

    public void m_85836_() { stack.push(new AffineTransform(stack.peek())); }
    public void m_85849_() { if (stack.size() > 1) stack.pop(); }
    public void m_252880_(float x, float y, float z) { stack.peek().translate(x, y); }
    public void m_85837_(double x, double y, double z) { stack.peek().translate(x, y); }
    public void m_85841_(float x, float y, float z) { stack.peek().scale(x, y); }
    public void m_252781_(Object rotation) { }
}
