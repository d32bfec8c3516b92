// Stand-in for Minecraft's net.minecraft.world.entity.animal.Bucketable: marks mobs that can be picked up with a water bucket.
package net.minecraft.world.entity.animal;

public interface Bucketable {
}
