// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: one loot roll's parameters, random source and visited tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LootContext {
    private final LootParams params;
    private final Random random;
    private final Set<LootTable> visitedTables = new HashSet<>();

    public LootContext(LootParams params, Random random) { this.params = params; this.random = random; }

    public Random getRandom() { return random; }
    public float getLuck() { return params.getLuck(); }
    public ServerLevel getLevel() { return params.getLevel(); }
    public boolean hasParam(LootContextParam<?> param) { return params.hasParam(param); }
    public <T> T getParamOrNull(LootContextParam<T> param) { return params.getParamOrNull(param); }

    /** The table with this id from the server's loot data (EMPTY when unknown). */
    public LootTable resolveTable(ResourceLocation id) {
        ServerLevel level = getLevel();
        if (level == null || level.m_7654_() == null) return LootTable.f_79105_;
        return level.m_7654_().m_278653_().m_278676_(id);
    }

    /** Guards nested table references against cycles. */
    public boolean pushVisitedTable(LootTable table) { return visitedTables.add(table); }
    public void popVisitedTable(LootTable table) { visitedTables.remove(table); }

    /** Looting level of the killer's main-hand item. */
    public int getLootingModifier() {
        // This reads only the looting enchantment on the killer's main-hand item. Forge's
        // LootContext goes through ForgeHooks.getLootingLevel instead, which also fires
        // LootingLevelEvent so that mods can change the level.
        if (!(getParamOrNull(LootContextParams.f_81458_) instanceof LivingEntity killer)) return 0;
        for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.m_44831_(killer.m_21205_()).entrySet()) {
            ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(e.getKey());
            if (key != null && "minecraft:looting".equals(key.toString())) return e.getValue();
        }
        return 0;
    }
}
