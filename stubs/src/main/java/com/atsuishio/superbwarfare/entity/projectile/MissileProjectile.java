// Stand-in for Superb Warfare's missile base (SBW cannot be had here): each tick it turns toward
// targetPos, then flies on or hits the first block on its way.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class MissileProjectile extends Entity {

    public int guideType;
    public Vec3 targetPos;

    protected MissileProjectile(Level level) {
        super(level);
    }

    public void tick() {
        if (isRemoved()) return;
        Vec3 pos = position();
        Vec3 motion = getDeltaMovement();
        if (targetPos != null) motion = targetPos.subtract(pos).normalize().scale(motion.length());
        setDeltaMovement(motion);
        Vec3 next = pos.add(motion);
        BlockHitResult hit = level().clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) onHitBlock(hit);
        else setPos(next.x, next.y, next.z);
    }

    protected abstract void onHitBlock(BlockHitResult result);
}
