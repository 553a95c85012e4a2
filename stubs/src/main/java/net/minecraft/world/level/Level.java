// Stand-in for Minecraft's Level (the game cannot be had here): blocks by position and a block ray
// cast. Its sub-level list and the projection in clip stand in for what Sable adds to the game.
package net.minecraft.world.level;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {

    /** The sub-levels of this level; their blocks live in this level at plot coordinates. */
    public final List<SubLevel> subLevels = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final boolean clientSide;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return !getBlockState(pos).isAir() && setBlockAndUpdate(pos, BlockState.AIR);
    }

    /**
     * The nearest block hit along the context's ray: this level's own blocks, then, unless the
     * context is marked do-not-project, each sub-level it does not ignore, traced in its plot frame
     * and returned in world coordinates.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        BlockHitResult best = traverseBlocks(from, context.getTo(), state -> false);
        if (context.doNotProject) return best;
        for (SubLevel sub : subLevels) {
            if (sub == context.ignoredSubLevel
                    || (context.subLevelIgnoring != null && context.subLevelIgnoring.test(sub))) continue;
            Pose3dc pose = sub.logicalPose();
            BlockHitResult hit = traverseBlocks(pose.transformPositionInverse(from),
                    pose.transformPositionInverse(context.getTo()), state -> false);
            if (hit.getType() == HitResult.Type.MISS) continue;
            Vec3 at = pose.transformPosition(hit.getLocation());
            if (best.getType() == HitResult.Type.MISS
                    || from.distanceToSqr(at) < from.distanceToSqr(best.getLocation())) {
                best = new BlockHitResult(at, hit.getDirection(), hit.getBlockPos(), hit.isInside());
            }
        }
        return best;
    }

    /** Walks the ray block by block and returns the first non-air block that {@code skip} lets through. */
    public BlockHitResult traverseBlocks(Vec3 from, Vec3 to, Predicate<BlockState> skip) {
        Vec3 d = to.subtract(from);
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] dir = {d.x, d.y, d.z};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir[a]);
            next[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY
                    : (dir[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * step[a];
        }
        Direction[][] faces = {{Direction.EAST, Direction.WEST}, {Direction.UP, Direction.DOWN},
                {Direction.SOUTH, Direction.NORTH}};
        Direction face = null;
        double t = 0;
        while (t <= 1) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = getBlockState(pos);
            if (!state.isAir() && !skip.test(state)) {
                return new BlockHitResult(from.add(d.scale(t)), face == null ? Direction.UP : face, pos, face == null);
            }
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[a];
            next[a] += step[a];
            cell[a] += dir[a] > 0 ? 1 : -1;
            face = faces[a][dir[a] > 0 ? 1 : 0];
        }
        return BlockHitResult.miss(to, Direction.UP, new BlockPos(Mth.floor(to.x), Mth.floor(to.y), Mth.floor(to.z)));
    }
}
