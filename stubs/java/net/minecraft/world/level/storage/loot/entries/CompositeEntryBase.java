// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.CompositeEntryBase: alternatives (first child that passes), group (all) or sequence (until one fails).
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.function.Consumer;

/**
 * Concrete, with kind picking the behaviour; in Minecraft it is abstract and alternatives, group
 * and sequence are subclasses.
 */
public class CompositeEntryBase extends LootPoolEntryContainer {
    private final String kind;
    private final LootPoolEntryContainer[] children;

    CompositeEntryBase(String kind, LootPoolEntryContainer[] children, LootItemCondition[] conditions) {
        super(conditions);
        this.kind = kind;
        this.children = children;
    }

    @Override
    public boolean expand(LootContext ctx, Consumer<LootPoolSingletonContainer> out) {
        if (!canRun(ctx)) return false;
        for (LootPoolEntryContainer child : children) {
            boolean ran = child.expand(ctx, out);
            if (kind.equals("alternatives") && ran) return true;
            if (kind.equals("sequence") && !ran) return false;
        }
        return !kind.equals("alternatives");
    }
}
