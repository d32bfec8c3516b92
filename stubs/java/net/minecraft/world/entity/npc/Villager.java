// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: a merchant (a novice farmer's trades, two picked at random);
// a completed trade posts TradeWithVillagerEvent.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;

public class Villager extends Mob implements Merchant {
    private MerchantOffers offers;
    private Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** getOffers: made on first ask from the novice farmer trades. */
    @Override
    public MerchantOffers m_6616_() {
        if (offers == null) {
            offers = new MerchantOffers();
            List<MerchantOffer> pool = new ArrayList<>(List.of(
                    buy(Items.f_42405_, 20), buy(Items.POTATO, 26), buy(Items.CARROT, 22), buy(Items.BEETROOT, 15),
                    new MerchantOffer(new ItemStack(Items.f_42616_), ItemStack.f_41583_, new ItemStack(Items.BREAD, 6), 16)));
            for (int i = 0; i < 2; i++) offers.add(pool.remove(random.nextInt(pool.size())));
        }
        return offers;
    }

    private static MerchantOffer buy(Item item, int count) {
        return new MerchantOffer(new ItemStack(item, count), ItemStack.f_41583_, new ItemStack(Items.f_42616_), 16);
    }

    /** setTradingPlayer (null when the trade screen closes) */
    public void m_7189_(Player player) { this.tradingPlayer = player; }

    /** notifyTrade: the trading player took the offer's result. */
    public void m_6996_(MerchantOffer offer) {
        offer.m_45374_();
        if (tradingPlayer != null) MinecraftForge.EVENT_BUS.post(new TradeWithVillagerEvent(tradingPlayer, offer, this));
    }
}
