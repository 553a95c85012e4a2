package com.selmerix.aerowarfarecompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge between Superb Warfare and Sable.
 *
 * <p>Raycast helpers used by the mixins so that raycasts can hit blocks
 * belonging to sub-levels. When Sable isn't loaded every method
 * short-circuits to plain behaviour.
 *
 * <h2>API used</h2>
 * <ul>
 *   <li>{@link ClipContextExtension} flags — used to make a {@code Level.clip}
 *       ignore sub-levels, or to run a clip in a sub-level's local frame.</li>
 *   <li>{@link Pose3dc} transforms to issue a <em>second</em> {@code Level.clip}
 *       per candidate sub-level in its local frame.</li>
 * </ul>
 *
 * <h2>Candidate discovery</h2>
 * The results of these queries are unioned:
 * <ol>
 *   <li>{@code Sable.HELPER.getAllIntersecting(level, BoundingBox3d)} — sub-levels
 *       overlapping the ray's bounds.</li>
 *   <li>Client only: {@code Sable.HELPER.getContainingClient(Vec3)} sampled
 *       along the ray.</li>
 * </ol>
 */
public final class SableBridge {

    private static final boolean SABLE_AVAILABLE;

    static {
        boolean ok;
        try {
            // initialize=false checks that the class is present without running Sable's static
            // init. Any Throwable, linkage errors included, counts as absent.
            Class.forName("dev.ryanhcode.sable.Sable", false,
                SableBridge.class.getClassLoader());
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        SABLE_AVAILABLE = ok;
        if (ok) {
            AerowarfareCompat.LOGGER.info("[aerowarfare_compat] Sable detected — bullets will collide with sub-level blocks");
        } else {
            AerowarfareCompat.LOGGER.info("[aerowarfare_compat] Sable not detected — sub-level patch is a no-op");
        }
    }

    private SableBridge() {}

    public static boolean available() {
        return SABLE_AVAILABLE;
    }

    /**
     * Returns the closest sub-level block hit along {@code context}'s ray, in
     * the calling level's world-coordinate frame, or {@code null} when no
     * sub-level produced a hit.
     */
    @Nullable
    public static BlockHitResult clipSubLevels(Level world, ClipContext context) {
        if (!SABLE_AVAILABLE) return null;
        try {
            return clipSubLevelsInner(world, context);
        } catch (Throwable t) {
            // Sable-side errors are isolated; never break SBW raytracing.
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat] sub-level raytrace failed", t);
            return null;
        }
    }

