package com.jalnevex.araxers_bestiary;

import com.jalnevex.araxers_bestiary.client.ClientSetup;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.item.ModItems;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Entry point of the mod. Registers the item, both config specs, the network channels and, on
 * the client, the client setup listener and the config screen.
 */
@Mod("araxers_bestiary")
public class AraxersBestiary {
    public AraxersBestiary() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModItems.register(modEventBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);

        ForgeNetwork.register();
        CommonPacketHandler.init();

        // ClientProxy.init only hands back the Runnable; it runs here on the client alone.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientProxy.init(modEventBus));
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientSetup::registerConfigScreen);
    }
}
