package com.selmerix.aerowarfarecompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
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
 * Bridge to Sable's sub-level geometry.
 *
 * <p>{@link #available()} is a one-time {@code Class.forName("dev.ryanhcode.sable.Sable", false, loader)}
 * probe without class initialization. Every public method degrades to a no-op (or a plain
 * main-world clip) when the probe fails.
 *
 * <p><b>Sub-level raytrace.</b> The main world is hit-tested with sub-levels suppressed via the
 * {@link ClipContextExtension} ignore predicate, and each candidate sub-level is hit-tested in its
 * own plot space; the hit closer to the ray origin wins.
 */
public final class SableBridge {

    private static final boolean SABLE_AVAILABLE;

    /**
     * Reference mass for the impulse scale: a sub-level of this mass gets scale 1.0.
     * Lighter hulls get a larger scale, heavier hulls a smaller one.
     */
    private static final double IMPULSE_REFERENCE_MASS = 400.0;

    /**
     * Reference volume used as a fallback when the mass is unavailable from the physics pipeline.
     */
    private static final double IMPULSE_REFERENCE_VOLUME = 300.0;

    /** Scale clamp floor — never shaves more than 20× off the impulse, regardless of mass. */
    private static final double IMPULSE_MIN_SCALE = 0.05;
    /** Scale clamp ceiling — never multiplies by more than 1.5×, so tiny hulls are not flung off. */
    private static final double IMPULSE_MAX_SCALE = 1.5;

    /**
     * Falloff exponent applied to the reference/actual ratio, so heavy hulls still resist
     * meaningfully without making the impulse negligible.
     */
    private static final double IMPULSE_FALLOFF_EXP = 0.6;

    /**
     * Cached reflective handle to {@code RigidBodyHandle.body}, made accessible once. Null when
     * the field cannot be found — {@link #massFor} then returns 0 and the volume fallback is used.
     */
    private static final Field RIGID_BODY_FIELD;

    static {
        boolean ok;
        try {
            // initialize=false only checks that the class can be loaded, so Sable's static
            // initializers do not run here. Any Throwable, including linkage errors, counts as
            // Sable being absent.
            Class.forName("dev.ryanhcode.sable.Sable", false, SableBridge.class.getClassLoader());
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

        Field f = null;
        try {
            if (SABLE_AVAILABLE) {
                // Reached only when the probe passed. The handle is resolved and made accessible
                // once here, so each later mass lookup costs a single Field.get.
                f = RigidBodyHandle.class.getDeclaredField("body");
                f.setAccessible(true);
            }
        } catch (Throwable ignored) {
            // Field missing or inaccessible: mass lookups return 0 and the volume fallback is used.
        }
        RIGID_BODY_FIELD = f;
    }

    private SableBridge() {}

    public static boolean available() {
        return SABLE_AVAILABLE;
    }

    /**
     * Live mass of {@code sub}'s rigid body, or {@code 0} when the backing
     * {@link PhysicsPipelineBody} is unreachable (not a server sub-level, no or invalid
     * {@code RigidBodyHandle}, or the reflective lookup failed).
     */
    public static double massFor(SubLevel sub) {
        // Returning 0 sends impulseScaleForSubLevel to the volume fallback instead of failing.
        if (!SABLE_AVAILABLE || RIGID_BODY_FIELD == null) return 0.0;
        if (!(sub instanceof ServerSubLevel serverSub)) return 0.0;
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(serverSub);
            if (handle == null || !handle.isValid()) return 0.0;
            Object body = RIGID_BODY_FIELD.get(handle);
            if (!(body instanceof PhysicsPipelineBody ppb)) return 0.0;
            return ppb.getMassTracker().getMass();
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /** Impulse scale for a sub-level (mass preferred, plot volume as fallback). */
    public static double impulseScaleForSubLevel(SubLevel sub) {
        if (!SABLE_AVAILABLE) return 1.0;
        double mass = massFor(sub);
        // The 1e-3 floor treats the 0 failure value, and any near-zero mass, as unknown. It also
        // keeps the ratio below finite.
        if (mass > 1e-3) {
            // Example: mass 3200 gives (400/3200)^0.6 ≈ 0.29, and mass 100 gives 4^0.6 ≈ 2.3,
            // which is clamped to 1.5. The 0.05 floor is reached at about 59,000.
            double raw = Math.pow(IMPULSE_REFERENCE_MASS / mass, IMPULSE_FALLOFF_EXP);
            double scale = Math.max(IMPULSE_MIN_SCALE, Math.min(IMPULSE_MAX_SCALE, raw));
            AerowarfareCompat.LOGGER.debug(
                    "[aerowarfare_compat] impulse scale (mass-based): mass={} scale={}", mass, scale);
            return scale;
        }
        // Volume fallback: used when the rigid body's mass is not available.
        try {
            BoundingBox3ic b = sub.getPlot().getBoundingBox();
            // Bounds are inclusive, hence the +1: a plot whose min equals its max on each axis
            // counts as one block. Longs keep the product from overflowing int.
            long dx = b.maxX() - b.minX() + 1L;
            long dy = b.maxY() - b.minY() + 1L;
            long dz = b.maxZ() - b.minZ() + 1L;
            // Keeps a zero or negative product from making the ratio infinite. Example: a 10×5×6
            // plot has volume 300 and gets scale 1.0.
            long volume = Math.max(1L, dx * dy * dz);
            double raw = Math.pow(IMPULSE_REFERENCE_VOLUME / volume, IMPULSE_FALLOFF_EXP);
            double scale = Math.max(IMPULSE_MIN_SCALE, Math.min(IMPULSE_MAX_SCALE, raw));
            AerowarfareCompat.LOGGER.debug(
                    "[aerowarfare_compat] impulse scale (volume fallback): vol={} scale={}", volume, scale);
            return scale;
        } catch (Throwable t) {
            return 1.0;
        }
    }

    /**
     * Raytrace the candidate sub-levels along the ray and return the closest hit, or
     * {@code null} if the ray misses every sub-level (or the raytrace fails). The returned
     * {@link BlockHitResult}'s location is already transformed back to world coords.
     */
    @Nullable
    public static BlockHitResult clipSubLevels(Level world, ClipContext context) {
        if (!SABLE_AVAILABLE) return null;
        try {
            // Any failure is logged and reported as a miss, so clipMergedWorldCoords falls back to
            // the main-world hit.
            return clipSubLevelsInner(world, context);
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat] sub-level raytrace failed", t);
            return null;
        }
    }

    /**
     * Run the main-world {@code context} with sub-levels suppressed via
     * {@link ClipContextExtension#sable$setSubLevelIgnoring}, so the result is from the main
     * world only. The predicate is cleared before return so the next caller sees a clean context.
     */
    public static BlockHitResult clipMainOnly(Level world, ClipContext context) {
        if (!SABLE_AVAILABLE) return world.clip(context);
        try {
            // The predicate is set on the caller's own context. The finally block clears it even
            // if the clip throws, so the context is never left ignoring sub-levels.
            ((ClipContextExtension) context).sable$setSubLevelIgnoring(s -> true);
            return world.clip(context);
        } finally {
            try {
                ((ClipContextExtension) context).sable$setSubLevelIgnoring(null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Hit-test the main world and the candidate sub-levels, then return whichever hit is closer
     * to the ray's start. The returned {@link BlockHitResult} is in world coords (sub-level hits
     * have already been transformed back through the plot pose).
     */
    public static BlockHitResult clipMergedWorldCoords(Level world, ClipContext context) {
        BlockHitResult mainHit = clipMainOnly(world, context);
        BlockHitResult subHit = clipSubLevels(world, context);
        AerowarfareCompat.LOGGER.debug(
                "[aerowarfare_compat/clip] merged: mainHit={} subHit={}",
                mainHit == null ? "null" : (mainHit.getType() + "@" + mainHit.getLocation()),
                subHit == null ? "null" : (subHit.getType() + "@" + subHit.getLocation()));
        // A null or MISS sub-level result returns the main-world result unchanged, and that result
        // may itself be a miss.
        if (subHit == null || subHit.getType() == HitResult.Type.MISS) return mainHit;
        if (mainHit == null || mainHit.getType() == HitResult.Type.MISS) return subHit;

        // Closest wins — measured from the ray's start.
        Vec3 from = context.getFrom();
        // Strict less-than, so on equal distance the main-world hit wins. Both locations are in
        // world coords, which makes the distances comparable.
        return from.distanceToSqr(subHit.getLocation()) < from.distanceToSqr(mainHit.getLocation())
                ? subHit : mainHit;
    }

    private static BlockHitResult clipSubLevelsInner(Level world, ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // A zero-length ray has no direction to trace. The same check is repeated per sub-level on
        // the plot-local endpoints.
        if (from.equals(to)) return null;

        Set<SubLevel> candidates = collectCandidates(world, from, to);
        if (candidates.isEmpty()) return null;

        BlockHitResult bestHit = null;
        double bestDistSqr = Double.MAX_VALUE;
        for (SubLevel sub : candidates) {
            if (sub == null) continue;
            Pose3dc pose = sub.logicalPose();
            Vec3 localFrom = pose.transformPositionInverse(from);
            Vec3 localTo = pose.transformPositionInverse(to);
            if (localFrom.equals(localTo)) continue;

            // The local trace always uses collider shapes and ignores fluids, whatever the
            // caller's context asked for. The Sable flags are set only on this fresh context.
            ClipContext localCtx = new ClipContext(localFrom, localTo, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null);
            ((ClipContextExtension) localCtx).sable$setDoNotProject(true);
            ((ClipContextExtension) localCtx).sable$setIgnoredSubLevel(sub);

            BlockHitResult hit = sub.getLevel().clip(localCtx);
            if (hit == null || hit.getType() == HitResult.Type.MISS) continue;

            // Only the location is transformed back to world coords. Block position, face
            // direction and the inside flag stay as reported in plot space.
            Vec3 worldHitLoc = pose.transformPosition(hit.getLocation());
            // Distances are compared in world space because each candidate has its own plot frame.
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

    /**
     * Build the candidate {@link SubLevel} set, deduped by identity: sub-levels intersecting the
     * swept segment box, plus (client side only) sub-levels containing points sampled along the ray.
     */
    private static Set<SubLevel> collectCandidates(Level world, Vec3 from, Vec3 to) {
        // Insertion order is kept, so intersect results are traced before sampled ones. With the
        // strict comparison, the earlier of two equally distant hits is kept.
        Set<SubLevel> result = new LinkedHashSet<>();

        int viaIntersect = 0;
        // 1) Bounding-box query over the segment.
        try {
            // The box spans both endpoints. A long diagonal ray covers a large volume and may
            // return sub-levels the ray never touches, and the per-plot trace then rejects those.
            BoundingBox3d bounds = new BoundingBox3d(from, to);
            Iterable<SubLevel> intersecting = Sable.HELPER.getAllIntersecting(world, bounds);
            if (intersecting != null) {
                for (SubLevel s : intersecting) {
                    if (s != null && result.add(s)) viaIntersect++;
                }
            }
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat/clip] getAllIntersecting failed", t);
        }

        // 2) Client-side sampling: point containment lookups along the ray.
        int viaSampling = 0;
        if (world.isClientSide()) {
            try {
                Vec3 delta = to.subtract(from);
                double length = delta.length();
                if (length >= 1e-3) {
                    // About one sample per block, clamped to 8..256 samples.
                    int samples = Math.max(8, Math.min(256, (int) Math.ceil(length)));
                    Vec3 step = delta.scale(1.0 / samples);
                    Vec3 cursor = from;
                    // Inclusive bound, giving samples + 1 points that cover both endpoints.
                    for (int i = 0; i <= samples; i++) {
                        SubLevel s = Sable.HELPER.getContainingClient(cursor);
                        if (s != null && result.add(s)) viaSampling++;
                        cursor = cursor.add(step);
                    }
                }
            } catch (Throwable t) {
                AerowarfareCompat.LOGGER.warn("[aerowarfare_compat/clip] client sampling failed", t);
            }
        }
        AerowarfareCompat.LOGGER.debug(
                "[aerowarfare_compat/clip] collectCandidates: client={} viaIntersect={} viaSampling={} total={}",
                world.isClientSide(), viaIntersect, viaSampling, result.size());
        return result;
    }
}
