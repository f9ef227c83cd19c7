/*
 * Collects load and skill error messages as chat components in one static list and sends them to a
 * player on request. Each message gets a gold "[Eden Power] " prefix and a red translated body
 * built from the namespace and error text. Messages stay until clearErrors, so every printErrors
 * call resends the whole list.
 */
package com.dalbenia.edenpower.impl.server.active;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class ErrorManager {

    private static final List<MutableComponent> ERROR_PRINTS = new ArrayList<>();

    /**
     * Calls with a null namespace or null error are ignored, so nothing half-filled is ever
     * queued.
     */
    public static void registerLoadError(String namespace, String error) {
        if (namespace == null || error == null) {
            return;
        }
        MutableComponent message = Component.literal("[Eden Power] ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable("message.eden_power.error.load_error", namespace, error).withStyle(ChatFormatting.RED));
        ERROR_PRINTS.add(message);
    }

    /**
     * Built like registerLoadError but with the skill_error translation key. Both kinds share one
     * list in insertion order.
     */
    public static void registerSkillError(String namespace, String error) {
        if (namespace == null || error == null) {
            return;
        }
        MutableComponent message = Component.literal("[Eden Power] ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable("message.eden_power.error.skill_error", namespace, error).withStyle(ChatFormatting.RED));
        ERROR_PRINTS.add(message);
    }

    public static void clearErrors() {
        ERROR_PRINTS.clear();
    }

    public static boolean hasErrors() {
        return !ERROR_PRINTS.isEmpty();
    }

    /**
     * Sends a header with the current count, then each stored message. For example, two registered
     * errors produce three chat lines. Nothing is sent when the list is empty.
     */
    public static void printErrors(ServerPlayer serverPlayer) {
        if (ERROR_PRINTS.isEmpty()) {
            return;
        }

        serverPlayer.sendSystemMessage(Component.translatable("message.eden_power.error.loaded_with", ERROR_PRINTS.size()));
        for (MutableComponent component : ERROR_PRINTS) {
            serverPlayer.sendSystemMessage(component);
        }
    }

}
