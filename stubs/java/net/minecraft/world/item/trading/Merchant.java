// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: something that offers trades.
package net.minecraft.world.item.trading;

public interface Merchant {
    /** getOffers */
    MerchantOffers m_6616_();
}
