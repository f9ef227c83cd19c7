// Stand-in for Minecraft's SyncedDataHolder: only the members this project calls.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
