// Stand-in for Superb Warfare's bullet entity (SBW cannot be had here): its block ray trace, which
// knows the main world only.
package com.atsuishio.superbwarfare.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ProjectileEntity {

    /** The first main-world block along the context's ray, passing blocks that {@code ignore} matches. */
    public static BlockHitResult rayTraceBlocks(Level level, ClipContext context, Predicate<BlockState> ignore) {
        return level.traverseBlocks(context.getFrom(), context.getTo(), ignore);
    }
}
