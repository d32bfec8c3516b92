// Stand-in for Forge's net.minecraftforge.event.entity.living.BabyEntitySpawnEvent: two mobs bred a child (cancelable).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Mob parentB;
    /**
     * The child is final here with no setter; Forge's event has setChild, which lets a listener
     * swap or null the child.
     */
    private final Mob child;
    private final Player causedByPlayer;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, Mob child, Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() { return parentA; }

    public Mob getParentB() { return parentB; }

    /** The bred child, or null. */
    public Mob getChild() { return child; }

    public Player getCausedByPlayer() { return causedByPlayer; }
}
