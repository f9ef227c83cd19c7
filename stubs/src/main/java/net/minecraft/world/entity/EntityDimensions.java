// Stand-in for Minecraft's EntityDimensions: only the members this project calls.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 pos) {
        float w = width / 2;
        return new net.minecraft.world.phys.AABB(pos.x - w, pos.y, pos.z - w, pos.x + w, pos.y + height, pos.z + w);
    }

    public EntityDimensions scale(float f) {
        return new EntityDimensions(width * f, height * f);
    }
}
