// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a sound to play (the sound, pitch, volume).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    public final Object sound; // a SoundEvent or a Holder<SoundEvent>
    public final float pitch, volume;

    public SimpleSoundInstance(Object sound, float pitch, float volume) {
        this.sound = sound; this.pitch = pitch; this.volume = volume;
    }

    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound, pitch, 0.25F); }

    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound, pitch, volume); }

    /** forUI(Holder<SoundEvent>, pitch) */
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound, pitch, 0.25F); }
}
