// Stand-in for Forge's net.minecraftforge.event.entity.player.TradeWithVillagerEvent: a player completed a trade with a villager.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer offer;
    /**
     * The field is a Villager here; Forge's event holds an AbstractVillager, which includes
     * wandering traders.
     */
    private final Villager villager;

    public TradeWithVillagerEvent(Player player, MerchantOffer offer, Villager villager) {
        super(player);
        this.offer = offer;
        this.villager = villager;
    }

    public MerchantOffer getMerchantOffer() { return offer; }

    public Villager getAbstractVillager() { return villager; }
}
