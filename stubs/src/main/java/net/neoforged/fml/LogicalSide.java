// Stand-in for FML's LogicalSide: only the members this project calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }

    public boolean isServer() { return this == SERVER; }
}
