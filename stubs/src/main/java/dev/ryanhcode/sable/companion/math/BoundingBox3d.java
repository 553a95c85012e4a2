// Stand-in for Sable's double bounding box (Sable cannot be had here): the box spanning two corners.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public class BoundingBox3d {

    public final Vec3 min;
    public final Vec3 max;

    public BoundingBox3d(Vec3 a, Vec3 b) {
        this.min = new Vec3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
        this.max = new Vec3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public boolean intersects(BoundingBox3d o) {
        return min.x <= o.max.x && o.min.x <= max.x && min.y <= o.max.y && o.min.y <= max.y
                && min.z <= o.max.z && o.min.z <= max.z;
    }
}
