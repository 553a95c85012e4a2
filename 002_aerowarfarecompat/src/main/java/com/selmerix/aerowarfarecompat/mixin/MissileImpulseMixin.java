package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.AerowarfareCompat;
import com.selmerix.aerowarfarecompat.SableBridge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a missile hits a block inside a server sub-level, adds two responses, in order:
 *
 * <ol>
 *   <li><b>Impulse.</b> A linear and angular velocity kick on the sub-level's rigid body — see
 *       {@link #LINEAR_KICK_MPS} / {@link #ANGULAR_KICK_RAD_PER_S} for magnitudes.</li>
 *   <li><b>Plot block destruction.</b> Break every non-air block within
 *       {@link #PLOT_DESTRUCTION_RADIUS} of the hit position, in plot coordinates.</li>
 * </ol>
 */
@Pseudo
@Mixin(targets = {
        "com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity",
        "com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity"
}, remap = false)
public abstract class MissileImpulseMixin {

    // Magnitudes are "scale 1.0"; SableBridge.impulseScaleForSubLevel scales them by the hull's
    // mass (or plot volume).
    private static final double LINEAR_KICK_MPS = 14.0;
    private static final double ANGULAR_KICK_RAD_PER_S = 2.2;

    private static final int PLOT_DESTRUCTION_RADIUS = 6;

    // The targets are named by string and require = 0 is set, so a missing class or method skips
    // the injection instead of failing. It runs at HEAD without cancelling, so the missile's own
    // hit handling still runs afterwards.
    @Inject(method = "onHitBlock(Lnet/minecraft/world/phys/BlockHitResult;)V",
            at = @At("HEAD"), require = 0)
    private void aerowarfare$onSubLevelHit(BlockHitResult result, CallbackInfo ci) {
        if (!SableBridge.available()) return;
        Entity self = (Entity)(Object) this;
        // The kick and the block changes are applied on the server only.
        if (!(self.level() instanceof ServerLevel server)) return;

        Vec3 hitPos = result.getLocation();
        SubLevel sub;
        try {
            sub = Sable.HELPER.getContaining(server, hitPos);
        } catch (Throwable t) {
            return;
        }
        // Only server sub-levels have a rigid body handle to kick. A hit in the main world ends
        // here.
        if (!(sub instanceof ServerSubLevel serverSub)) return;

        // Separate try blocks, so a failed kick still lets the destruction run.
        try {
            applyKick(self, serverSub);
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat] sub-level impulse failed", t);
        }
        try {
            destroyPlotSphere(server, sub.logicalPose(), hitPos, self);
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat] plot block destruction failed", t);
        }
    }

    /**
     * Kick the rigid body along the missile's heading, scaled by the airframe's mass (so heavy
     * hulls get a soft tap and light hulls are knocked noticeably).
     */
    private static void applyKick(Entity missile, ServerSubLevel subLevel) {
        RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        if (handle == null || !handle.isValid()) return;
        Vec3 worldVel = missile.getDeltaMovement();
        double speed = worldVel.length();
        // Too slow to give a heading. This also keeps normalize away from a zero vector.
        if (speed < 1e-4) return;

        double scale = SableBridge.impulseScaleForSubLevel(subLevel);

        // Linear kick along the missile's world-frame heading, angular kick around the horizontal
        // axis perpendicular to it.
        Vec3 worldDir = worldVel.normalize();
        // Example: scale 0.29 gives a linear kick of about 4 m/s.
        Vector3d linearKick = JOMLConversion.toJOML(worldDir).mul(LINEAR_KICK_MPS * scale);

        double angMag = ANGULAR_KICK_RAD_PER_S * scale;
        // Up × heading is horizontal and perpendicular to the heading. Example: heading +X gives
        // axis (0,0,-1), scaled to 2.2 rad/s at scale 1.0.
        Vector3d angularKick = new Vector3d(0, 1, 0).cross(JOMLConversion.toJOML(worldDir));
        double angAxisLen = angularKick.length();
        // The cross product's length is the sine of the angle to vertical. Below 1e-3, the heading
        // is within about 0.06° of straight up or down.
        if (angAxisLen < 1e-3) {
            // Heading (almost) vertical — fall back to the X axis.
            angularKick.set(1, 0, 0).mul(angMag);
        } else {
            angularKick.div(angAxisLen).mul(angMag);
        }

        AerowarfareCompat.LOGGER.debug(
                "[aerowarfare_compat] missile impulse: scale={} linear=({},{},{}) angular=({},{},{}) on sub-level {}",
                scale, linearKick.x, linearKick.y, linearKick.z,
                angularKick.x, angularKick.y, angularKick.z,
                subLevel.getUniqueId());
        handle.addLinearAndAngularVelocity(linearKick, angularKick);
    }

    /**
     * Break every non-air block in a sphere of {@link #PLOT_DESTRUCTION_RADIUS} around the hit
     * point, transformed into plot-local coords via {@link Pose3dc#transformPositionInverse}.
     * Blocks are destroyed without drops; air blocks are skipped.
     */
    private static void destroyPlotSphere(ServerLevel level, Pose3dc pose, Vec3 worldHitPos, Entity source) {
        Vec3 plotHit = pose.transformPositionInverse(worldHitPos);
        // Uses floor rather than a cast, so negative plot coords land in the correct block.
        int cx = Mth.floor(plotHit.x);
        int cy = Mth.floor(plotHit.y);
        int cz = Mth.floor(plotHit.z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int r = PLOT_DESTRUCTION_RADIUS;
        int rSqr = r * r;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only offsets within radius² 36, trimming the 13×13×13 cube to a
                    // sphere.
                    if (dx * dx + dy * dy + dz * dz > rSqr) continue;
                    cursor.set(cx + dx, cy + dy, cz + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir()) continue;
                    level.destroyBlock(cursor, /* dropBlock: */ false, source);
                }
            }
        }
    }
}
