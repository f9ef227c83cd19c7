// Stand-in for Minecraft's VillagerDataHolder: only the members this project calls.
package net.minecraft.world.entity.npc;

public interface VillagerDataHolder {
    VillagerData getVillagerData();

    void setVillagerData(VillagerData data);
}
