// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: counts the sounds played (nothing is heard).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public int played;
    public SimpleSoundInstance last;

    /** play */
    public void m_120367_(SimpleSoundInstance sound) { played++; last = sound; }
}
