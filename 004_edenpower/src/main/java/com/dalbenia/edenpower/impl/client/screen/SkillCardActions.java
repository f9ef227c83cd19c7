package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.ability.client.AbilityPageState;
import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tools.StringTools;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.SkillQueries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Skill-card actions: buy/refund checks, purchase tooltip action lines, and
 * dispatch of the resulting C2S request through {@link AbilityPageActions.Sink}
 * together with the optimistic client mutation.
 */
final class SkillCardActions {

    private SkillCardActions() {}

    /** Left Shift turns buy and refund into their bulk forms. */
    static boolean isShiftPressed() {
        return UiModifiers.leftShift();
    }

    static net.minecraft.resources.ResourceLocation resolveIcon(Skill skill) {
        return SkillIconCache.SHARED.resolve(skill.getIcon(), SkillWidget.DEFAULT_ICON);
    }

    /**
     * Whether purchasing is enabled is read from the current page state on every call.
     */
    static boolean canBuy(Skill skill, SkillContext ctx) {
        return SkillQueries.canBuy(skill, ctx, AbilityPageState.source().purchaseEnabled());
    }

    // ---- tooltip action lines ----

    /**
     * Purchase tooltip action lines; {@code max} shows the buy-to-max line instead of
     * the plain buy line. Returns the insufficient-points lines when only points are
     * missing, or null when the skill cannot be bought.
     */
    @Nullable
    static List<Component> purchaseActionLines(Skill skill, SkillContext ctx, boolean max) {
        // Read once so the insufficient-points check and the buy check see the same flag.
        final boolean purchaseEnabled = AbilityPageState.source().purchaseEnabled();
        final List<Component> insufficient = insufficientPointsLines(skill, ctx, purchaseEnabled);
        // Missing points takes priority: the red lines replace the buy line instead of hiding it.
        if (insufficient != null) {
            return insufficient;
        }
        if (!SkillQueries.canBuy(skill, ctx, purchaseEnabled)) {
            return null;
        }
        // Copied into a new ArrayList, so the returned list is mutable.
        return new java.util.ArrayList<>(StringTools.getTooltipAction(skill, ctx.skillLvl(), Enums.TooltipType.PURCHASE, true, max));
    }

    /**
     * If this is an in-tree next-level purchase that fails solely due to insufficient
     * points, returns the two red "insufficient points" lines (status + required).
     */
    @Nullable
    static List<Component> insufficientPointsLines(Skill skill, SkillContext ctx, boolean purchaseEnabled) {
        // A negative level is treated as not in the tree. A skill that is already buyable needs no
        // warning.
        if (ctx.skillLvl() < 0 || SkillQueries.canBuy(skill, ctx, purchaseEnabled)) {
            return null;
        }
        // Same context with the third field set to Integer.MAX_VALUE. If the skill becomes
        // buyable, points were the only thing blocking it.
        final SkillContext funded = new SkillContext(ctx.skillLvl(), ctx.playerLvl(), Integer.MAX_VALUE, ctx.ownedSkillIds());
        if (!SkillQueries.canBuy(skill, funded, purchaseEnabled)) {
            return null;
        }
        // The price is for the next level: at level 2 this shows the cost of level 3.
        final int needed = skill.getPrice(ctx.skillLvl() + 1);
        return List.of(
                Component.translatable("gui.eden_power.purchase.insufficient_points").withStyle(ChatFormatting.RED),
                Component.translatable("gui.eden_power.purchase.required_points", needed).withStyle(ChatFormatting.RED));
    }

    static boolean canRefund(Skill skill, SkillContext ctx) {
        return SkillQueries.canRefund(skill, ctx);
    }

    // ---- dispatch (optimistic local mutation + C2S) ----

    static void buy(Skill skill, boolean max) {
        perform(skill, max ? AbilityPageActions.Action.BUY_MAX
                            : AbilityPageActions.Action.BUY);
    }

    static void refund(Skill skill, boolean max) {
        perform(skill, max ? AbilityPageActions.Action.REFUND_MAX
                            : AbilityPageActions.Action.REFUND);
    }

    static void toggleBookmark(Skill skill) {
        perform(skill, AbilityPageActions.Action.BOOKMARK);
        // Runs after perform, so the sink already holds the predicted bookmark state.
        AbilityPageActions.sink().bookmarksChanged();
    }

    static void toggle(Skill skill) {
        perform(skill, AbilityPageActions.Action.TOGGLE);
    }

    /**
     * Dispatches a card action: click sound, optimistic local mutation, and the C2S
     * packet.
     */
    private static void perform(Skill skill, AbilityPageActions.Action action) {
        final AbilityPageActions.Sink sink = AbilityPageActions.sink();
        sink.click();
        // The prediction comes before the send so the card shows the result at once; the server's
        // reply may still differ.
        sink.predict(skill, action);
        // The skill id is sent lower-cased.
        sink.send(skill.getID().toLowerCase(), action);
    }

}
