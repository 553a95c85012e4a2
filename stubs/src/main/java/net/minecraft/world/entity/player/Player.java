// Stand-in for Minecraft's Player (the game cannot be had here): an entity that looks somewhere.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {

    private Vec3 lookAngle = new Vec3(0, 0, 1);

    public Player(Level level) {
        super(level);
    }

    public Vec3 getLookAngle() {
        return lookAngle;
    }

    public void setLookAngle(Vec3 lookAngle) {
        this.lookAngle = lookAngle.normalize();
    }
}
