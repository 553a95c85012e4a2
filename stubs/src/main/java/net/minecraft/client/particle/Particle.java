// Stand-in for Minecraft's Particle (the game cannot be had here): a client-side point that ages.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected int age;
    protected int lifetime;
    private boolean removed;

    /**
     * Lifetime stays 0 here, unlike Minecraft, whose constructor picks a random lifetime.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public Vec3 getPos() {
        return new Vec3(x, y, z);
    }
}
