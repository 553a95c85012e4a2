package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.AerowarfareCompat;
import com.selmerix.aerowarfarecompat.LockState;
import com.selmerix.aerowarfarecompat.SableBridge;
import com.atsuishio.superbwarfare.event.ClientEventHandler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the player's lock-on and {@code noClip} checks work with sub-level
 * (Create Aeronautics ship) blocks.
 *
 * <ol>
 *   <li><b>{@code lockWeaponSeeking}</b> — its {@code Level.clip} is wrapped
 *       with {@link SableBridge#clipMergedWorldCoords}.</li>
 *   <li><b>{@code noClip}</b> — its {@code Level.clip} only hits main-world
 *       blocks via {@link SableBridge#clipMainOnly}.</li>
 * </ol>
 *
 * <h2>Sub-level reference survives ship motion</h2>
 *
 * <p>The locked sub-level and the lock point in its <em>local</em> frame
 * are stored in {@link LockState}. Each call, the anchor is transformed back
 * to world coordinates using the sub-level's current logical pose.</p>
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.event.ClientEventHandler", remap = false)
public abstract class ClientEventHandlerMixin {

    /**
     * Restore {@code ClientEventHandler.lockingPos} from its
     * sub-level-local anchor before the SBW body runs, so the lock
     * follows the sub-level's current position.
     */
    @Inject(method = "lockWeaponSeeking", at = @At("HEAD"), require = 0)
    private static void aerowarfare$refreshLockedPos(Player player, ItemStack stack, CallbackInfo ci) {
        // HEAD, so the SBW body sees the lock at the sub-level's current position this call.
        if (!SableBridge.available()) return;
        // getSubLevel clears the state if the sub-level was removed, which ends the follow.
        SubLevel sub = LockState.getSubLevel();
        if (sub == null) return;
        Vec3 localPos = LockState.getLocalPos();
        // If SBW dropped the lock, the binding is discarded instead of bringing a lock position
        // back.
        if (localPos == null || ClientEventHandler.lockingPos == null) {
            LockState.clear();
            return;
        }
        try {
            Vec3 fresh = sub.logicalPose().transformPosition(localPos);
            ClientEventHandler.lockingPos = fresh;
            AerowarfareCompat.LOGGER.debug(
                "[aerowarfare_compat/lock] refreshed lockingPos -> ({}, {}, {})",
                fresh.x, fresh.y, fresh.z
            );
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat/lock] refresh failed", t);
        }
    }

    /**
     * After the SBW body writes {@code lockingPos}, look up which client
     * sub-level (if any) contains it and anchor it in that sub-level's
     * local frame for use by the refresh hook above.
     */
    @Inject(method = "lockWeaponSeeking", at = @At("TAIL"), require = 0)
    private static void aerowarfare$bindLockedSubLevel(Player player, ItemStack stack, CallbackInfo ci) {
        if (!SableBridge.available()) return;
        Vec3 currentLock = ClientEventHandler.lockingPos;
        // A null lock after the body means the lock ended; clearing lets the next lock bind fresh.
        if (currentLock == null) {
            LockState.clear();
            return;
        }
        // Only the first lock point is anchored. While a binding exists, lockingPos values that
        // SBW writes later are not re-anchored.
        if (LockState.getSubLevel() != null) return;
        try {
            // Only client sub-levels are searched, by position alone.
            ClientSubLevel sub = Sable.HELPER.getContainingClient(currentLock);
            if (sub == null) {
                AerowarfareCompat.LOGGER.debug(
                    "[aerowarfare_compat/lock] lockingPos=({}, {}, {}) not in any client sub-level",
                    currentLock.x, currentLock.y, currentLock.z
                );
                return;
            }
            // Anchor in the local frame so the HEAD hook can rebuild lockingPos after the
            // sub-level moves.
            Vec3 local = sub.logicalPose().transformPositionInverse(currentLock);
            LockState.bind(sub, local);
            AerowarfareCompat.LOGGER.info(
                "[aerowarfare_compat/lock] bound lock to client sub-level {} (local anchor: {}, {}, {})",
                sub.getUniqueId(), local.x, local.y, local.z
            );
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat/lock] bind failed", t);
        }
    }

    // lockWeaponSeeking — wrap the direct Level.clip with merged-raycast.
    @Redirect(
        method = "lockWeaponSeeking",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"),
        require = 0
    )
    private static BlockHitResult aerowarfare$lockOnClip(Level level, ClipContext context) {
        // The lock ray sees both main-world and sub-level blocks. The hit location is always in
        // world coordinates.
        return SableBridge.clipMergedWorldCoords(level, context);
    }

    /**
     * {@code noClip(Entity, Entity)} / {@code noClip(Entity, Vec3)} redirect.
     *
     * <p>Makes {@code noClip()}'s internal clip ignore sub-levels entirely
     * and hit only main-world blocks, so sub-level blocks can't produce
     * a hit there.</p>
     */
    @Redirect(
        method = {
            "noClip(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z",
            "noClip(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;)Z"
        },
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"),
        require = 0
    )
    private static BlockHitResult aerowarfare$noClipMainOnly(Level level, ClipContext context) {
        return SableBridge.clipMainOnly(level, context);
    }
}
