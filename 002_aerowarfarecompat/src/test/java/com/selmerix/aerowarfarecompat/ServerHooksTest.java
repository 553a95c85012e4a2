/*
 * Builds plank ships on a fresh ServerLevel and checks how Superb Warfare's server hooks treat
 * them: bullet traces against ship and world blocks, a guided target following the ship, a missile
 * hit's velocity kick and block breaking, and vehicles standing on a ship. The bullet and fire
 * helpers drive the traces and missile flights; fire ticks a missile until its hit removes it.
 */
package com.selmerix.aerowarfarecompat;

import static com.selmerix.aerowarfarecompat.Ships.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Bullets, guided missiles, missile hits and vehicles on a server ship. */
class ServerHooksTest {

    /** The impulse scale of a mass of 800 (twice the reference mass). */
    private static final double SCALE_800 = Math.pow(0.5, 0.6);

    private final ServerLevel level = new ServerLevel();

    /**
     * Traces the ship's middle row from x 0. The ignore predicate passes no block, and the
     * ClipContext gets a null entity.
     */
    private BlockHitResult bullet(double toX) {
        return ProjectileEntity.rayTraceBlocks(level, new ClipContext(new Vec3(0, 65.5, 1.5), new Vec3(toX, 65.5, 1.5),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null), state -> false);
    }

    private MissileProjectile fire(MissileProjectile missile, Vec3 from, Vec3 motion) {
        missile.setPos(from.x, from.y, from.z);
        missile.setDeltaMovement(motion);
        // At speed 2 from x 0 the missile reaches the face at 10 within a few ticks; the 100-tick
        // cap stops a missile that never hits.
        for (int tick = 0; tick < 100 && !missile.isRemoved(); tick++) missile.tick();
        return missile;
    }

    @Test
    void bulletHitsTheShipBeforeAFartherWorldBlockOrNone() {
        Ships.server(level, 800);
        level.setBlockAndUpdate(new BlockPos(30, 65, 1), new BlockState("stone"));
        // With toX 40 the ship's face at 10 is nearer than the stone at 30, and with toX 25 the
        // ray ends before the stone. Both must report the ship's plot block 1000, not a world
        // position.
        for (double toX : new double[] {40, 25}) {
            BlockHitResult hit = bullet(toX);
            assertVec(10, 65.5, 1.5, hit.getLocation());
            assertEquals(new BlockPos(1000, 65, 1), hit.getBlockPos());
        }
    }

    @Test
    void equallyNearWorldBlockBeatsTheShip() {
        Ships.server(level, 800);
        // World block 10 spans x 10..11, so its face is as near as the ship's face, and the world
        // hit must win the tie.
        level.setBlockAndUpdate(new BlockPos(10, 65, 1), new BlockState("stone"));
        assertEquals(new BlockPos(10, 65, 1), bullet(40).getBlockPos());
    }

    @Test
    void guidedMissileTargetFollowsTheShip() {
        ServerSubLevel ship = Ships.server(level, 800);
        JavelinMissileEntity guided = new JavelinMissileEntity(level);
        JavelinMissileEntity unguided = new JavelinMissileEntity(level);
        JavelinMissileEntity late = new JavelinMissileEntity(level);
        // late is guided too, but it holds a target at the origin for ten ticks before it is aimed
        // at the ship. Only guided, aimed at the ship from its first target, is expected to be
        // carried, and unguided (guideType 2) keeps its target.
        guided.guideType = late.guideType = 1;
        unguided.guideType = 2;
        late.targetPos = new Vec3(0, 0, 0);
        for (int tick = 0; tick < 10; tick++) late.tick();
        for (MissileProjectile missile : new MissileProjectile[] {guided, unguided, late}) {
            // World x 15.5 is inside plot column 1005, so after the one-block move the guided
            // target must read 16.5.
            missile.targetPos = new Vec3(15.5, 65.5, 1.5);
            missile.tick();
        }

        ship.setPose(Ships.at(11));
        for (MissileProjectile missile : new MissileProjectile[] {guided, unguided, late}) missile.tick();
        assertVec(16.5, 65.5, 1.5, guided.targetPos);
        assertVec(15.5, 65.5, 1.5, unguided.targetPos);
        assertVec(15.5, 65.5, 1.5, late.targetPos);
    }

