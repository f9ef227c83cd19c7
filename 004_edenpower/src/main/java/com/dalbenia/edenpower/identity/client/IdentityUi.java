/*
 * Static access point that ties the identity screens to behavior supplied elsewhere. install()
 * stores rules, points, preferences, a tooltip drawer, callbacks and a confirmation drawer in one
 * Binding, and every static accessor forwards to it. Calling any accessor before install, or
 * installing a second time, throws IllegalStateException.
 */
package com.dalbenia.edenpower.identity.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class IdentityUi {
    /**
     * Rules are fetched from the supplier on each call; the selection draft reads switchCost from
     * them.
     */
    public record Rules(int switchCost, int manaPerExperience, int mageBonusExperience,
                        int discoveryExperience, int mageProficiencyPercent) {
    }

    /**
     * Paired getters and setters for the favorite list and the order list.
     */
    public interface Preferences {
        List<String> favorites();

        void favorites(List<String> favorites);

        List<String> order();

        void order(List<String> order);
    }

    @FunctionalInterface
    public interface PlainTooltip {
        void draw(GuiGraphics graphics, Font font, ResourceLocation icon, List<Component> lines,
                  int left, int top, int width, int height);
    }

    @FunctionalInterface
    public interface ConfirmationDialog {
        void draw(GuiGraphics graphics, Font font, int left, int top, int width, int height,
                  Component title, Component body, int mouseX, int mouseY);
    }

    /**
     * Bundles every callback so install publishes them in one volatile write.
     */
    private record Binding(Supplier<Rules> rules, IntSupplier points, Preferences preferences,
                           PlainTooltip tooltip, Runnable click, Consumer<String> shown,
                           Runnable reject, Consumer<String> select,
                           ConfirmationDialog confirmation) {
    }

    /**
     * install is synchronized so two concurrent calls cannot both pass the null check. Readers
     * rely on the volatile field alone.
     */
    private static volatile Binding binding;

    private IdentityUi() {
    }

    public static synchronized void install(Supplier<Rules> rules, IntSupplier points,
                                            Preferences preferences, PlainTooltip tooltip,
                                            Runnable click, Consumer<String> shown,
                                            Runnable reject, Consumer<String> select,
                                            ConfirmationDialog confirmation) {
        if (binding != null) {
            throw new IllegalStateException("身份界面组合已装配");
        }
        binding = new Binding(Objects.requireNonNull(rules), Objects.requireNonNull(points),
                Objects.requireNonNull(preferences), Objects.requireNonNull(tooltip),
                Objects.requireNonNull(click), Objects.requireNonNull(shown),
                Objects.requireNonNull(reject), Objects.requireNonNull(select),
                Objects.requireNonNull(confirmation));
    }

    /**
     * Reads the field once into a local, so the check and the returned value are the same binding.
     */
    private static Binding binding() {
        Binding value = binding;
        if (value == null) {
            throw new IllegalStateException("身份界面组合尚未装配");
        }
        return value;
    }

    /**
     * A null returned by the rules supplier throws a NullPointerException here.
     */
    public static Rules rules() { return Objects.requireNonNull(binding().rules().get()); }
    public static int points() { return binding().points().getAsInt(); }
    public static Preferences preferences() { return binding().preferences(); }
    public static void click() { binding().click().run(); }
    public static void shown(String identity) { binding().shown().accept(identity); }
    public static void reject() { binding().reject().run(); }
    public static void select(String identity) { binding().select().accept(identity); }

    public static void confirmation(GuiGraphics graphics, Font font, int left, int top, int width,
                                    int height, Component title, Component body,
                                    int mouseX, int mouseY) {
        binding().confirmation().draw(graphics, font, left, top, width, height, title, body,
                mouseX, mouseY);
    }

    /**
     * Forwards to the installed tooltip drawer; the selection draft uses it to draw its docked
     * panel.
     */
    public static void renderLines(GuiGraphics graphics, Font font, ResourceLocation icon,
                                   List<Component> lines, int left, int top, int width,
                                   int height) {
        binding().tooltip().draw(graphics, font, icon, lines, left, top,
                width, height);
    }
}
