// Stand-in for Minecraft's com.mojang.math.Axis: rotation axes; the rotations they make are no-ops in the 2D stand-in.
package com.mojang.math;

public interface Axis {
    Axis f_252529_ = d -> d; // XP
    Axis f_252436_ = d -> d; // YP
    Axis f_252403_ = d -> d; // ZP

    /** rotationDegrees: the rotation is only its angle here (PoseStack ignores it). */
    Object m_252977_(float degrees);
}
