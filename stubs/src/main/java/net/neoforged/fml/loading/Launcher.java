// Stand-in for NeoForge's mod loading (NeoForge's loader cannot be had here), second half: the
// start. For each mod in a neoforge.mods.toml it finds the class annotated @Mod with that mod id
// beside the file and constructs it with a mod event bus, as NeoForge does; then it plays one short
// scene through the stand-in game, as a player would, and prints what each part of it did.
package net.neoforged.fml.loading;

import com.atsuishio.superbwarfare.client.particle.BulletDecalParticle;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.electronwill.nightconfig.core.Config;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        for (Map.Entry<URL, Config> modsToml : MixinAgent.modsTomls().entrySet()) {
            for (Config mod : modsToml.getValue().<List<Config>>get("mods")) {
                construct(modsToml.getKey(), mod.get("modId"), BusBuilder.builder().build());
            }
        }
        scene();
    }

    private static void construct(URL modsToml, String modId, IEventBus modBus) throws Exception {
        URI uri = modsToml.toURI();
        if ("jar".equals(uri.getScheme())) FileSystems.newFileSystem(uri, Map.of());
        try (Stream<Path> files = Files.walk(Path.of(uri).getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (a.desc.equals(Type.getDescriptor(Mod.class)) && modId.equals(a.values.get(1))) {
                        // Only a public constructor taking exactly one IEventBus is looked up, so
                        // a mod class without one fails here; NeoForge also accepts mod
                        // constructors that take other parameters, such as a ModContainer or a
                        // Dist.
                        Class.forName(Type.getObjectType(node.name).getClassName())
                                .getConstructor(IEventBus.class).newInstance(modBus);
                    }
                }
            }
        }
    }

    /**
     * A ship of 12x3x3 planks, its plot at x 1000..1011 and shown from x 10 in the world, on the
     * server and on the client, with a stone block at x 30 behind it.
     */
    private static void scene() {
        ServerLevel server = new ServerLevel();
        ClientLevel client = new ClientLevel();
        Minecraft.getInstance().level = client;
        BoundingBox3i plot = new BoundingBox3i(1000, 64, 0, 1011, 66, 2);
        for (Level level : List.of(server, client)) {
            level.setBlockAndUpdate(new BlockPos(30, 65, 1), new BlockState("stone"));
            for (int x = 1000; x <= 1011; x++)
                for (int y = 64; y <= 66; y++)
                    for (int z = 0; z <= 2; z++) level.setBlockAndUpdate(new BlockPos(x, y, z), new BlockState("planks"));
        }
        ServerSubLevel serverShip = new ServerSubLevel(server, plot, new Pose3d(-990, 0, 0), 800);
        ClientSubLevel clientShip = new ClientSubLevel(client, plot, new Pose3d(-990, 0, 0));
        Vec3 eye = new Vec3(0, 65.5, 1.5);

        var bullet = ProjectileEntity.rayTraceBlocks(server,
                new ClipContext(eye, eye.add(40, 0, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null), s -> false);
        System.out.println("bullet: hits " + server.getBlockState(bullet.getBlockPos()) + " " + bullet.getBlockPos()
                + " at world " + bullet.getLocation());

        Player player = new Player(client);
        player.setPos(eye.x, eye.y, eye.z);
        player.setLookAngle(new Vec3(1, 0, 0));
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        Vec3 locked = ClientEventHandler.lockingPos;
        clientShip.setPose(new Pose3d(-988, 0, 0));
        ClientEventHandler.lockWeaponSeeking(player, ItemStack.EMPTY);
        System.out.println("lock-on: locked at " + locked + ", after the ship moved 2 along x: " + ClientEventHandler.lockingPos);

        Player across = new Player(client);
        across.setPos(40, 65.5, 1.5);
        System.out.println("line of sight across the ship is clear: " + ClientEventHandler.noClip(player, new Vec3(25, 65.5, 1.5))
                + "; through the stone block: " + ClientEventHandler.noClip(player, across));

        VehicleEntity vehicle = new VehicleEntity(server);
        vehicle.setPos(20.5, 67, 1.5);
        vehicle.setOnGround(true);
        vehicle.baseTick();
        serverShip.setPose(new Pose3d(-989, 0, 0));
        vehicle.baseTick();
        System.out.println("vehicle: on the ship that moved 1 along x, now at " + vehicle.position());

        JavelinMissileEntity missile = new JavelinMissileEntity(server);
        missile.setPos(0, 80, 1.5);
        missile.setDeltaMovement(new Vec3(1.5, 0, 0));
        missile.guideType = 1;
        missile.targetPos = new Vec3(11.5, 65.5, 1.5);
        missile.tick();
        serverShip.setPose(new Pose3d(-988, 0, 0));
        missile.tick();
        System.out.println("missile: target on the ship that moved 1 along x is now " + missile.targetPos);
        for (int tick = 0; tick < 100 && !missile.isRemoved(); tick++) missile.tick();
        int left = 0;
        for (int x = 1000; x <= 1011; x++)
            for (int y = 64; y <= 66; y++)
                for (int z = 0; z <= 2; z++) left += server.getBlockState(new BlockPos(x, y, z)).isAir() ? 0 : 1;
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        System.out.println("missile hit: ship velocity " + serverShip.body.linearVelocity.toString(format) + ", spin "
                + serverShip.body.angularVelocity.toString(format) + ", plot blocks left " + left + " of 108");

        BulletDecalParticle decal = new BulletDecalParticle(client, 12, 65.5, 1.5, 3);
        for (int tick = 0; tick < 5; tick++) decal.tick();
        clientShip.setPose(new Pose3d(-987, 0, 0));
        decal.tick();
        Vec3 followed = decal.getPos();
        clientShip.remove();
        decal.tick();
        System.out.println("decal: alive past its lifetime, moved with the ship to " + followed
                + "; alive after the ship was removed: " + decal.isAlive());
    }
}
