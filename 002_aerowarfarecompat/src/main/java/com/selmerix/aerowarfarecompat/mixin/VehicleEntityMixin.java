package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.SableBridge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sub-level motion compensation for grounded vehicles.
 *
 * <p>At {@code baseTick} TAIL, while the vehicle stands on a sub-level, its position is stored
 * both in world coords and in the sub-level's local frame. On the next tick the local anchor is
 * transformed back to world coords; the difference to the stored world anchor is the sub-level's
 * motion since then, which is subtracted from the vehicle's position.</p>
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", remap = false)
public abstract class VehicleEntityMixin {

    /**
     * Per-entity state. Both anchors are always set or cleared together.
     */
    @Unique private Vec3 aerowarfare$lastWorldAnchor;
    @Unique private Vec3 aerowarfare$lastLocalAnchor;

    @Inject(method = "baseTick", at = @At("TAIL"), require = 0)
    private void aerowarfare$dampenAirshipMotion(CallbackInfo ci) {
        if (!SableBridge.available()) return;
        Entity self = (Entity)(Object) this;
        Level level = self.level();
        // Server side only, so the client-side position is never adjusted here.
        if (level == null || level.isClientSide()) return;

        try {
            Vec3 pos = self.position();
            // Only compensate while the entity is on the ground; otherwise drop the anchors.
            if (!self.onGround()) {
                aerowarfare$lastWorldAnchor = null;
                aerowarfare$lastLocalAnchor = null;
                return;
            }

            // Look up the sub-level just below the entity's feet.
            Vec3 belowPos = pos.subtract(0, 0.1, 0);
            SubLevel sub = Sable.HELPER.getContaining(level, belowPos);
            if (sub == null) {
                aerowarfare$lastWorldAnchor = null;
                aerowarfare$lastLocalAnchor = null;
                return;
            }

            Pose3dc pose = sub.logicalPose();
            // The first grounded tick only records anchors. Example: if the pose moved +0.5 X
            // since the last tick, the delta is (0.5,0,0) and the vehicle is moved 0.5 in -X.
            if (aerowarfare$lastWorldAnchor != null && aerowarfare$lastLocalAnchor != null) {
                Vec3 expectedAirshipDelta = pose.transformPosition(aerowarfare$lastLocalAnchor)
                        .subtract(aerowarfare$lastWorldAnchor);
                // Skips deltas shorter than about 1e-5 blocks.
                if (expectedAirshipDelta.lengthSqr() > 1.0e-10) {
                    self.setPos(
                            pos.x - expectedAirshipDelta.x,
                            pos.y - expectedAirshipDelta.y,
                            pos.z - expectedAirshipDelta.z
                    );
                    // Re-read so the new anchors hold the corrected position.
                    pos = self.position();
                }
            }
            aerowarfare$lastWorldAnchor = pos;
            // The local anchor is taken from the current pose, so next tick's delta covers exactly
            // one tick of pose change.
            aerowarfare$lastLocalAnchor = pose.transformPositionInverse(pos);
        } catch (Throwable ignored) {
        }
    }
}
