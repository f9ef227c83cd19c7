// Stand-in for Sodium's CancellationToken: only the members this project calls.
package net.caffeinemc.mods.sodium.client.util.task;

public interface CancellationToken {
    boolean isCancelled();
}
