// Stand-in for Minecraft's Abilities: only the members this project calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float walkingSpeed = 0.1F;

    public float getWalkingSpeed() { return walkingSpeed; }
}
