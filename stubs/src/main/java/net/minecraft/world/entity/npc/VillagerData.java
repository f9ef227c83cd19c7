// Stand-in for Minecraft's VillagerData: only the members this project calls.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }
}
