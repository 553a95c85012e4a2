package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.AerowarfareCompat;
import com.selmerix.aerowarfarecompat.SableBridge;

import java.util.function.Predicate;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merges sub-level block hits into SBW's {@code ProjectileEntity.rayTraceBlocks} result.
 *
 * <p>{@link SableBridge#clipSubLevels} returns the nearest sub-level block hit; if SBW's own raytrace
 * missed, the sub-level hit is used, otherwise whichever of the two is closer to the ray origin wins.
 * The ignore-predicate is not applied to sub-level hits. {@code require = 0} so a missing target
 * method is skipped instead of failing.</p>
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity", remap = false)
public abstract class ProjectileEntityMixin {

    /**
     * Runs at RETURN so SBW's own result is already in cir and can be compared or replaced.
     */
    @Inject(
            method = "rayTraceBlocks(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/ClipContext;Ljava/util/function/Predicate;)Lnet/minecraft/world/phys/BlockHitResult;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private static void aerowarfare$mergeSubLevelHit(
            Level world,
            ClipContext context,
            Predicate<BlockState> ignorePredicate,
            CallbackInfoReturnable<BlockHitResult> cir
    ) {
        // Without Sable the SBW result is returned as is, with no bridge call.
        if (!SableBridge.available()) {
            return;
        }
        BlockHitResult sbwHit = cir.getReturnValue();
        BlockHitResult subHit = SableBridge.clipSubLevels(world, context);
        if (subHit == null) {
            return; // no sub-level hit — sbw result stands
        }

        // A null result and a MISS are treated alike: any sub-level hit beats no hit.
        if (sbwHit == null || sbwHit.getType() == HitResult.Type.MISS) {
            AerowarfareCompat.LOGGER.debug("[aerowarfare_compat] sub-level hit (sbw missed) at {}", subHit.getLocation());
            cir.setReturnValue(subHit);
            return;
        }

        Vec3 from = context.getFrom();
        // Squared distances order the same as real ones because both are non-negative, so no
        // square root is needed (3 and 4 become 9 and 16).
        double sbwDistSqr = from.distanceToSqr(sbwHit.getLocation());
        double subDistSqr = from.distanceToSqr(subHit.getLocation());
        // Strict less-than means a tie keeps the SBW hit.
        if (subDistSqr < sbwDistSqr) {
            AerowarfareCompat.LOGGER.debug("[aerowarfare_compat] sub-level hit closer than main-world hit");
            cir.setReturnValue(subHit);
        }
    }
}