    @ParameterizedTest
    @ValueSource(classes = {JavelinMissileEntity.class, IglaMissileEntity.class})
    void missileHitKicksTheShipByItsMassAndBreaksBlocksWithinSix(Class<? extends MissileProjectile> type) throws Exception {
        ServerSubLevel ship = Ships.server(level, 800);
        fire(type.getConstructor(Level.class).newInstance(level), new Vec3(0, 65.5, 1.5), new Vec3(2, 0, 0));

        // SCALE_800 = 0.5^0.6 ≈ 0.660, so the expected push is about 9.24 along +x and the
        // expected spin about -1.45 about z.
        assertVec(14 * SCALE_800, 0, 0, toVec(ship.body.linearVelocity));
        assertVec(0, 0, -2.2 * SCALE_800, toVec(ship.body.angularVelocity));
        // Plot column 1006 on the hit row and the corner block (1004, 64, 0) must be broken, while
        // column 1007 is kept.
        assertTrue(level.getBlockState(new BlockPos(1006, 65, 1)).isAir());
        assertTrue(level.getBlockState(new BlockPos(1004, 64, 0)).isAir());
        assertEquals(Ships.PLANKS, level.getBlockState(new BlockPos(1007, 65, 1)));
    }

    @Test
    void impulseScaleFallsBackToPlotVolumeAndIsClamped() {
        // 20x5x6 = 600 blocks, twice the reference volume: the same scale as twice the reference mass.
        ServerSubLevel unknownMass = new ServerSubLevel(level, new BoundingBox3i(1000, 64, 0, 1019, 68, 5), Ships.at(10), 0);
        ServerSubLevel light = new ServerSubLevel(level, Ships.PLOT, Ships.at(40), 1);
        ServerSubLevel heavy = new ServerSubLevel(level, Ships.PLOT, Ships.at(70), 1e9);
        // Nothing fills the plots, so this plank is the only block. All three plots cover (1000,
        // 65, 1), so the plank shows at world x 10, 40 and 70.
        level.setBlockAndUpdate(new BlockPos(1000, 65, 1), Ships.PLANKS);
        for (double x : new double[] {0, 30, 60}) {
            fire(new JavelinMissileEntity(level), new Vec3(x, 65.5, 1.5), new Vec3(2, 0, 0));
            // The hit breaks the plank, so it is put back before the next ship is struck.
            level.setBlockAndUpdate(new BlockPos(1000, 65, 1), Ships.PLANKS);
        }
        assertEquals(14 * SCALE_800, unknownMass.body.linearVelocity.x, 1e-9);
        // Masses of 1 and 1e9 both lie past the clamp, so their scales are its bounds, 1.5 and
        // 0.05.
        assertEquals(14 * 1.5, light.body.linearVelocity.x, 1e-9);
        assertEquals(14 * 0.05, heavy.body.linearVelocity.x, 1e-9);
    }

    @Test
    void verticalHitSpinsAboutX() {
        ServerSubLevel ship = Ships.server(level, 800);
        // The missile falls from y 80 onto the ship's top face (y 67) over plot column 1005.
        fire(new JavelinMissileEntity(level), new Vec3(15.5, 80, 1.5), new Vec3(0, -2, 0));
        assertVec(0, -14 * SCALE_800, 0, toVec(ship.body.linearVelocity));
        assertVec(2.2 * SCALE_800, 0, 0, toVec(ship.body.angularVelocity));
    }

    @Test
    void groundedVehicleIsMovedByMinusTheShipMotionAndAnAirborneOneDropsItsAnchors() {
        ServerSubLevel ship = Ships.server(level, 800);
        VehicleEntity vehicle = new VehicleEntity(level);
        vehicle.setPos(15.5, 67, 1.5);
        vehicle.setOnGround(true);
        vehicle.baseTick();
        ship.setPose(Ships.at(11));
        vehicle.baseTick();
        // After the ship moves one block toward +x, the grounded vehicle is expected one block
        // back, at 14.5.
        assertVec(14.5, 67, 1.5, vehicle.position());

        // One airborne tick must drop the anchors, so the next ship move leaves the vehicle at
        // 14.5 even once it is grounded again.
        vehicle.setOnGround(false);
        vehicle.baseTick();
        ship.setPose(Ships.at(12));
        vehicle.setOnGround(true);
        vehicle.baseTick();
        assertVec(14.5, 67, 1.5, vehicle.position());
    }

    /**
     * The body velocities are JOML vectors, but assertVec takes a Vec3.
     */
    private static Vec3 toVec(org.joml.Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
