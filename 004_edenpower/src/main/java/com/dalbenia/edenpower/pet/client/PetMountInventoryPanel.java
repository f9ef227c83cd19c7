/*
 * Adds a sidebar of four buttons to the left of a container screen that shows an owned pet mount:
 * rename, free movement, camera and store. It also routes the screen's input to an open rename
 * form. A new panel is built on each screen init and held in the static current, and every event
 * handler acts only when its screen is that panel's screen. Rename and movement send a PetClient
 * request and block further requests until receive gets the final reply for that id, or 15 seconds
 * pass. update, run before each render and click, lays out the buttons and refreshes their labels.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.mixin.PetInventoryTitleAccessor;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetRegistration;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class PetMountInventoryPanel implements PetClient.Listener {
    /**
     * Only one panel is live at a time; clear cancels its pending request and forgets it.
     */
    private static PetMountInventoryPanel current;
    private final AbstractContainerScreen<?> screen;
    private final LivingEntity mount;
    private final List<PetMountButton> buttons;
    private final PetMountButton rename;
    private final PetMountButton movement;
    private final PetMountButton camera;
    private final PetMountButton store;
    private PetMountRenameForm form;
    /**
     * Id of the pending server request, -1 when none; while set, every button except camera is
     * input-blocked.
     */
    private int request = -1;
    private long requestTime;
    /**
     * Mouse button whose press this panel consumed, so its release and drags are withheld from the
     * screen too; -1 when none.
     */
    private int swallowedButton = -1;
    private String submittedName;
    /**
     * Last shown values, null before the first update, so labels are rebuilt only when a value
     * changes.
     */
    private Boolean shownMovement;
    private Boolean shownCamera;

    private PetMountInventoryPanel(AbstractContainerScreen<?> screen, LivingEntity mount) {
        this.screen = screen;
        this.mount = mount;
        rename = button("rename", b -> {
            if (available() && request < 0) {
                form = new PetMountRenameForm(screen.width, screen.height, mount.getName().getString(),
                        this::rename, () -> form = null);
            }
        });
        movement = button("movement", b -> {
            var state = PetRegistration.clientState(mount);
            // The action code sent depends on the mount's current free-movement state, so the
            // click flips it.
            if (available() && request < 0 && state != null) action(state.freeMovement() ? 15 : 14);
        });
        camera = button("camera", b -> {
            if (available()) {
                // Camera toggling only changes local config, so it needs no request and stays
                // usable while one is pending.
                PetMountCamera.toggle(mount.getUUID());
                update();
            }
        });
        store = button("store", b -> store());
        rename.setTooltip(Tooltip.create(tr("rename.hint")));
        camera.setTooltip(Tooltip.create(tr("mount.camera_hint")));
        store.setTooltip(Tooltip.create(tr("store_hint")));
        buttons = List.of(rename, movement, camera, store);
        update();
    }

    private PetMountButton button(String key, Button.OnPress press) {
        return new PetMountButton(0, 0, 48, tr("mount." + key), press);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("pet.eden_power." + key, args);
    }

    private static Component flag(boolean value) {
        return Component.translatable(value ? "options.on" : "options.off");
    }

    private boolean available() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.level == mount.level() && mc.player.isAlive()
                && !mc.player.isSpectator() && mount.isAlive()
                && PetRegistration.clientOwned(mount, mc.player.getUUID());
    }

    /**
     * Keeps 6 pixels of margin left of the GUI and caps at 84: guiLeft 50 gives 44, while guiLeft
     * 20 gives 14, which update treats as too narrow (under 24) and hides.
     */
    static int sidebarWidth(int guiLeft) { return Math.max(0, Math.min(84, guiLeft - 6)); }

    private void update() {
        int width = sidebarWidth(screen.getGuiLeft());
        boolean visible = available() && width >= 24;
        var state = PetRegistration.clientState(mount);
        // Comparing Boolean.valueOf with the possibly null cache makes the first update always set
        // the label.
        if (state != null && !Boolean.valueOf(state.freeMovement()).equals(shownMovement)) {
            shownMovement = state.freeMovement();
            movement.setMessage(tr("mount.movement", flag(shownMovement)));
            movement.setTooltip(Tooltip.create(tr(shownMovement ? "movement_disable_hint" : "movement_enable_hint")));
        }
        boolean enabled = PetMountCamera.enabled(mount.getUUID());
        if (!Boolean.valueOf(enabled).equals(shownCamera)) {
            shownCamera = enabled;
            camera.setMessage(tr("mount.camera", flag(enabled)));
        }
        // Buttons stack 24 pixels apart from 5 below the GUI top, clamped to no lower than screen
        // height minus 94 and no higher than y 2.
        int y = Math.max(2, Math.min(screen.getGuiTop() + 5, screen.height - 94));
        for (int i = 0; i < buttons.size(); i++) {
            var b = buttons.get(i);
            // The right edge sits 4 pixels left of the GUI.
            b.setX(screen.getGuiLeft() - width - 4);
            b.setY(y + i * 24);
            b.setWidth(width);
            b.visible = visible;
            b.active = visible;
            b.setInputBlocked(form != null || b != camera && request >= 0);
        }
        // Hiding the panel also closes an open rename form.
        if (!visible) form = null;
        // Give up on a pending request after 15 seconds without a reply.
        if (request >= 0 && System.nanoTime() - requestTime > 15_000_000_000L) {
            PetClient.cancel(this);
            request = -1;
            if (form != null) form.failed("busy");
            message("busy");
        }
    }

    private void store() {
        if (!available() || request >= 0) return;
        var id = mount.getUUID();
        // The screen closes before the request is sent, so the reply goes to the static
        // storedResult rather than to this panel.
        screen.onClose();
        PetClient.request(6, id, PetMountInventoryPanel::storedResult);
    }

    private static void storedResult(SPetPayload m) {
        // Only the final, non-page reply is shown, and an empty result is shown as the "rate"
        // message.
        if (m.last() && !m.page()) message(m.result().isEmpty() ? "rate" : m.result());
    }

    private void action(int action) {
        request = PetClient.request(action, mount.getUUID(), this);
        requestTime = System.nanoTime();
        update();
    }

    private void rename(String value) {
        if (!available() || request >= 0) {
            if (form != null) form.failed("unavailable");
            return;
        }
        submittedName = value;
        request = PetClient.rename(mount.getUUID(), value, this);
        requestTime = System.nanoTime();
        update();
    }

    @Override
    public void receive(SPetPayload message) {
        // Replies for other requests and paged messages are ignored; a non-final reply only
        // restarts the timeout.
        if (message.request() != request || message.page()) return;
        if (!message.last()) {
            requestTime = System.nanoTime();
            return;
        }
        request = -1;
        String result = message.result().isEmpty() ? "rate" : message.result();
        if (result.equals("renamed")) {
            form = null;
            // After a successful rename, the screen title is set locally to the submitted name
            // through the mixin accessor.
            if (submittedName != null && screen instanceof PetInventoryTitleAccessor title) {
                title.edenPower$setMountTitle(Component.literal(submittedName));
            }
        } else if (form != null) form.failed(result);
        message(result);
        // Store results close the screen only while it is still the open one; any other result
        // refreshes the layout instead.
        if ((result.equals("stored") || result.equals("stored_already")) && Minecraft.getInstance().screen == screen) {
            screen.onClose();
        } else update();
    }

    private static void message(String result) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(tr("result." + result), true);
    }

    private boolean overButtons(double x, double y) {
        for (var b : buttons) if (b.visible && b.isMouseOver(x, y)) return true;
        return false;
    }

    private static PetMountInventoryPanel panel(Screen screen) {
        // Events from any other screen are ignored.
        return current != null && current.screen == screen ? current : null;
    }

    public static void clear() {
        if (current != null) {
            PetClient.cancel(current);
            current.form = null;
            current = null;
        }
    }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        // A previous panel is dropped first, so re-initialising the same screen builds a fresh
        // panel.
        clear();
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        var target = PetMountInventoryTarget.resolve(screen);
        if (target == null) return;
        current = new PetMountInventoryPanel(screen, target);
        current.buttons.forEach(event::addListener);
    }

    @SubscribeEvent
    public static void renderBefore(ScreenEvent.Render.Pre event) {
        var panel = panel(event.getScreen());
        // Running update before each render keeps visibility, labels and the request timeout
        // current.
        if (panel != null) panel.update();
    }

    @SubscribeEvent
    public static void renderAfter(ScreenEvent.Render.Post event) {
        var panel = panel(event.getScreen());
        if (panel != null && panel.form != null) {
            panel.form.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(),
                    event.getPartialTick(), panel.screen.width, panel.screen.height);
        }
    }

    @SubscribeEvent
    public static void mouse(ScreenEvent.MouseButtonPressed.Pre event) {
        var panel = panel(event.getScreen());
        if (panel == null) return;
        panel.update();
        // While the form is open, every click goes to it and none reaches the container.
        if (panel.form != null) {
            panel.swallowedButton = event.getButton();
            event.setCanceled(true);
            panel.form.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton());
        } else if (panel.overButtons(event.getMouseX(), event.getMouseY())) {
            panel.swallowedButton = event.getButton();
            event.setCanceled(true);
            for (var b : panel.buttons) {
                if (b.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton())) break;
            }
        }
    }

    @SubscribeEvent
    public static void released(ScreenEvent.MouseButtonReleased.Pre event) {
        var panel = panel(event.getScreen());
        if (panel == null) return;
        // The release is cancelled when the form is open, when it matches a swallowed press, or
        // when it is over a button; the swallowed button is then forgotten.
        if (panel.form != null || panel.swallowedButton == event.getButton()
                || panel.overButtons(event.getMouseX(), event.getMouseY())) event.setCanceled(true);
        if (panel.swallowedButton == event.getButton()) panel.swallowedButton = -1;
    }

    @SubscribeEvent
    public static void dragged(ScreenEvent.MouseDragged.Pre event) {
        var panel = panel(event.getScreen());
        // Drags are withheld during an open form or a swallowed press.
        if (panel != null && (panel.form != null || panel.swallowedButton >= 0)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void scrolled(ScreenEvent.MouseScrolled.Pre event) {
        var panel = panel(event.getScreen());
        if (panel != null && panel.form != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void key(ScreenEvent.KeyPressed.Pre event) {
        var panel = panel(event.getScreen());
        // Keys go to the form instead of the screen while it is open.
        if (panel != null && panel.form != null) {
            event.setCanceled(true);
            panel.form.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        }
    }

    @SubscribeEvent
    public static void character(ScreenEvent.CharacterTyped.Pre event) {
        var panel = panel(event.getScreen());
        if (panel != null && panel.form != null) {
            event.setCanceled(true);
            panel.form.charTyped(event.getCodePoint(), event.getModifiers());
        }
    }

    @SubscribeEvent
    public static void closing(ScreenEvent.Closing event) {
        // Closing the panel's screen cancels any pending request and drops the panel.
        if (panel(event.getScreen()) != null) clear();
    }
}
