/*
 * Holds the one set of collaborators that the identity server code calls out to: cost and
 * percentage rules, the commit step for choosing an identity, player notifications and world
 * checks. install must run exactly once before any accessor is used. Each accessor reads the
 * shared volatile binding and throws until it is set, and a second install also throws.
 * requireOwner guards the mutating entry points so they only run on the server's main thread.
 */
package com.dalbenia.edenpower.impl.server.identity;

import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class IdentityConnections {
    /**
     * Written once under the class lock in install and read without locking; volatile makes the
     * finished Binding visible to every thread that reads it.
     */
    private static volatile Binding binding;

    public interface Selection {
        /**
         * IdentityManager.select treats a false result as NOT_ENOUGH_SP and then skips all change
         * events, notifications and messages.
         */
        boolean commit(ServerPlayer player, String professionId, int cost);
    }

    public interface Environment {
        boolean playerPlaced(Level level, BlockPos position);

        void clearPlaced(Level level, BlockPos position);

        boolean eligibleCraft(ServerPlayer player, PlayerEvent.ItemCraftedEvent event);

        boolean knownSpell(String spellId);

        int manaPerExperience();
    }

    public interface Notifications {
        void income(ServerPlayer player);

        void changed(ServerPlayer player);

        void journalChanged(ServerPlayer player);

        void proficiencyChanged(ServerPlayer player, String professionId, int totalPoints, boolean raised);
    }

    /**
     * The suppliers are read at each use, so their values may differ between calls.
     * IdentityManager clamps a negative switch cost to 0, IdentityWisdomLight clamps a negative
     * wisdom percent to 0, and award treats a gain percent of 0 or less as no gain.
     */
    public record Rules(IntSupplier switchCost,
                        ToIntFunction<String> gainPercent,
                        IntSupplier wisdomPercent) {
        public Rules {
            Objects.requireNonNull(switchCost);
            Objects.requireNonNull(gainPercent);
            Objects.requireNonNull(wisdomPercent);
        }
    }

    private record Binding(Rules rules, Selection selection, Notifications notifications, Environment environment) {
    }

    private IdentityConnections() {
    }

    public static synchronized void install(Rules rules,
                                            Selection selection,
                                            Notifications notifications,
                                            Environment environment) {
        if (binding != null) {
            throw new IllegalStateException("身份组合已装配");
        }
        binding = new Binding(Objects.requireNonNull(rules), Objects.requireNonNull(selection),
                Objects.requireNonNull(notifications), Objects.requireNonNull(environment));
    }

    /**
     * Takes one local copy of the field so the null check and the returned value refer to the same
     * Binding.
     */
    private static Binding current() {
        Binding value = binding;
        if (value == null) {
            throw new IllegalStateException("身份组合尚未装配");
        }
        return value;
    }

    public static Rules rules() {
        return current().rules();
    }

    public static Selection selection() {
        return current().selection();
    }

    public static Notifications notifications() {
        return current().notifications();
    }

    public static Environment environment() {
        return current().environment();
    }

    /**
     * Throws when called off the server thread; a null player raises NullPointerException before
     * the thread check runs.
     */
    public static void requireOwner(ServerPlayer player) {
        if (!Objects.requireNonNull(player).serverLevel().getServer().isSameThread()) {
            throw new IllegalStateException("身份命令只能在服务端主线程提交");
        }
    }
}
