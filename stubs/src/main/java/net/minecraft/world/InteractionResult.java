// Stand-in for Minecraft's InteractionResult: only the members this project calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
