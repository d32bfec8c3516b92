// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent: right-clicks on an entity or a block (cancelable).
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * This event has no hand, face or level here, unlike Forge's event.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final BlockPos pos;

    public PlayerInteractEvent(Player player, ItemStack itemStack, BlockPos pos) {
        super(player);
        this.itemStack = itemStack;
        this.pos = pos;
    }

    /** The stack in the interacting hand. */
    public ItemStack getItemStack() { return itemStack; }

    public BlockPos getPos() { return pos; }

    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, ItemStack itemStack, Entity target) {
            // The position is null here; Forge's event uses the target's block position.
            super(player, itemStack, null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, ItemStack itemStack, BlockPos pos) { super(player, itemStack, pos); }
    }
}
