/*
 * Draws a HUD layer showing a small hotbar-style plate for every bound skill still cooling down.
 * Each plate shows the skill icon, a dark cover that shrinks with the remaining fraction, and the
 * rounded-up seconds left. Entries come from the wheel loadout and cooldown store and are rebuilt
 * only when the bound list instance or the cooldown revision changes. Plate positions come from
 * ActiveSkillCooldownLayout and are recomputed on a change of GUI size, entry count, font revision
 * or experience level, since the width of the level number narrows the room left of the hotbar.
 * All caches are static, and clear resets them.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;
import com.dalbenia.edenpower.spell.client.SpellHudEnvironment;
import com.dalbenia.edenpower.spell.client.SpellIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

/** Draws cooldown plates for bound skills beside the hotbar. */
public final class ActiveSkillCooldownHudOverlay implements LayeredDraw.Layer
{
    public record Entry(String id, int remainingTicks, int totalTicks)
    {
    }

    private static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hud/hotbar");
    private static final int COVER = 0x88000000;
    private static List<Entry> cachedEntries = List.of();
    private static List<String> cachedBounded;
    /**
     * Long.MIN_VALUE marks no revision yet; with the null list it forces the first entries() call
     * to rebuild.
     */
    private static long cachedRevision = Long.MIN_VALUE;

    private static ActiveSkillCooldownLayout.Layout cachedLayout;
    /**
     * Inputs the cached layout was computed from; experienceWidth is the pixel width of the level
     * number, zero at level 0.
     */
    private static int layoutWidth, layoutHeight, layoutCount, experienceLevel, experienceWidth;
    /**
     * Font revision that the cached seconds labels and widths were measured with.
     */
    private static long textEnvironment = Long.MIN_VALUE;
    /**
     * Seconds labels cached per plate index, sized for two full rows of columns; secondsValue
     * holds the number each label shows and secondsWidth its measured width.
     */
    private static final String[] secondsText = new String[ActiveSkillCooldownLayout.MAX_COLUMNS * 2];
    private static final long[] secondsValue = new long[secondsText.length];
    private static final int[] secondsWidth = new int[secondsText.length];

    public static void clear()
    {
        cachedEntries = List.of();
        cachedBounded = null;
        cachedRevision = Long.MIN_VALUE;
        cachedLayout = null;
        textEnvironment = Long.MIN_VALUE;
        Arrays.fill(secondsText, null);
    }

