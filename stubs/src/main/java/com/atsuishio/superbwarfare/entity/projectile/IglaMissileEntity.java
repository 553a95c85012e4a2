// Stand-in for Superb Warfare's Igla missile (SBW cannot be had here): it is spent on a block hit.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class IglaMissileEntity extends MissileProjectile {

    public IglaMissileEntity(Level level) {
        super(level);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
