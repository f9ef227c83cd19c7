// Stand-in for Brigadier's LiteralMessage: only the members this project calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
