// Stand-in for Sable's pose (Sable cannot be had here): world = orientation * plot + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record Pose3d(Vector3dc position, Quaterniondc orientation) implements Pose3dc {

    public Pose3d(double x, double y, double z) {
        this(new Vector3d(x, y, z), new Quaterniond());
    }

    @Override
    public Vec3 transformPosition(Vec3 plotPos) {
        Vector3d v = orientation.transform(JOMLConversion.toJOML(plotPos)).add(position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 worldPos) {
        Vector3d v = orientation.transformInverse(JOMLConversion.toJOML(worldPos).sub(position));
        return new Vec3(v.x, v.y, v.z);
    }
}
