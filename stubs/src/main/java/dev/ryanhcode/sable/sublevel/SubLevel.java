// Stand-in for Sable's SubLevel (Sable cannot be had here): a ship whose blocks live in its parent
// level at plot coordinates, shown in the world through its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel {

    private final Level level;
    private final Plot plot;
    private final UUID uniqueId = UUID.randomUUID();
    private Pose3dc pose;
    private boolean removed;

    protected SubLevel(Level level, BoundingBox3ic plotBounds, Pose3dc pose) {
        this.level = level;
        this.plot = new Plot(plotBounds);
        this.pose = pose;
        level.subLevels.add(this);
    }

    public Level getLevel() {
        return level;
    }

    public Plot getPlot() {
        return plot;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Pose3dc logicalPose() {
        return pose;
    }

    /** The ship moves. */
    public void setPose(Pose3dc pose) {
        this.pose = pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        level.subLevels.remove(this);
    }

    public static final class Plot {

        private final BoundingBox3ic boundingBox;

        Plot(BoundingBox3ic boundingBox) {
            this.boundingBox = boundingBox;
        }

        public BoundingBox3ic getBoundingBox() {
            return boundingBox;
        }
    }
}
