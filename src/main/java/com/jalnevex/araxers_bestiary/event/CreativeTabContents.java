/*
 * Adds the bestiary book item to the one creative tab whose key matches the check, when Forge
 * fires the tab-contents event on the mod bus.
 */
package com.jalnevex.araxers_bestiary.event;

import com.jalnevex.araxers_bestiary.item.ModItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "araxers_bestiary", bus = Mod.EventBusSubscriber.Bus.MOD)
public class CreativeTabContents {

    @SubscribeEvent
    public static void addItemsToTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.accept(ModItems.BESTIARY_BOOK);
        }
    }
}
