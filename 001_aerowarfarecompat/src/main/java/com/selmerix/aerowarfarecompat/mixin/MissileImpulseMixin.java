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
 * Applies a linear + angular velocity impulse to the {@link RigidBodyHandle}
 * of any Create Aeronautics {@link SubLevel} hit by a Superb Warfare missile,
 * and destroys a sphere of blocks around the impact point in the sub-level.
 *
 * <p>The sub-level is found with {@code Sable.HELPER.getContaining} at the
 * hit location.</p>
 *
 * <h2>Linear + angular</h2>
 * The linear impulse follows the missile's travel direction; the angular
 * impulse is about an axis perpendicular to it.
 */
@Pseudo
@Mixin(
    targets = {
        "com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity",
        "com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity"
    },
    remap = false
)
public abstract class MissileImpulseMixin {

    /** Linear velocity in m/s added along the missile's travel direction. */
    private static final double LINEAR_KICK_MPS = 14.0;

    /** Angular velocity magnitude in rad/s. */
    private static final double ANGULAR_KICK_RADPS = 2.2;

    /** Block destruction radius at the impact point on the plot. Spherical. */
    private static final int PLOT_DESTRUCTION_RADIUS = 6;

    /**
     * Hook into SBW's own {@code onHitBlock}. With {@code require = 0} a
     * missing target doesn't fail mod load.
     */
    @Inject(method = "onHitBlock(Lnet/minecraft/world/phys/BlockHitResult;)V", at = @At("HEAD"), require = 0)
    private void aerowarfare$onSubLevelHit(BlockHitResult result, CallbackInfo ci) {
        // Runs before SBW's handler and never cancels it.
        if (!SableBridge.available()) return;
        Entity self = (Entity) (Object) this;
        // Impulse and block removal only run on the server.
        if (!(self.level() instanceof ServerLevel server)) return;

        Vec3 hitPos = result.getLocation();
        SubLevel sub;
        try {
            sub = Sable.HELPER.getContaining(server, hitPos);
        } catch (Throwable t) {
            return;
        }
        // applyKick needs a server sub-level; a null lookup also fails this check.
        if (!(sub instanceof ServerSubLevel serverSub)) return;
        try {
            // Separate try blocks, so a failed impulse still lets block destruction run, and the
            // reverse.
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

    private static void applyKick(Entity missile, ServerSubLevel subLevel) {
        RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        if (handle == null || !handle.isValid()) return;

        Vec3 worldVel = missile.getDeltaMovement();
        double speed = worldVel.length();
        // Below 1e-4 there is no usable direction, so no kick at all. Above it, the kick size does
        // not depend on speed.
        if (speed < 1e-4) return;
        Vec3 worldDir = worldVel.normalize();

        // Uses direction only, so the kick is always 14 m/s.
        Vector3d linearKick = JOMLConversion.toJOML(worldDir).mul(LINEAR_KICK_MPS);

        // Cross worldDir with up to get a perpendicular axis. Fallback when
        // the missile flies straight up/down — pick the X axis as a spare.
        Vector3d angularKick = new Vector3d(0, 1, 0)
            .cross(JOMLConversion.toJOML(worldDir));
        // worldDir is unit length, so this length is the sine of its angle to vertical. Below
        // 1e-3, within about 0.06° of vertical, the X axis is used.
        double angAxisLen = angularKick.length();
        if (angAxisLen < 1e-3) {
            angularKick.set(1, 0, 0).mul(ANGULAR_KICK_RADPS);
        } else {
            // Normalize then scale, so the spin is always 2.2 rad/s about a horizontal axis.
            angularKick.div(angAxisLen).mul(ANGULAR_KICK_RADPS);
        }

        AerowarfareCompat.LOGGER.debug(
            "[aerowarfare_compat] missile impulse: linear=({},{},{}) angular=({},{},{}) on sub-level {}",
            linearKick.x, linearKick.y, linearKick.z,
            angularKick.x, angularKick.y, angularKick.z,
            subLevel.getUniqueId()
        );

        handle.addLinearAndAngularVelocity(linearKick, angularKick);
    }

    /**
     * Destroys every non-air block within {@link #PLOT_DESTRUCTION_RADIUS}
     * of the hit point, iterating in the sub-level's <em>local</em> frame.
     */
    private static void destroyPlotSphere(ServerLevel level, Pose3dc pose, Vec3 worldHitPos, Entity source) {
        // The sphere is centred in the sub-level's local frame, so it follows that block grid, not
        // the world's.
        Vec3 plotHit = pose.transformPositionInverse(worldHitPos);
        int cx = Mth.floor(plotHit.x);
        int cy = Mth.floor(plotHit.y);
        int cz = Mth.floor(plotHit.z);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int r = PLOT_DESTRUCTION_RADIUS;
        int rSqr = r * r;
        // Scans the 13x13x13 = 2197 cube of offsets for radius 6 and keeps only the sphere.
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Inclusive test against 36. For example, (6,0,0) and (5,3,0)=34 are
                    // destroyed, but (4,4,3)=41 is not.
                    if (dx * dx + dy * dy + dz * dz > rSqr) continue;
                    cursor.set(cx + dx, cy + dy, cz + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir()) continue;
                    // dropResources=false: destroyed blocks drop no items.
                    level.destroyBlock(cursor, false, source);
                }
            }
        }
    }
}
