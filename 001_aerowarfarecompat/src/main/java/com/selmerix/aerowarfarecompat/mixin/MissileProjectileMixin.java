package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.SableBridge;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes SBW missiles with guide type 1 track Create Aeronautics sub-level
 * targets.
 *
 * <p>During the first ticks we check whether {@code targetPos} sits inside
 * any sub-level (via Sable). If yes, we: (1) cache the sub-level and the
 * target point as a sub-level-local anchor; (2) recompute world
 * {@code targetPos} every tick as {@code subLevel.logicalPose()
 * .transformPosition(localAnchor)} so the missile steers toward the
 * sub-level's current position.</p>
 */
@Pseudo
@Mixin(value = MissileProjectile.class, remap = false)
public abstract class MissileProjectileMixin {

    /**
     * Resolved sub-level we're tracking, or {@code null} if the target
     * isn't inside a sub-level.
     */
    @Unique
    private SubLevel aerowarfare$subLevel;

    /**
     * The target point in the sub-level's local frame. We re-transform
     * this to world coordinates each tick using
     * {@code aerowarfare$subLevel.logicalPose()}, so the missile chases
     * the ship as it rotates/translates.
     */
    @Unique
    private Vec3 aerowarfare$localTargetPos;

    /**
     * Number of bind attempts made so far; binding is tried for at most
     * {@value #AEROWARFARE_BIND_RETRY_TICKS} ticks.
     */
    @Unique
    private int aerowarfare$bindRetries;

    @Unique
    private static final int AEROWARFARE_BIND_RETRY_TICKS = 10;

    /**
     * Runs before SBW's {@code tick()} so the updated {@code targetPos}
     * is in place for this tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void aerowarfare$retargetToSubLevel(CallbackInfo ci) {
        if (!SableBridge.available()) return;
        try {
            MissileProjectile self = (MissileProjectile) (Object) this;
            // Only guide type 1 is retargeted; other guide types keep SBW's targetPos.
            if (self.guideType != 1) return;

            // Re-evaluate targetPos each tick until a sub-level target is
            // found or the retry budget is exhausted.
            if (aerowarfare$subLevel == null && aerowarfare$bindRetries < AEROWARFARE_BIND_RETRY_TICKS) {
                aerowarfare$bindRetries++;
                Vec3 tgt = self.targetPos;
                if (tgt != null && self.level() != null) {
                    SubLevel sub = Sable.HELPER.getContaining(self.level(), tgt);
                    if (sub != null) {
                        aerowarfare$subLevel = sub;
                        // The anchor is fixed at bind time. Any targetPos that SBW writes
                        // afterwards is overwritten each tick.
                        aerowarfare$localTargetPos = sub.logicalPose().transformPositionInverse(tgt);
                    }
                }
            }

            SubLevel sub = aerowarfare$subLevel;
            if (sub == null) return;
            // Rebinding only happens if retry budget remains; otherwise targetPos keeps its last
            // value.
            if (sub.isRemoved()) {
                // Ship vanished — drop the cache so we don't keep
                // overwriting targetPos with stale data.
                aerowarfare$subLevel = null;
                return;
            }
            // Written before SBW's tick body, so steering uses this tick's pose.
            self.targetPos = sub.logicalPose().transformPosition(aerowarfare$localTargetPos);
        } catch (Throwable ignored) {
        }
    }
}
