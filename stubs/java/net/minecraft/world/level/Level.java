// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension holding entities, placed blocks, a biome layout, time and a random.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    /**
     * A java.util.Random here, whereas vanilla Level keeps a RandomSource.
     */
    public final Random f_46441_ = new Random();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public boolean m_5776_() { return f_46443_; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public Random m_213780_() { return f_46441_; }
    public DamageSources m_269111_() { return damageSources; }
    /** Server of this level; null on the client side. */
    public MinecraftServer m_7654_() { return null; }

    /** The live entity list; a client level may override this to show the server level's entities. */
    protected List<Entity> entityList() { return entities; }

    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; the entity joins unless a listener cancels it. */
    public boolean m_7967_(Entity entity) {
        if (entityList().contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entityList().add(entity);
        return true;
    }

    /** Takes an entity out of this level's list (dimension change, logout). */
    public void removeEntity(Entity entity) { entityList().remove(entity); }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (cls.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = cls.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }

    /** getEntities(except, box, filter). */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : m_6443_(Entity.class, box, filter)) if (e != except) out.add(e);
        return out;
    }

    // ---- blocks: everything is air except what was placed ----
    public BlockState m_8055_(BlockPos pos) {
        // No terrain is generated, so any position never set reads as air, unlike a vanilla level.
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.m_49966_();
    }

    /** setBlock(pos, state, flags). */
    public boolean m_46597_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and true is always returned: there are no neighbour updates, no client
        // sync and no out-of-range or unchanged-state check as in vanilla setBlock.
        if (state == null || state.m_60734_() == Blocks.AIR) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_46597_(pos, state, flags); }

    /** clip: the first placed block the segment from..to passes through, or a miss at 'to'. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double best = Double.MAX_VALUE;
        BlockPos bestPos = null;
        Direction bestFace = null;
        // Each placed block is tested as a full unit cube with the slab method, and the context's
        // block and fluid modes and its entity are ignored, whereas vanilla clip walks the grid
        // and uses each state's shape.
        for (BlockPos p : blocks.keySet()) {
            double[] lo = {p.m_123341_(), p.m_123342_(), p.m_123343_()};
            double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
            double[] d = {dx, dy, dz};
            double tmin = 0, tmax = 1;
            int axis = -1;
            boolean hit = true;
            for (int i = 0; i < 3 && hit; i++) {
                if (Math.abs(d[i]) < 1e-12) {
                    if (o[i] < lo[i] || o[i] > lo[i] + 1) hit = false;
                    continue;
                }
                double t1 = (lo[i] - o[i]) / d[i], t2 = (lo[i] + 1 - o[i]) / d[i];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tmin) { tmin = near; axis = i; }
                if (far < tmax) tmax = far;
                if (tmin > tmax) hit = false;
            }
            if (hit && tmin < best) {
                best = tmin;
                bestPos = p;
                bestFace = axis == 0 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : axis == 1 ? (dy > 0 ? Direction.DOWN : Direction.UP)
                        : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
            }
        }
        if (bestPos == null) {
            Direction face = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                    : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
            return BlockHitResult.m_82426_(to, face, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
        }
        Vec3 at = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
        return new BlockHitResult(at, bestFace, bestPos, best == 0);
    }

    // ---- biomes ----
    /** Biome at a position: nether and end have one biome; the overworld has 256-block bands along x, caves below y=0. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Biomes come from fixed x bands rather than from a world generator. For example, x=300
        // gives floorDiv 1 and band 1, so forest above y=0 and dripstone_caves below it; x=-1
        // gives band 4, so ocean.
        String path;
        int band = Math.floorMod(Math.floorDiv(pos.m_123341_(), 256), 5);
        if (dimension.equals(f_46429_)) path = "nether_wastes";
        else if (dimension.equals(f_46430_)) path = "the_end";
        else if (pos.m_123342_() < 0) path = new String[]{"lush_caves", "dripstone_caves", "deep_dark"}[band % 3];
        else path = new String[]{"plains", "forest", "desert", "swamp", "ocean"}[band];
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, id), ForgeRegistries.BIOMES.getValue(id));
    }

    /** registryAccess: the biome registry (ForgeRegistries.BIOMES) is the only one reached through it. */
    public RegistryAccess m_9598_() { return REGISTRY_ACCESS; }

    private static final Registry<Biome> BIOME_REGISTRY = new Registry<Biome>() {
        public Set<ResourceLocation> m_6566_() { return ForgeRegistries.BIOMES.getKeys(); }
        public Biome m_7745_(ResourceLocation id) { return id == null ? null : ForgeRegistries.BIOMES.getValue(id); }
        public ResourceKey<? extends Registry<Biome>> key() { return Registries.f_256952_; }
    };

    private static final RegistryAccess REGISTRY_ACCESS = new RegistryAccess() {
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            // Only the biome registry can be reached and any other key throws, whereas a vanilla
            // registry access holds all registries.
            if (key.equals(Registries.f_256952_)) return (Registry<E>) BIOME_REGISTRY;
            throw new IllegalStateException("Missing registry: " + key);
        }
    };

    /** One game tick: time advances and every entity ticks; removed entities leave the list. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entityList())) if (!e.m_213877_()) e.m_8119_();
        entityList().removeIf(Entity::m_213877_);
    }
}
