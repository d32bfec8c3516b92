package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.client.gui.BestiaryScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BestiaryCommandClient {
    /**
     * Opens the Bestiary screen for the specified player UUID.
     * 
     * Only acts if the given UUID corresponds to the local Minecraft player;
     * requests targeted at other players are silently ignored.
     */
    public static void openBestiaryScreen(UUID playerUUID) {
        // Bail out if there's no local player or the target UUID isn't us.
        if (Minecraft.m_91087_().f_91074_ == null
                || !Minecraft.m_91087_().f_91074_.m_20148_().equals(playerUUID)) {
            return;
        }
        // The screen change is queued on the client's main thread, whichever thread calls this
        // method.
        Minecraft.m_91087_().execute(() -> {
            Minecraft.m_91087_().m_91152_(new BestiaryScreen());
        });
    }
}
