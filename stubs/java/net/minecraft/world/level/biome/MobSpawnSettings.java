// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: a biome's spawn lists per mob category.
package net.minecraft.world.level.biome;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    public void add(MobCategory category, SpawnerData data) {
        spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
    }

    /** getMobs: the weighted spawn list of one category (empty when the biome spawns none). */
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return WeightedRandomList.m_146328_(List.copyOf(spawners.getOrDefault(category, List.of())));
    }

    public static class SpawnerData {
        public final EntityType<?> f_48404_;
        /**
         * The weight is a plain int field here, whereas vanilla SpawnerData keeps a Weight that is
         * read through getWeight().
         */
        public final int weight;
        public final int f_48405_;
        public final int f_48406_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type; this.weight = weight; this.f_48405_ = minCount; this.f_48406_ = maxCount;
        }

        @Override
        public String toString() { return f_48404_ + "*(" + f_48405_ + "-" + f_48406_ + "):" + weight; }
    }
}
