/*
 * Collects this mod's items in a deferred register under the araxers_bestiary namespace and adds
 * the bestiary book. Calling register attaches that register to the given event bus, and the book
 * is created when the item registry fires.
 */
package com.jalnevex.araxers_bestiary.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "araxers_bestiary");
    
    public static final RegistryObject<Item> BESTIARY_BOOK = ITEMS.register("bestiary_book",
            () -> new BestiaryBookItem(new Item.Properties().m_41487_(1)));
    
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
