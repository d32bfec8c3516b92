// Stand-in for Minecraft's net.minecraft.world.entity.Entity: type, level, UUID, numeric id, position, look, hit box, removal and ticking.
package net.minecraft.world.entity;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final Random random = new Random();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private RemovalReason removalReason;
    public int f_19797_;            // tickCount
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo (position last tick)
    public float f_19859_, f_19860_;            // yRotO, xRotO (rotation last tick)

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    /** level() */
    public Level m_9236_() { return level; }

    /** Stand-in setter (vanilla setLevel): the level the entity is in now (login, dimension change). */
    public void setLevel(Level level) { this.level = level; }

    /** getServer (null on a client level) */
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getId: numeric id, unique in this run. */
    public int m_19879_() { return id; }

    /** getName: the type's translated name. */
    public Component m_7755_() { return type.m_20676_(); }

    /** tick: remember last position/rotation and count the tick. */
    public void m_8119_() {
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
    }

    /** getX / getY / getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition */
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }

    /** moveTo(x, y, z): place, keeping the rotation, with no movement from last tick. */
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** moveTo: place and turn, with no movement from last tick. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
    }

    /** getYRot / getXRot (degrees; yaw 0 looks to +z, pitch 90 looks down) */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    /** setYRot / setXRot */
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** setDeltaMovement */
    public void m_20334_(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    /** getBbWidth / getBbHeight */
    public float m_20205_() { return type.m_20678_(); }
    public float m_20206_() { return type.m_20679_(); }

    /** getBoundingBox: width x height box standing at the position. */
    public AABB m_20191_() {
        double hw = m_20205_() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + m_20206_(), z + hw);
    }

    /** getEyeHeight */
    public float m_20192_() { return m_20206_() * 0.85F; }

    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(x, y + m_20192_(), z); }

    /** getViewVector: unit look vector from pitch and yaw. */
    public Vec3 m_20252_(float partialTicks) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isPickable: can a look ray select it. */
    public boolean m_6087_() { return false; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** isAlive */
    public boolean m_6084_() { return !m_213877_(); }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** isRemoved */
    public boolean m_213877_() { return removalReason != null; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason { KILLED, DISCARDED }
}
