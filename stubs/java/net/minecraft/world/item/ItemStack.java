// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item with a count, optional custom name and enchantments.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0); // EMPTY

    private final Item item;
    private int count;
    private Component hoverName;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem (air when empty) */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount */
    public void m_41764_(int count) { this.count = count; }

    /** shrink */
    public void m_41774_(int amount) { this.count -= amount; }

    /** is(Item) */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** isEdible */
    public boolean m_41614_() { return m_41720_().m_41472_(); }

    /** enchant */
    public void m_41663_(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    /** Stand-in helper for EnchantmentHelper (vanilla keeps them in the stack's NBT): enchantment → level, a copy. */
    public Map<Enchantment, Integer> enchantments() { return new LinkedHashMap<>(enchantments); }

    /** isEnchanted */
    public boolean m_41793_() { return !enchantments.isEmpty(); }

    /** setHoverName (custom name; null clears it) */
    public ItemStack m_41714_(Component name) {
        this.hoverName = name;
        return this;
    }

    /** getHoverName: the custom name, else the item's name. */
    public Component m_41786_() {
        return hoverName != null ? hoverName : m_41720_().m_7626_(this);
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
