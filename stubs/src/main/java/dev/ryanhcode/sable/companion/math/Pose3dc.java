// Stand-in for Sable's read-only pose (Sable cannot be had here): plot frame <-> world frame.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public interface Pose3dc {

    /** Plot coordinates to world coordinates. */
    Vec3 transformPosition(Vec3 plotPos);

    /** World coordinates to plot coordinates; the exact inverse of {@link #transformPosition}. */
    Vec3 transformPositionInverse(Vec3 worldPos);
}
