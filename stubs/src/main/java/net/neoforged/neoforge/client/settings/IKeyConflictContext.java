// Stand-in for NeoForge's IKeyConflictContext: only the members this project calls.
package net.neoforged.neoforge.client.settings;

/** When a key mapping is active, and which other contexts it shares keys with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
