// Stand-in for Sable's entry point (Sable cannot be had here): sub-level lookups by box and point.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Sable {

    public static final Helper HELPER = new Helper();

    private Sable() {}

    public static final class Helper {

        /** Sub-levels whose world-space bounds overlap {@code box}. */
        public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
            List<SubLevel> found = new ArrayList<>();
            for (SubLevel sub : level.subLevels) {
                BoundingBox3ic b = sub.getPlot().getBoundingBox();
                Pose3dc pose = sub.logicalPose();
                double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
                double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                for (int corner = 0; corner < 8; corner++) {
                    Vec3 c = pose.transformPosition(new Vec3((corner & 1) == 0 ? b.minX() : b.maxX() + 1,
                            (corner & 2) == 0 ? b.minY() : b.maxY() + 1, (corner & 4) == 0 ? b.minZ() : b.maxZ() + 1));
                    double[] v = {c.x, c.y, c.z};
                    for (int a = 0; a < 3; a++) {
                        lo[a] = Math.min(lo[a], v[a]);
                        hi[a] = Math.max(hi[a], v[a]);
                    }
                }
                BoundingBox3d world = new BoundingBox3d(new Vec3(lo[0], lo[1], lo[2]), new Vec3(hi[0], hi[1], hi[2]));
                if (world.intersects(box)) found.add(sub);
            }
            return found;
        }

        /** The sub-level whose plot blocks hold the world point {@code pos}, or {@code null}. */
        public SubLevel getContaining(Level level, Vec3 pos) {
            for (SubLevel sub : level.subLevels) {
                Vec3 p = sub.logicalPose().transformPositionInverse(pos);
                BoundingBox3ic b = sub.getPlot().getBoundingBox();
                if (p.x >= b.minX() && p.x <= b.maxX() + 1 && p.y >= b.minY() && p.y <= b.maxY() + 1
                        && p.z >= b.minZ() && p.z <= b.maxZ() + 1) return sub;
            }
            return null;
        }

        /** {@link #getContaining} over the current client level. */
        public ClientSubLevel getContainingClient(Vec3 pos) {
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? null : (ClientSubLevel) getContaining(level, pos);
        }
    }
}
