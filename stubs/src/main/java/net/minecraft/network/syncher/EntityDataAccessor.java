// Stand-in for Minecraft's EntityDataAccessor: only the members this project calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
