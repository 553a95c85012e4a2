// Stand-in for Sable's client-side sub-level (Sable cannot be had here).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {

    public ClientSubLevel(ClientLevel level, BoundingBox3ic plotBounds, Pose3dc pose) {
        super(level, plotBounds, pose);
    }
}
