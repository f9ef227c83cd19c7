// Stand-in for Brigadier's Message: only the members this project calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
