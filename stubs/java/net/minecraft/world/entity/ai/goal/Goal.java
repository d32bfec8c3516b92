// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: a mob AI goal (AI is not run in the console world).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
