// Stand-in for Superb Warfare's Javelin missile (SBW cannot be had here): it is spent on a block hit.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class JavelinMissileEntity extends MissileProjectile {

    public JavelinMissileEntity(Level level) {
        super(level);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
