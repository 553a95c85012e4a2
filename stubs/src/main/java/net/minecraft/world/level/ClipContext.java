// Stand-in for Minecraft's ClipContext (the game cannot be had here). It implements Sable's
// ClipContextExtension, as Sable's mixin does in the game; Level.clip reads those flags.
package net.minecraft.world.level;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext implements ClipContextExtension {

    public enum Block { COLLIDER }

    public enum Fluid { NONE }

    private final Vec3 from;
    private final Vec3 to;
    Predicate<SubLevel> subLevelIgnoring;
    boolean doNotProject;
    SubLevel ignoredSubLevel;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    @Override
    public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) {
        this.subLevelIgnoring = ignoring;
    }

    @Override
    public void sable$setDoNotProject(boolean doNotProject) {
        this.doNotProject = doNotProject;
    }

    @Override
    public void sable$setIgnoredSubLevel(SubLevel subLevel) {
        this.ignoredSubLevel = subLevel;
    }
}
