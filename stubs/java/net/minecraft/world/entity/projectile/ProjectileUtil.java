// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: the pick ray — the nearest entity whose box a segment enters.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** getEntityHitResult: among entities in the search box passing the filter, the one hit first along start..end within maxDistSqr; null if none. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB searchBox, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.m_9236_().m_6443_(Entity.class, searchBox, e -> e != shooter && filter.test(e))) {
            AABB box = e.m_20191_();
            Optional<Vec3> clip = box.m_82371_(start, end);
            if (box.m_82390_(start)) {
                if (best >= 0.0) {
                    hit = e;
                    hitPos = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = start.m_82557_(clip.get());
                if (d < best || best == 0.0) {
                    hit = e;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
}
