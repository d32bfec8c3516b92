// Stand-in for Forge's net.minecraftforge.registries.tags.ITag: the values of one tag.
package net.minecraftforge.registries.tags;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

/**
 * A class over a fixed list, where Forge declares ITag as an interface.
 */
public class ITag<V> implements Iterable<V> {
    private final TagKey<V> key;
    private final List<V> values;

    ITag(TagKey<V> key, List<V> values) {
        this.key = key;
        this.values = List.copyOf(values);
    }

    public TagKey<V> getKey() { return key; }

    public boolean contains(V value) { return values.contains(value); }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override public Iterator<V> iterator() { return values.iterator(); }
}
