package com.selmerix.aerowarfarecompat.mixin;

import com.selmerix.aerowarfarecompat.AerowarfareCompat;
import com.selmerix.aerowarfarecompat.SableBridge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds sub-level support to SBW's {@code BulletDecalParticle}.
 *
 * <p>If the decal's position lies inside a sub-level, the decal is bound to
 * that sub-level so:
 * <ul>
 *   <li>The decal stays attached as the sub-level moves (the particle's
 *       X/Y/Z get re-derived from its local position every tick).</li>
 *   <li>The decal's {@code shouldRemove()} is forced to {@code false}
 *       while the bound sub-level still exists.</li>
 * </ul>
 * When the bound sub-level is removed, the decal is removed too.</p>
 *
 * <p>Injections use {@code require = 0}, so missing targets don't fail
 * mod load.</p>
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.particle.BulletDecalParticle", remap = false)
public abstract class BulletDecalParticleMixin {

    @Unique
    private boolean aerowarfare$bindAttempted;

    @Unique
    private SubLevel aerowarfare$subLevel;

    @Unique
    private Vec3 aerowarfare$localPos;

    /**
     * Tries binding once, then forces {@code shouldRemove} to false while
     * the bound sub-level still exists.
     */
    @Inject(method = "shouldRemove", at = @At("HEAD"), cancellable = true, require = 0)
    private void aerowarfare$bindAndKeepAlive(CallbackInfoReturnable<Boolean> cir) {
        // Binding is tried only on the first shouldRemove call. A decal outside every sub-level at
        // that moment never binds later.
        if (!this.aerowarfare$bindAttempted) {
            this.aerowarfare$bindAttempted = true;
            this.aerowarfare$tryBind();
        }
        SubLevel sub = this.aerowarfare$subLevel;
        if (sub == null) return;
        // Once the sub-level is removed, SBW's own shouldRemove decides; tick removes the decal as
        // well.
        if (sub.isRemoved()) return;
        // Returning false overrides SBW's own lifetime check for as long as the sub-level exists.
        cir.setReturnValue(false);
    }

    @Unique
    private void aerowarfare$tryBind() {
        if (!SableBridge.available()) return;
        try {
            ParticleAccessor accessor = (ParticleAccessor) this;
            ClientLevel level = accessor.aerowarfare$getLevel();
            Vec3 worldPos = new Vec3(
                accessor.aerowarfare$getX(),
                accessor.aerowarfare$getY(),
                accessor.aerowarfare$getZ()
            );
            // Uses the particle's world position at bind time; the local anchor stays fixed from
            // then on.
            SubLevel sub = Sable.HELPER.getContaining(level, worldPos);
            if (sub == null) return;
            this.aerowarfare$subLevel = sub;
            // Stored in the local frame so tick can re-place the decal after the sub-level moves
            // or rotates.
            this.aerowarfare$localPos = sub.logicalPose().transformPositionInverse(worldPos);
            AerowarfareCompat.LOGGER.debug(
                "[aerowarfare_compat] decal bound to sub-level {} at world {}",
                sub.getUniqueId(), worldPos
            );
        } catch (Throwable t) {
            AerowarfareCompat.LOGGER.warn("[aerowarfare_compat] decal bind failed", t);
        }
    }

    /**
     * TAIL, so this repositioning comes after anything SBW's tick did to X/Y/Z.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void aerowarfare$followSubLevel(CallbackInfo ci) {
        SubLevel sub = this.aerowarfare$subLevel;
        if (sub == null) return;
        Particle self = (Particle) (Object) this;
        if (sub.isRemoved()) {
            self.remove();
            return;
        }
        // If the pose fails, the decal stays at its last position for this tick.
        try {
            Vec3 newWorldPos = sub.logicalPose().transformPosition(this.aerowarfare$localPos);
            ParticleAccessor accessor = (ParticleAccessor) self;
            accessor.aerowarfare$setX(newWorldPos.x);
            accessor.aerowarfare$setY(newWorldPos.y);
            accessor.aerowarfare$setZ(newWorldPos.z);
        } catch (Throwable ignored) {}
    }
}