    /** Cached by bound-skill list identity and cooldown revision. */
    public static List<Entry> entries()
    {
        List<String> bounded = SpellWheelLoadout.boundedSkills();
        long revision = SpellCooldowns.cooldownRevision();
        if (cachedBounded == bounded && cachedRevision == revision) return cachedEntries;
        List<Entry> next = new ArrayList<>();
        for (String id : bounded)
        {
            int ticks = SpellCooldowns.getRemainingTicks(id);
            // Only skills with time left get an entry, so the order follows the bound order with
            // finished skills skipped.
            if (ticks > 0) next.add(new Entry(id, ticks, SpellCooldowns.getTotalTicks(id)));
        }
        // An immutable copy is cached so callers of entries() cannot alter the shared list.
        cachedEntries = List.copyOf(next);
        cachedBounded = bounded;
        cachedRevision = revision;
        return cachedEntries;
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker)
    {
        // Runs before the visibility checks, so it happens on every frame the layer is invoked,
        // even when nothing is drawn.
        SpellHudEnvironment.source().syncLifecycle();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null ||
            minecraft.screen != null || minecraft.options.hideGui || minecraft.player.isSpectator()) return;
        List<Entry> values = entries();
        if (values.isEmpty()) return;
        var font = minecraft.font;
        long fontRevision = HudTextMetrics.revision();
        // A font or level change invalidates the layout, because the level number's width feeds
        // the left limit of the plates.
        if (textEnvironment != fontRevision || experienceLevel != minecraft.player.experienceLevel)
        {
            experienceLevel = minecraft.player.experienceLevel;
            experienceWidth = experienceLevel > 0 ? font.width(Integer.toString(experienceLevel)) : 0;
            cachedLayout = null;
        }
        // Only a font change drops the seconds labels, since their widths were measured with the
        // old font.
        if (textEnvironment != fontRevision) Arrays.fill(secondsText, null);
        textEnvironment = fontRevision;
        if (cachedLayout == null || layoutWidth != graphics.guiWidth() || layoutHeight != graphics.guiHeight() ||
            layoutCount != values.size())
        {
            layoutWidth = graphics.guiWidth();
            layoutHeight = graphics.guiHeight();
            layoutCount = values.size();
            cachedLayout = ActiveSkillCooldownLayout.calculate(layoutWidth, layoutHeight,
                    layoutCount, experienceWidth);
        }
        ActiveSkillCooldownLayout.Layout layout = cachedLayout;
        // Zero columns means there is no room even after the fallback row, so nothing is drawn.
        if (layout.columns() == 0) return;

        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int index = 0;
        // Color and blend are restored in finally so later layers never inherit this layer's
        // state, even if drawing throws.
        try
        {
            for (; index < values.size(); index++)
            {
                int x = layout.x(index);
                int y = layout.y(index);
                // Rows that would start above the top of the screen are skipped.
                if (y < 0) continue;
                drawSlot(graphics, font, values.get(index), x, y, index);
            }
        }
        finally
        {
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.disableBlend();
        }
    }

    private static void drawSlot(GuiGraphics graphics, net.minecraft.client.gui.Font font, Entry entry,
                                 int x, int y, int index)
    {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Builds a 22-wide plate from the hotbar sprite: 11 columns from its left end and 11
        // columns starting at u 171 from its right end, so both capped edges show.
        graphics.blitSprite(HOTBAR, 182, 22, 0, 0, x, y, ActiveSkillCooldownLayout.SLOT_SIZE / 2, 22);
        graphics.blitSprite(HOTBAR, 182, 22, 171, 0, x + ActiveSkillCooldownLayout.SLOT_SIZE / 2, y,
                ActiveSkillCooldownLayout.SLOT_SIZE / 2, 22);
        int iconX = x + 3, iconY = y + 3;
        graphics.blit(SpellIcons.resolve(entry.id()), iconX, iconY, 16, 16, 0, 0, 16, 16, 16, 16);
        // Dark overlay drawn from the icon top down, whose height follows the remaining fraction.
        int cover = ActiveSkillCooldownLayout.coverHeight(entry.remainingTicks(), entry.totalTicks());
        graphics.fill(iconX, iconY, iconX + 16, iconY + cover, COVER);

        // Same round-up as seconds(): 21 ticks gives 2 and 20 gives 1; used as the cache key so
        // the label is rebuilt only when the shown number changes.
        long seconds = (entry.remainingTicks() + 19L) / 20L;
        if (secondsText[index] == null || secondsValue[index] != seconds)
        {
            secondsValue[index] = seconds;
            secondsText[index] = ActiveSkillCooldownLayout.seconds(entry.remainingTicks());
            secondsWidth[index] = font.width(secondsText[index]);
        }
        String text = secondsText[index];
        int textWidth = secondsWidth[index];
        // Shrinks labels wider than 18 px to fit the plate; e.g. a 24 px label is drawn at 0.75.
        float scale = Math.min(1.0f, 18.0f / Math.max(1, textWidth));
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try
        {
            // Translates to the plate center before scaling, so the label stays centered at any
            // scale.
            pose.translate(x + ActiveSkillCooldownLayout.SLOT_SIZE / 2.0f,
                    y + ActiveSkillCooldownLayout.SLOT_SIZE / 2.0f, 0.0f);
            pose.scale(scale, scale, 1.0f);
            graphics.drawString(font, text, -textWidth / 2.0f, -font.lineHeight / 2.0f, 0xFFFFFFFF, true);
        }
        finally
        {
            pose.popPose();
        }
    }

}
