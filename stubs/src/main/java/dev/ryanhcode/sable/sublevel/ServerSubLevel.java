// Stand-in for Sable's server-side sub-level (Sable cannot be had here): it owns a rigid body.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {

    public final PhysicsPipelineBody body;

    /** A {@code mass} of 0 is a body whose mass is not known yet. */
    public ServerSubLevel(ServerLevel level, BoundingBox3ic plotBounds, Pose3dc pose, double mass) {
        super(level, plotBounds, pose);
        this.body = new PhysicsPipelineBody(mass);
    }
}
