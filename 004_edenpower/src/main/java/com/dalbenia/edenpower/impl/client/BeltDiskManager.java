/*
 * Tracks which of three belt disks is selected while the belt key is held, and animates switching
 * between them. onClientTick drives the selection once per tick. It resets everything while the
 * spell wheel or pet feature is active or the key is up, picks a starting disk on the first held
 * tick, and starts queued scroll steps one at a time once the previous switch has run for
 * SWITCH_MILLIS. onMouseScrolled queues those steps. The transition getters derive progress from
 * wall-clock time on every call. All state is static and shared by every caller.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.bootstrap.PetClientFeatureLoader;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;

import net.minecraft.client.Minecraft;

public final class BeltDiskManager {
  public static final int COSMIC_SLEEVE = 0;
  public static final int SOUL_HOMECOMING = -1;
  public static final int FUNCTION_MENU = 1;
  public static final int DEFAULT_DISK = COSMIC_SLEEVE;

  /**
   * Sentinel that cannot collide with the disk ids -1, 0 and 1; it marks "no transition" in
   * fromDisk/toDisk and is written to selectedDisk while the belt is blocked.
   */
  private static final int NO_DISK = Integer.MIN_VALUE;

  /**
   * Sets the scroll cycle order and the order of availableDisks; with all three available,
   * stepping +1 from COSMIC_SLEEVE gives FUNCTION_MENU, and stepping +1 again wraps to
   * SOUL_HOMECOMING.
   */
  private static final int[] DISK_IDS = {SOUL_HOMECOMING, COSMIC_SLEEVE, FUNCTION_MENU};

  private static int selectedDisk = COSMIC_SLEEVE;
  private static boolean wasHeld = false;

  private static int fromDisk = NO_DISK;
  private static int toDisk = NO_DISK;
  /**
   * Always the negative of the step, so on a +1 step the outgoing disk slides toward
   * -SLIDE_DISTANCE and the incoming one slides in from +SLIDE_DISTANCE.
   */
  private static int slipSign = 0;
  private static int transitionStep = 0;
  private static long transitionStart = 0L;

  public static final long SWITCH_MILLIS = 140L;

  public static final float SLIDE_DISTANCE = 240.0F;

  /**
   * Signed net count of scroll notches not yet turned into transitions; opposite scrolls cancel
   * each other out.
   */
  private static int pendingSteps = 0;

  private BeltDiskManager() {}

  public static int selectedDisk() {
    return selectedDisk;
  }

  public static boolean isAvailable(final int disk) {
    // While either feature is active every disk is unavailable, so availableDisks returns an empty
    // array.
    if (SpellWheelClient.isActive() || PetClientFeatureLoader.active()) return false;
    return switch (disk) {
      case COSMIC_SLEEVE -> CosmicSleeveBeltClient.canOpen();
      case SOUL_HOMECOMING -> SoulHomecomingBeltClient.canOpen();
      case FUNCTION_MENU -> FunctionMenuBeltClient.canOpen();
      default -> false;
    };
  }

  public static boolean isActive(final int disk) {
    return switch (disk) {
      case COSMIC_SLEEVE -> CosmicSleeveBeltClient.isActive();
      case SOUL_HOMECOMING -> SoulHomecomingBeltClient.isActive();
      case FUNCTION_MENU -> FunctionMenuBeltClient.isActive();
      default -> false;
    };
  }

  public static boolean isAnyActive() {
    return CosmicSleeveBeltClient.isActive()
        || SoulHomecomingBeltClient.isActive()
        || FunctionMenuBeltClient.isActive();
  }

  public static boolean canSwitch() {
    return availableDisks().length > 1;
  }

  public static void onClientTick() {
    // Setting selectedDisk to NO_DISK means no disk client sees its own id selected while blocked.
    if (SpellWheelClient.isActive() || PetClientFeatureLoader.active()) {
      selectedDisk = NO_DISK;
      wasHeld = false;
      clearTransition();
      pendingSteps = 0;
      return;
    }

    final boolean held = MainKeybind.isBeltKeyHeld();

    if (!held) {
      // The default is restored only on the release edge, so the next press starts fresh through
      // resolveInitialDisk.
      if (wasHeld) selectedDisk = DEFAULT_DISK;
      wasHeld = false;
      clearTransition();
      pendingSteps = 0;
      return;
    }

    // On the first held tick the starting disk is chosen and any steps queued earlier are dropped.
    if (!wasHeld) {
      wasHeld = true;
      selectedDisk = resolveInitialDisk();
      clearTransition();
      pendingSteps = 0;
      return;
    }

    // Clears an expired transition; progress() already reports -1 past SWITCH_MILLIS, so the
    // getters treat the switch as over even before this runs.
    if (fromDisk != NO_DISK && System.currentTimeMillis() - transitionStart >= SWITCH_MILLIS) {
      clearTransition();
    }

    // At most one queued step starts per tick, so three queued notches play as three successive
    // 140 ms switches.
    if (fromDisk == NO_DISK) {
      final int numberStep = consumePendingStep();
      if (numberStep != 0) startTransition(numberStep);
    }
  }

  public static void reconcileMouseGrab() {
    final Minecraft minecraft = Minecraft.getInstance();
    // The cursor is released only when no screen is open and some disk panel is active.
    if (minecraft == null || minecraft.screen != null) return;
    if (!isAnyActive()) return;

    if (minecraft.mouseHandler.isMouseGrabbed()) minecraft.mouseHandler.releaseMouse();
  }

  public static boolean isTransitioning() {
    return progress() >= 0.0F;
  }

  public static float transitionProgress() {
    return progress();
  }

  public static int transitionFrom() {
    return fromDisk == NO_DISK ? DEFAULT_DISK : fromDisk;
  }

  public static int transitionTo() {
    return toDisk == NO_DISK ? DEFAULT_DISK : toDisk;
  }

  public static int transitionStep() {
    return transitionStep;
  }

  public static boolean inTransition(final int disk) {
    return progress() >= 0.0F && (disk == fromDisk || disk == toDisk);
  }

  public static float transitionOffset(final int disk) {
    final float p = progress();
    if (p < 0.0F) return 0.0F;
    final float eased = ease(p);
    // Example: on a +1 step slipSign is -1; at p = 0.5 the eased value is 0.5, so the outgoing
    // disk sits at -120 and the incoming disk at +120.
    if (disk == fromDisk) return slipSign * eased * SLIDE_DISTANCE;
    if (disk == toDisk) return -slipSign * (1.0F - eased) * SLIDE_DISTANCE;
    return 0.0F;
  }

  public static float transitionAlpha(final int disk, final float ownAlpha) {
    final float p = progress();
    if (p < 0.0F) return ownAlpha;
    // The crossfade is linear in p, not eased; disks outside the transition keep their own alpha.
    if (disk == fromDisk) return 1.0F - p;
    if (disk == toDisk) return p;
    return ownAlpha;
  }

  private static float progress() {
    if (fromDisk == NO_DISK) return -1.0F;
    final long elapsed = System.currentTimeMillis() - transitionStart;
    if (elapsed >= SWITCH_MILLIS) return -1.0F;
    // Yields a value in [0, 1); the max clamps a negative elapsed time to 0 so the switch still
    // counts as running.
    return Math.max(0.0F, elapsed / (float) SWITCH_MILLIS);
  }

  private static float ease(final float t) {
    // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
    return t * t * (3.0F - 2.0F * t);
  }

  private static void startTransition(final int numberStep) {
    final int[] available = availableDisks();
    if (available.length <= 1) return;

    final int next = step(selectedDisk, numberStep, available);
    // When the step lands on the current disk, no transition starts and the step is dropped.
    if (next == selectedDisk) return;

    fromDisk = selectedDisk;
    toDisk = next;
    slipSign = -numberStep;
    transitionStep = numberStep;
    transitionStart = System.currentTimeMillis();
    selectedDisk = next;

    // Resets every disk client's held latch so a panel closed by the switch can open again while
    // the key stays down.
    CosmicSleeveBeltClient.clearHeldLatch();
    SoulHomecomingBeltClient.clearHeldLatch();
    FunctionMenuBeltClient.clearHeldLatch();

    SoundPlayer.PlayDiskSwitch(numberStep < 0);
  }

  private static void clearTransition() {
    fromDisk = NO_DISK;
    toDisk = NO_DISK;
    slipSign = 0;
    transitionStep = 0;
    transitionStart = 0L;
  }

  private static int consumePendingStep() {
    if (pendingSteps == 0) return 0;
    // Takes one unit toward zero: a count of 3 returns 1 and leaves 2, and a count of -2 returns
    // -1 and leaves -1.
    final int direction = pendingSteps > 0 ? 1 : -1;
    pendingSteps -= direction;
    return direction;
  }

  private static int resolveInitialDisk() {
    if (isAvailable(DEFAULT_DISK)) return DEFAULT_DISK;

    final int[] available = availableDisks();
    // Falls back to the first available disk in DISK_IDS order, or to DEFAULT_DISK even when
    // nothing is available.
    return available.length > 0 ? available[0] : DEFAULT_DISK;
  }

  public static boolean onMouseScrolled(final double deltaY) {
    if (deltaY == 0.0) return false;
    if (!MainKeybind.isBeltKeyHeld()) return false;
    // Returning false leaves the scroll unhandled unless the key is held and some disk is open or
    // animating.
    if (!isAnyActive() && !isTransitioning()) return false;

    final int[] available = availableDisks();
    // With one or no disks the scroll is swallowed and nothing is queued.
    if (available.length <= 1) return true;

    // Scrolling up (positive deltaY) steps backward through DISK_IDS.
    final int numberStep = deltaY > 0.0 ? -1 : 1;

    // During a switch the step only queues; onClientTick starts it after the current switch
    // expires.
    if (isTransitioning()) {
      pendingSteps += numberStep;
      return true;
    }

    pendingSteps += numberStep;
    final int stepNow = consumePendingStep();
    if (stepNow != 0) startTransition(stepNow);
    return true;
  }

  public static int[] availableDisks() {
    int count = 0;
    // Uses two passes, the first to count and the second to fill an exactly sized array.
    for (final int id : DISK_IDS) if (isAvailable(id)) count++;
    final int[] result = new int[count];
    int i = 0;
    for (final int id : DISK_IDS) if (isAvailable(id)) result[i++] = id;
    return result;
  }

  private static int step(final int current, final int direction, final int[] available) {
    final int size = available.length;
    int index = -1;
    for (int i = 0; i < size; i++)
      if (available[i] == current) {
        index = i;
        break;
      }
    // When the current disk is not in the list, for example NO_DISK, a backward step goes to the
    // last entry and a forward step to the first.
    if (index < 0) return direction < 0 ? available[size - 1] : available[0];
    // The double modulo keeps negative indices in range: index 0, direction -1 and size 3 give (-1
    // % 3 + 3) % 3 = 2.
    final int next = ((index + direction) % size + size) % size;
    return available[next];
  }

  public static void clear() {
    selectedDisk = DEFAULT_DISK;
    wasHeld = false;
    clearTransition();
    pendingSteps = 0;
  }
}
