/*
 * Drives a radial panel of cosmic sleeve slots. The panel opens while the belt key is held,
 * BeltDiskManager has COSMIC_SLEEVE selected and no screen is open. updateHover maps the cursor to
 * a slot by angle and distance. Releasing the key over an unlocked slot sends an equip payload to
 * the server. A release within 500 ms with no slot hovered equips the cached stack that matches
 * the targeted block. The closedWhileHeld latch stops the panel reopening until the key is
 * released or BeltDiskManager clears the latch after a switch.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.network.CCosmicSleeveEquipPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CosmicSleeveBeltClient {
  public static final float UNIT_PIXELS = 3.0f;

  /**
   * Fade runs from 0 to 1, or back, over this many real-time ticks.
   */
  public static final int FADE_TICKS = 2;

  /**
   * Within INNER the cursor is in the center and no slot is hovered. Beyond OUTER a slot is still
   * picked by angle, but hoveredInsideDisc is false, so it does not equip.
   */
  public static final float INNER = 40.0f;
  public static final float OUTER = 100.0f;
  public static final float ICON_DISTANCE = 66.0f;

  public static final float DRAWS = 300.0f;

  /**
   * Grows one unit per GROW_FRAME_MILLIS, so full size takes 250 ms.
   */
  public static final int GROW_MAX = 10;

  public static final float SELECT_RADIUS_MIN = INNER;

  private static final long GROW_FRAME_MILLIS = 25L;

  private static final long QUICK_TAP_MILLIS = 500L;

  private static boolean active = false;
  private static long openedAt = 0L;
  private static int hoveredSlot = -1;
  private static boolean hoveredInsideDisc = false;
  private static float fade = 0.0f;

  private static int[] hoverGrows = new int[0];
  private static long lastGrowUpdate = 0L;

  /**
   * Set by closePanel so a key that is still held does not reopen the panel on the next tick.
   */
  private static boolean closedWhileHeld = false;

  private CosmicSleeveBeltClient() {}

  public static boolean isActive() {
    return active;
  }

  public static float alpha() {
    return fade;
  }

  public static boolean isVisible() {
    // Stays true while the panel fades out after closing.
    return fade > 0.0f && visibleSlots() > 0 && Minecraft.getInstance().player != null;
  }

  public static int hoveredSlot() {
    return hoveredSlot;
  }

  public static boolean hoveredInsideDisc() {
    return hoveredInsideDisc;
  }

  public static int hoverGrow(final int index) {
    return index >= 0 && index < hoverGrows.length ? hoverGrows[index] : 0;
  }

  public static int visibleSlots() {
    if (!CosmicSleeveClientCache.isUnlockedAnySlot()) return 0;
    // Once any slot is unlocked, the slot count is clamped to 1..9.
    return Math.max(1, Math.min(9, CosmicSleeveClientCache.maxSlots()));
  }

  public static boolean isUnlocked(final int slot) {
    // Unlocked slots are the prefix 0..unlockedSlots()-1.
    return slot >= 0 && slot < CosmicSleeveClientCache.unlockedSlots();
  }

  public static ItemStack stack(final int slot) {
    return isUnlocked(slot) ? CosmicSleeveClientCache.get(slot) : ItemStack.EMPTY;
  }

  public static void onClientTick() {
    final Minecraft mc = Minecraft.getInstance();

    if (active) {
      // A missing player or an open screen drops the panel without equipping or grabbing the
      // mouse.
      if (mc.player == null || mc.screen != null) {
        active = false;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        return;
      }

      if (!MainKeybind.isBeltKeyHeld()) {
        finish(mc);
        return;
      }

      // Closing for a switch keeps the cursor free and resets the latch, so the panel can reopen
      // when switched back.
      if (BeltDiskManager.selectedDisk() != BeltDiskManager.COSMIC_SLEEVE) {
        closeForSwitch(mc);
      }
      return;
    }

    final boolean held = MainKeybind.isBeltKeyHeld();
    // Releasing the key resets the latch.
    if (!held) closedWhileHeld = false;

    if (held
        && !closedWhileHeld
        && BeltDiskManager.selectedDisk() == BeltDiskManager.COSMIC_SLEEVE
        && mc.player != null
        && mc.screen == null
        && visibleSlots() > 0) {
      open(mc);
    }
  }

  public static boolean canOpen() {
    final Minecraft mc = Minecraft.getInstance();
    return mc.player != null && mc.screen == null && visibleSlots() > 0;
  }

  private static void closeForSwitch(final Minecraft mc) {
    closePanel(mc, false);
    closedWhileHeld = false;
  }

  public static void clearHeldLatch() {
    closedWhileHeld = false;
  }

  public static void updateFade(final DeltaTracker deltaTracker) {
    if (deltaTracker == null) return;

    // Example: a real-time delta of 1 tick moves the fade by 0.5.
    final float step = Math.min(1.0f, deltaTracker.getRealtimeDeltaTicks() / FADE_TICKS);
    if (step <= 0.0f) return;

    if (active) {
      fade = Math.min(1.0f, fade + step);
    } else {
      fade = Math.max(0.0f, fade - step);
    }
  }

  private static void open(final Minecraft mc) {
    active = true;
    openedAt = System.currentTimeMillis();
    hoveredSlot = -1;
    hoveredInsideDisc = false;
    hoverGrows = new int[0];
    lastGrowUpdate = 0L;
    // Frees the cursor so it can point at slots.
    mc.mouseHandler.releaseMouse();
  }

  private static void finish(final Minecraft mc) {
    // The slot is captured before closePanel resets the hover state.
    final int slot = (hoveredInsideDisc && isUnlocked(hoveredSlot)) ? hoveredSlot : -1;
    closePanel(mc);

    if (mc.player == null) return;

    if (slot >= 0) {
      equip(slot, false);
    } else if (System.currentTimeMillis() - openedAt < QUICK_TAP_MILLIS) {
      quickEquip(mc);
    }
  }

  public static void equipFromClick(final boolean offhand) {
    if (!active) return;
    if (!isUnlocked(hoveredSlot) || !hoveredInsideDisc) return;

    final int slot = hoveredSlot;
    final Minecraft mc = Minecraft.getInstance();
    closePanel(mc);
    if (mc.player == null) return;
    equip(slot, offhand);
  }

  private static void equip(final int slot, final boolean offhand) {
    UiInteractionSettings.playClick();
    PacketDistributor.sendToServer(new CCosmicSleeveEquipPayload(slot, offhand));
  }

  private static void closePanel(final Minecraft mc) {
    closePanel(mc, true);
  }

  private static void closePanel(final Minecraft mc, final boolean grabMouse) {
    active = false;
    closedWhileHeld = true;
    hoveredSlot = -1;
    hoveredInsideDisc = false;

    if (grabMouse && mc.screen == null) mc.mouseHandler.grabMouse();
  }

  private static void quickEquip(final Minecraft mc) {
    final LocalPlayer player = mc.player;
    if (player == null || mc.level == null) return;
    // Only block hits lead to a quick equip.
    if (!(mc.hitResult instanceof BlockHitResult hit)
        || mc.hitResult.getType() != HitResult.Type.BLOCK) return;

    final BlockState state = mc.level.getBlockState(hit.getBlockPos());
    final ItemStack chosen = CosmicSleeveClientCache.find(player, state);
    if (chosen.isEmpty()) return;

    final int index = CosmicSleeveClientCache.indexOf(chosen);
    if (index >= 0) equip(index, false);
  }

  public static void updateHover(
      final double mouseX, final double mouseY, final float centerX, final float centerY) {
    hoveredSlot = -1;
    hoveredInsideDisc = false;

    boolean inCenter = false;
    if (active) {
      final int count = visibleSlots();
      if (count > 0) {
        final double dx = mouseX - centerX;
        final double dy = mouseY - centerY;
        final double distance = Math.sqrt(dx * dx + dy * dy);

        if (distance <= INNER) {
          inCenter = true;
        } else {
          // Screen y grows downward, so atan2 gives -90 straight up. The +90 turns that to 0, and
          // the half-sector offset centers each slot on its direction. With 4 slots, up gives -90
          // + 45 + 90 = 45, which is index 0; right gives 135, which is index 1.
          final float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
          final float modeSize = 360.0f / count;
          final float selectionAngle = RadialMenuLayout.wrapDegrees(angle + modeSize / 2.0f + 90.0f);
          int index = (int) (selectionAngle * (count / 360.0f));
          // Clamping keeps edge angles inside 0..count-1.
          if (index < 0) index = 0;
          if (index >= count) index = count - 1;
          hoveredSlot = index;
          hoveredInsideDisc = distance <= OUTER;
        }
      }
    }

    // Resting in the center drops every grow value to 0 at once.
    if (inCenter) clearHoverGrows();
    updateHoverGrows();
  }

  private static void clearHoverGrows() {
    for (int i = 0; i < hoverGrows.length; i++) hoverGrows[i] = 0;
  }

  private static void updateHoverGrows() {
    final int count = visibleSlots();
    // Resizes the grow array when the slot count changes, keeping existing values.
    if (hoverGrows.length != count) {
      final int[] next = new int[count];
      for (int i = 0; i < Math.min(count, hoverGrows.length); i++) next[i] = hoverGrows[i];
      hoverGrows = next;
    }

    final long now = System.currentTimeMillis();
    // Grow steps are throttled to one per 25 ms.
    if (now < lastGrowUpdate + GROW_FRAME_MILLIS) return;
    lastGrowUpdate = now;

    for (int i = 0; i < count; i++)
      if (i == hoveredSlot) {
        if (hoverGrows[i] < GROW_MAX) hoverGrows[i]++;
      } else if (hoverGrows[i] > 0) hoverGrows[i]--;
  }

  public static void clear() {
    final Minecraft mc = Minecraft.getInstance();
    // Takes the mouse back if the panel was open with no screen showing.
    if (active && mc.screen == null) {
      mc.mouseHandler.grabMouse();
    }
    active = false;
    hoveredSlot = -1;
    hoveredInsideDisc = false;
    openedAt = 0L;
    fade = 0.0f;
    closedWhileHeld = false;
    hoverGrows = new int[0];
    lastGrowUpdate = 0L;
  }
}
