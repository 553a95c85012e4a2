package com.selmerix.aerowarfarecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A ship of 12x3x3 planks: its plot holds x 1000..1011, y 64..66, z 0..2, and its pose shows it at
 * x 10..22, y 64..67, z 0..3 in the world until it is moved.
 */
final class Ships {

    static final BoundingBox3i PLOT = new BoundingBox3i(1000, 64, 0, 1011, 66, 2);
    static final BlockState PLANKS = new BlockState("planks");

    private Ships() {}

    static ServerSubLevel server(ServerLevel level, double mass) {
        fill(level);
        return new ServerSubLevel(level, PLOT, at(10), mass);
    }

    static ClientSubLevel client(ClientLevel level) {
        fill(level);
        Minecraft.getInstance().level = level;
        return new ClientSubLevel(level, PLOT, at(10));
    }

    /** The pose that shows the plot's first block column at world x {@code worldX}. */
    static Pose3d at(double worldX) {
        return new Pose3d(worldX - 1000, 0, 0);
    }

    private static void fill(Level level) {
        for (int x = PLOT.minX(); x <= PLOT.maxX(); x++)
            for (int y = PLOT.minY(); y <= PLOT.maxY(); y++)
                for (int z = PLOT.minZ(); z <= PLOT.maxZ(); z++) level.setBlockAndUpdate(new BlockPos(x, y, z), PLANKS);
    }

    static void assertVec(double x, double y, double z, Vec3 actual) {
        assertEquals(x, actual.x, 1e-9, "x of " + actual);
        assertEquals(y, actual.y, 1e-9, "y of " + actual);
        assertEquals(z, actual.z, 1e-9, "z of " + actual);
    }
}
