// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: one trade (cost A, optional cost B, result) with a use limit.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
    }

    /** getCostA */
    public ItemStack m_45352_() { return costA; }

    /** getCostB (empty when the trade has one cost) */
    public ItemStack m_45364_() { return costB; }

    /** getResult */
    public ItemStack m_45368_() { return result; }

    /** increaseUses */
    public void m_45374_() { uses++; }

    @Override
    public String toString() { return costA + (costB.m_41619_() ? "" : " + " + costB) + " -> " + result + " (" + uses + "/" + maxUses + ")"; }
}
