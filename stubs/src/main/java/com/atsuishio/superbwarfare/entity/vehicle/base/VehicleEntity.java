// Stand-in for Superb Warfare's vehicle base (SBW cannot be had here): it moves by its own motion.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VehicleEntity extends Entity {

    public VehicleEntity(Level level) {
        super(level);
    }

    public void baseTick() {
        Vec3 next = position().add(getDeltaMovement());
        setPos(next.x, next.y, next.z);
    }
}
