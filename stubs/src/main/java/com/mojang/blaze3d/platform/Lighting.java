// Stand-in for Minecraft's Lighting: only the members this project calls.
// Sets no GL state.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }
}
