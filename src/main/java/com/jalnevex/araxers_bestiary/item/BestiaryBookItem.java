package com.jalnevex.araxers_bestiary.item;

import net.minecraft.world.item.Item;

/**
 * The bestiary book. A plain item; the bestiary itself is opened by key or command.
 */
public class BestiaryBookItem extends Item {
    public BestiaryBookItem(Item.Properties properties) {
        super(properties);
    }
}
