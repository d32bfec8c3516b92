// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: counts the particles added (nothing is drawn).
package net.minecraft.client.particle;

public class ParticleEngine {
    public int added;
    public Object lastType;

    public void add(Object type, double x, double y, double z, double dx, double dy, double dz) { added++; lastType = type; }
}