    /**
     * {@link Level#clip} with every sub-level marked as ignored, so only
     * main-world blocks are hit. The ignore flag is reset afterwards.
     */
    public static BlockHitResult clipMainOnly(Level world, ClipContext context) {
        if (!SABLE_AVAILABLE) return world.clip(context);
        try {
            // The flag is set on the caller's own context, so it must be reset in finally.
            // Otherwise a later clip reusing this context would also skip sub-levels.
            ((ClipContextExtension) context).sable$setSubLevelIgnoring(s -> true);
            return world.clip(context);
        } finally {
            // The reset has its own guard, so a failure here cannot replace the clip's result or
            // exception.
            try { ((ClipContextExtension) context).sable$setSubLevelIgnoring(null); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Raycast against both the main world chunks and every candidate
     * sub-level, returning the closest hit. The returned
     * {@link BlockHitResult#getLocation()} is always in world coordinates
     * (sub-level hits are transformed via the sub-level's logical pose).
     */
    public static BlockHitResult clipMergedWorldCoords(Level world, ClipContext context) {
        BlockHitResult mainHit = clipMainOnly(world, context);
        BlockHitResult subHit = clipSubLevels(world, context);

        // A null or MISS sub-level result defers to the main hit. On equal distances the
        // main-world hit wins, because the comparison is strict.
        if (subHit == null || subHit.getType() == HitResult.Type.MISS) {
            return mainHit;
        }
        if (mainHit == null || mainHit.getType() == HitResult.Type.MISS) {
            return subHit;
        }
        Vec3 from = context.getFrom();
        return from.distanceToSqr(subHit.getLocation()) < from.distanceToSqr(mainHit.getLocation())
            ? subHit : mainHit;
    }

    private static BlockHitResult clipSubLevelsInner(Level world, ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // A zero-length ray has no direction, so no sub-level lookup is done.
        if (from.equals(to)) return null;

        Set<SubLevel> candidates = collectCandidates(world, from, to);
        if (candidates.isEmpty()) return null;

        BlockHitResult bestHit = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (SubLevel sub : candidates) {
            if (sub == null) continue;
            Pose3dc pose = sub.logicalPose();
            // Both endpoints are mapped into the sub-level's local frame, so the clip runs against
            // its blocks where they are stored, not where they appear in the world.
            Vec3 localFrom = pose.transformPositionInverse(from);
            Vec3 localTo = pose.transformPositionInverse(to);
            // The pose can collapse a short ray to a point; skip it like the zero-length case.
            if (localFrom.equals(localTo)) continue;

            // Always COLLIDER shapes, no fluids and no entity, whatever the caller's context asked
            // for.
            ClipContext localCtx = new ClipContext(
                localFrom, localTo,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                (Entity) null
            );

            ((ClipContextExtension) localCtx).sable$setDoNotProject(true);
            ((ClipContextExtension) localCtx).sable$setIgnoredSubLevel(sub);

            BlockHitResult hit = sub.getLevel().clip(localCtx);
            if (hit == null || hit.getType() == HitResult.Type.MISS) continue;

            // Only the location is converted back to world space. Direction and block position
            // stay in the sub-level's local frame.
            Vec3 worldHitLoc = pose.transformPosition(hit.getLocation());
            // Every hit is ranked by distance from the world-space start, so hits from different
            // sub-levels compare on one scale.
            double dSqr = from.distanceToSqr(worldHitLoc);
            if (dSqr < bestDistSqr) {
                bestDistSqr = dSqr;
                bestHit = new BlockHitResult(
                    worldHitLoc,
                    hit.getDirection(),
                    hit.getBlockPos(),
                    hit.isInside()
                );
            }
        }
        return bestHit;
    }

    private static Set<SubLevel> collectCandidates(Level world, Vec3 from, Vec3 to) {
        // LinkedHashSet drops sub-levels found by both passes while keeping discovery order.
        Set<SubLevel> result = new LinkedHashSet<>();

        // 1) Broad-phase: anything whose bounds overlap the ray segment.
        try {
            // The box spans both endpoints, so a diagonal ray's box covers far more than the
            // segment. It is only a broad phase.
            BoundingBox3d bounds = new BoundingBox3d(from, to);
            Iterable<SubLevel> intersecting = Sable.HELPER.getAllIntersecting(world, bounds);
            if (intersecting != null) {
                for (SubLevel s : intersecting) {
                    if (s != null) result.add(s);
                }
            }
        } catch (Throwable ignored) { /* helper failed -- try next path */ }

        // 2) Client-side: sample points along the ray with getContainingClient
        //    and add any sub-level encountered.
        if (world.isClientSide()) {
            try {
                Vec3 delta = to.subtract(from);
                double length = delta.length();
                if (length >= 1.0e-3) {
                    // About one sample per block, clamped to 8..256. For example, a 3-block ray
                    // uses 8 samples, a 100-block ray 100, and a 1000-block ray 256, about 3.9
                    // blocks apart.
                    int samples = Math.max(8, Math.min(256, (int) Math.ceil(length)));
                    Vec3 step = delta.scale(1.0 / samples);
                    Vec3 cursor = from;
                    // The loop uses <=, so samples+1 points are tested, covering both ends of the
                    // ray.
                    for (int i = 0; i <= samples; i++) {
                        SubLevel s = Sable.HELPER.getContainingClient(cursor);
                        if (s != null) result.add(s);
                        cursor = cursor.add(step);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return result;
    }
}
