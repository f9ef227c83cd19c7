/*
 * Client screen for editing a ten-joint pose, keeping it in numbered slots or a named library,
 * tying it to an active skill and previewing it on the local player. Pose data, slots, library and
 * skill choice all live in the shared JointPoseEditor; the screen holds only view state,
 * confirmation flags and a status line. Most actions change a field and call rebuildWidgets, which
 * clears the widgets and runs init again, so init reads page to decide which builder lays out the
 * right-hand panel. The editor is saved to disk after each store, clear, delete or skill choice,
 * and again on close and on removal.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.animation.JointPose;
import com.dalbenia.edenpower.impl.client.animation.JointPoseEditor;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import goblinbob.mobends.core.data.EntityDatabase;
import goblinbob.mobends.standard.data.PlayerData;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose capture/preview tool.
 */
public final class JointPoseScreen extends Screen {
    /** 为 GUI 的所有文本组件与 Tooltip 批量生成完整 key。 */
    private static final String KEY = "gui.eden_power.pose_editor.";

    /**
     * All edited data goes through this shared instance; the fields below are only view and
     * confirmation state for this screen.
     */
    private final JointPoseEditor editor = JointPoseEditor.INSTANCE;
    /**
     * Joint index 0..9, wrapped with modulo 10 by the arrow buttons.
     */
    private int joint;
    /**
     * Index into editor.slots, wrapped by changeSlot and reset to 0 whenever a skill is chosen.
     */
    private int slot;
    /**
     * 0 joint sliders, 1 recording, 2 pose library, 3 skill picker; init builds the library for
     * any value other than 0, 1 or 3.
     */
    private int page;
    /**
     * Preview yaw in degrees, unbounded when dragged and set to 0, 90 or 180 by the view buttons;
     * pitch is clamped to ±60 in mouseDragged.
     */
    private float yaw;
    private float pitch;
    /** 预览区与控制面板的分界线。 */
    private int panelX;
    /**
     * Panel width from panelX to 8 px short of the right edge.
     */
    private int panelWidth;
    /**
     * Shown at the bottom left of the preview; the constructor overwrites it if loading fails.
     */
    private String status = JointPoseScreen.tr("status.orientation");
    private List<String> skillIds = List.of();
    /**
     * Page of the skill picker, five ids per page.
     */
    private int skillListPage;
    /**
     * Page to go back to when the skill picker is left by choosing or cancelling.
     */
    private int returnPage;
    /**
     * Text of the name box, kept here because the EditBox is recreated on every rebuild.
     */
    private String poseNameInput = "";
    /**
     * Name shown in the library; buildPoseLibrary resets it to the first name when it is no longer
     * present.
     */
    private String selectedPose = "";
    /**
     * Two-click confirmation flags; the first click arms them, the second acts, and any navigation
     * clears them.
     */
    private boolean confirmClear;
    private boolean confirmDelete;
    /**
     * Set by the first failed save on close, so a second close attempt goes through even if saving
     * fails again.
     */
    private boolean closeFailed;

    /**
     * Builds {@code KEY + suffix} into the full translation key, then resolves
     * it immediately through I18n.get(key, args).
     */
    private static String tr(String suffix, Object... args) {
        return I18n.get(KEY + suffix, args);
    }

    /** Same as {@link #tr}, but returns a Component. */
    private static Component trc(String suffix, Object... args) {
        return Component.translatable(KEY + suffix, args);
    }

    public JointPoseScreen() {
        super(JointPoseScreen.trc("title"));
        try {
            // A failed load does not stop the screen from opening; it only changes the status
            // text.
            editor.load();
        } catch (IOException e) {
            status = JointPoseScreen.tr("status.load_failed");
        }
    }

    @Override
    protected void init() {
        // Preview takes two fifths of the width, at least 110 px; e.g. width 400 gives panelX 160
        // and panelWidth 232.
        panelX = Math.max(110, this.width * 2 / 5);
        panelWidth = this.width - panelX - 8;
        // Below 320×234 only a save-and-close button is placed; render checks the same limits and
        // shows a small-screen note instead of the preview.
        if (this.height < 234 || this.width < 320) {
            button(this.width / 2 - 60, this.height - 28, 120, JointPoseScreen.tr("button.save_close"), this::onClose);
            return;
        }
        // Reread on every init so the picker and the empty-list label follow the current registry.
        this.skillIds = ActiveSkillRegistry.ids();
        if (this.page == 3) { this.buildSkillPicker(); }
        else {
            String selected = this.editor.selectedSkillId();
            // Opening the picker remembers the page and jumps to the picker page holding the
            // current skill: index 12 gives page 2, and a missing skill (indexOf -1) gives page 0
            // through the max.
            Button selector = button(panelX, 30, panelWidth,
                selected.isEmpty() ? (this.skillIds.isEmpty() ? JointPoseScreen.tr("select.none") : JointPoseScreen.tr("select.pick"))
                    : JointPoseScreen.tr("select.current", spellName(selected)),
                () -> { this.returnPage = this.page; this.page = 3; this.skillListPage = Math.max(0, this.skillIds.indexOf(this.editor.selectedSkillId())) / 5; this.confirmDelete = false; this.confirmClear = false; this.rebuildWidgets(); });
            selector.setTooltip(Tooltip.create(selected.isEmpty()
                ? JointPoseScreen.trc("tooltip.select")
                : JointPoseScreen.trc("tooltip.select.pick", selected)));
            if (this.page == 0) { this.buildJointControls(); }
            else if (this.page == 1) { this.buildRecordingControls(); }
            else { this.buildPoseLibrary(); }
        }
        // Three view buttons share the preview width with 2 px gaps; the last is 4 px narrower so
        // it ends inside the preview frame.
        int previewWidth = panelX - 16;
        button(8, height - 76, previewWidth / 3, JointPoseScreen.tr("view.front"), () -> { this.yaw = 0F; this.pitch = 0F; });
        button(10 + previewWidth / 3, height - 76, previewWidth / 3, JointPoseScreen.tr("view.side"), () -> { this.yaw = 90F; this.pitch = 0F; });
        button(12 + previewWidth * 2 / 3, height - 76, previewWidth / 3 - 4, JointPoseScreen.tr("view.back"), () -> { this.yaw = 180F; this.pitch = 0F; });
        // The picker replaces the three tabs with a single cancel button that returns to
        // returnPage.
        if (this.page == 3) {
            button(panelX, height - 48, panelWidth, JointPoseScreen.tr("button.cancel_select"), () -> { this.page = this.returnPage; this.rebuildWidgets(); });
        } else {
            // Two 4 px gaps are taken out before splitting; the last tab gets the remainder, e.g.
            // panelWidth 232 gives 74, 74 and 76.
            int third = (panelWidth - 8) / 3;
            String[] labels = {JointPoseScreen.tr("tab.pose"), JointPoseScreen.tr("tab.record"), JointPoseScreen.tr("tab.library")};
            for (int i = 0; i < labels.length; i++) {
                // Per-iteration copy so each lambda captures its own page number.
                int nextPage = i;
                Button tab = button(panelX + i * (third + 4), height - 48,
                    i == 2 ? panelWidth - 2 * (third + 4) : third, labels[i],
                    () -> { this.page = nextPage; this.confirmDelete = false; this.confirmClear = false; this.rebuildWidgets(); });
                // The tab for the current page is disabled to mark it.
                tab.active = this.page != i;
            }
        }
        button(panelX, height - 24, panelWidth, JointPoseScreen.tr("button.save_close"), this::onClose);
    }

    private void buildJointControls() {
        // Adding 9 modulo 10 steps back one without going negative, so joint 0 becomes 9.
        button(panelX, 56, 24, "〈", () -> { this.joint = (this.joint + 9) % 10; this.rebuildWidgets(); });
        // The name button also steps forward, like the right arrow.
        button(panelX + 28, 56, panelWidth - 108, I18n.get(JointPose.nameKey(this.joint)), () -> { this.joint = (this.joint + 1) % 10; this.rebuildWidgets(); });
        button(width - 84, 56, 24, "〉", () -> { this.joint = (this.joint + 1) % 10; this.rebuildWidgets(); });
        button(width - 56, 56, 48, JointPoseScreen.tr("button.reset_joint"), () -> { this.editor.current.resetJoint(this.joint); this.rebuildWidgets(); })
            .setTooltip(Tooltip.create(JointPoseScreen.trc("tooltip.reset_joint")));
        // Hinge joints label the first axis as bend and disable the other two axes below.
        String[] labels = {JointPose.hinge(this.joint) ? JointPoseScreen.tr("axis.bend") : JointPoseScreen.tr("axis.swing"),
            JointPoseScreen.tr("axis.twist"),
            JointPoseScreen.tr("axis.roll")};
        for (int a = 0; a < 3; a++) {
            final int axis = a;
            final int y = 82 + a * 26;
            // Range comes from JointPose for this joint and axis with 1° steps; the slider reads
            // and writes editor.current directly.
            ValueSlider slider = new ValueSlider(panelX, y, panelWidth - 48, labels[a], "°",
                JointPose.min(this.joint, axis), JointPose.max(this.joint, axis), 1.0D,
                () -> this.editor.current.get(this.joint, axis),
                v -> this.editor.current.set(this.joint, axis, (float) v));
            this.addRenderableWidget(slider);
            slider.active = !JointPose.hinge(this.joint) || axis == 0;
            // Slider position is cached in its value field, so after each ±1° change sync
            // recomputes it from the pose.
            Button minus = button(width - 52, y, 20, "−",
                () -> { this.editor.current.set(this.joint, axis, this.editor.current.get(this.joint, axis) - 1F); slider.sync(); });
            Button plus = button(width - 30, y, 22, "+",
                () -> { this.editor.current.set(this.joint, axis, this.editor.current.get(this.joint, axis) + 1F); slider.sync(); });
            // The ±1 buttons follow the slider's enabled state, so locked hinge axes cannot be
            // nudged either.
            minus.active = plus.active = slider.active;
        }
        // Vertical offset of the pose, −12 to 12 in 0.1 steps.
        this.addRenderableWidget(new ValueSlider(panelX, 160, panelWidth, JointPoseScreen.tr("slider.height_offset"), "", -12D, 12D, 0.1D,
            () -> this.editor.current.heightOffset, v -> this.editor.current.heightOffset = (float) v));
    }

    private void buildRecordingControls() {
        // Motion time from 0 to 5 seconds in 0.05 steps.
        this.addRenderableWidget(new ValueSlider(panelX, 56, panelWidth, JointPoseScreen.tr("slider.motion_time"), JointPoseScreen.tr("unit.seconds"), 0D, 5D, 0.05D,
            () -> this.editor.current.seconds, v -> this.editor.current.seconds = (float) v));
        // Replaces the current pose with the reference sample for the chosen motion time.
        button(panelX, 82, panelWidth, JointPoseScreen.tr("button.load_reference"),
            () -> { this.editor.current = JointPose.sample(this.editor.current.seconds); this.status = JointPoseScreen.tr("status.reference_loaded"); })
            .setTooltip(Tooltip.create(JointPoseScreen.trc("tooltip.reference")));
        button(panelX, 108, 20, "〈", () -> this.changeSlot(-1));
        // The label button steps forward one slot, like the right arrow.
        button(panelX + 24, 108, panelWidth - 48, this.slotLabel(), () -> this.changeSlot(1));
        button(width - 28, 108, 20, "〉", () -> this.changeSlot(1));
        int third = (panelWidth - 8) / 3;
        // Stores the current pose into the slot, then saves to disk; the status ends up as either
        // the saved message or the save failure.
        button(panelX, 134, third, JointPoseScreen.tr("button.store_slot"), () -> {
            this.editor.saveSlot(this.slot); this.confirmClear = false;
            this.save(JointPoseScreen.tr("status.slot_saved", this.slot + 1));
            this.rebuildWidgets();
        });
        // The status changes only when readSlot reports success.
        Button read = button(panelX + third + 4, 134, third, JointPoseScreen.tr("button.read_slot"), () -> {
            if (this.editor.readSlot(this.slot)) {
                this.status = JointPoseScreen.tr("status.slot_read", this.slot + 1);
                this.confirmClear = false; this.rebuildWidgets();
            }
        });
        // Read and clear are usable only on an occupied slot.
        read.active = this.editor.slots[this.slot] != null;
        // First click arms the confirmation and relabels the button; the second clears the slot
        // and saves.
        Button clear = button(panelX + 2 * (third + 4), 134, panelWidth - 2 * (third + 4),
            this.confirmClear ? JointPoseScreen.tr("button.confirm_clear") : JointPoseScreen.tr("button.clear_slot"), () -> {
                if (!this.confirmClear) { this.confirmClear = true; this.status = JointPoseScreen.tr("status.confirm_clear"); }
                else {
                    this.editor.clearSlot(this.slot); this.confirmClear = false;
                    this.save(JointPoseScreen.tr("status.slot_cleared", this.slot + 1));
                }
                this.rebuildWidgets();
            });
        clear.active = this.editor.slots[this.slot] != null;

        int half = (panelWidth - 4) / 2;
        // Copy and export need a selected skill that is still in the registry.
        boolean selected = ActiveSkillRegistry.contains(this.editor.selectedSkillId());
        Button copy = button(panelX, 160, half, JointPoseScreen.tr("button.copy_params"), () -> {
            // Puts the editor's exported text on the system clipboard.
            this.minecraft.keyboardHandler.setClipboard(this.editor.export());
            this.status = JointPoseScreen.tr("status.copied");
        });
        copy.active = selected;
        Button export = button(panelX + half + 4, 160, panelWidth - half - 4, JointPoseScreen.tr("button.export_file"), () -> {
            try {
                // Reports only the file name of the path that exportFile returns.
                this.status = JointPoseScreen.tr("status.exported", this.editor.exportFile().getFileName());
            } catch (IOException e) {
                this.status = JointPoseScreen.tr("status.export_failed");
            }
        });
        export.active = selected;
    }

    private void changeSlot(int delta) {
        // floorMod wraps both ways, so −1 from slot 0 gives the last slot.
        this.slot = Math.floorMod(this.slot + delta, this.editor.slots.length);
        this.confirmClear = false;
        this.rebuildWidgets();
    }

    private String slotLabel() {
        JointPose saved = this.editor.slots[this.slot];
        // Always shows a fixed "/10" total; the time uses Locale.ROOT so the decimal separator
        // stays a dot, e.g. slot 2 holding 1.5 s shows 3/10· with 1.50.
        return (this.slot + 1) + "/10·"
            + (saved == null ? JointPoseScreen.tr("slot.empty") : JointPoseScreen.tr("slot.motion_time", String.format(Locale.ROOT, "%.2f", saved.seconds)));
    }

    private void buildSkillPicker() {
        // Ceiling division by 5: 11 ids give 3 pages, and an empty list still gives 1.
        int pages = Math.max(1, (this.skillIds.size() + 4) / 5);
        // Pulls the page back in range when the list has shrunk since it was set.
        this.skillListPage = Math.min(this.skillListPage, pages - 1);
        for (int i = 0; i < 5; i++) {
            int index = this.skillListPage * 5 + i;
            // The last page may hold fewer than five entries.
            if (index >= this.skillIds.size()) { break; }
            String id = this.skillIds.get(index);
            Button choice = button(panelX, 30 + i * 26, panelWidth,
                id.equals(this.editor.selectedSkillId()) ? JointPoseScreen.tr("picker.current", spellName(id)) : spellName(id),
                () -> { this.editor.selectSkill(id); this.slot = 0; this.page = this.returnPage; this.save(JointPoseScreen.tr("status.skill_selected", spellName(id))); this.rebuildWidgets(); });
            choice.setTooltip(Tooltip.create(Component.literal(id)));
        }
        button(panelX, 160, 48, JointPoseScreen.tr("button.prev_page"), () -> { this.skillListPage--; this.rebuildWidgets(); }).active = this.skillListPage > 0;
        // Disabled button used only to display the page counter.
        button(panelX + 52, 160, panelWidth - 104, (this.skillListPage + 1) + "/" + pages, () -> { }).active = false;
        button(width - 56, 160, 48, JointPoseScreen.tr("button.next_page"), () -> { this.skillListPage++; this.rebuildWidgets(); }).active = this.skillListPage + 1 < pages;
    }

    private static String spellName(String id) {
        Skill skill = ClientCache.getSkill(id);
        // Falls back to the raw id when the client cache has no skill for it.
        return skill == null ? id : Component.translatable(skill.getDisplayName()).getString();
    }

    private void buildPoseLibrary() {
        // Recreated on every rebuild; its text is restored from poseNameInput and the responder
        // copies each edit back.
        EditBox name = new EditBox(this.font, panelX, 56, panelWidth, 20, JointPoseScreen.trc("pose_name"));
        name.setMaxLength(32);
        name.setHint(JointPoseScreen.trc("pose_name_hint"));
        name.setValue(this.poseNameInput);
        name.setResponder(value -> this.poseNameInput = value);
        this.addRenderableWidget(name);

        List<String> names = this.editor.poseNames();
        // Keeps the selection valid after a delete or an external change; an empty library selects
        // the empty string.
        if (!names.contains(this.selectedPose)) { this.selectedPose = names.isEmpty() ? "" : names.getFirst(); }
        // Arrows are enabled only when there is more than one pose to cycle through.
        button(panelX, 82, 20, "〈", () -> this.changePose(-1)).active = names.size() > 1;
        Button choice = button(panelX + 24, 82, panelWidth - 48,
            this.selectedPose.isEmpty() ? JointPoseScreen.tr("library.none") : this.selectedPose, () -> this.changePose(1));
        choice.active = !names.isEmpty();
        if (!this.selectedPose.isEmpty()) { choice.setTooltip(Tooltip.create(Component.literal(this.selectedPose))); }
        button(width - 28, 82, 20, "〉", () -> this.changePose(1)).active = names.size() > 1;

        int half = (panelWidth - 4) / 2;
        button(panelX, 108, half, JointPoseScreen.tr("button.store_pose"), () -> {
            try {
                // storePose returns the name it stored under; a rejected name throws with a
                // message that is used as a translation key for the status.
                this.selectedPose = this.editor.storePose(this.poseNameInput);
                this.poseNameInput = ""; this.confirmDelete = false;
                this.save(JointPoseScreen.tr("status.pose_stored", this.selectedPose));
                this.rebuildWidgets();
            } catch (IllegalArgumentException e) { this.status = I18n.get(e.getMessage()); }
        });
        button(panelX + half + 4, 108, panelWidth - half - 4, JointPoseScreen.tr("button.apply_pose"), () -> {
            // The status changes only when applyPose reports that the name was found.
            if (this.editor.applyPose(this.selectedPose)) {
                this.confirmDelete = false; this.status = JointPoseScreen.tr("status.pose_applied");
                this.rebuildWidgets();
            }
        }).active = !names.isEmpty();
        // Same two-click confirmation as slot clearing, followed by a save.
        Button delete = button(panelX, 134, half, this.confirmDelete
            ? JointPoseScreen.tr("button.confirm_delete") : JointPoseScreen.tr("button.delete_pose"), () -> {
                if (!this.confirmDelete) { this.confirmDelete = true; this.status = JointPoseScreen.tr("status.confirm_delete"); }
                else {
                    this.editor.deletePose(this.selectedPose); this.confirmDelete = false;
                    this.save(JointPoseScreen.tr("status.pose_deleted"));
                }
                this.rebuildWidgets();
            });
        delete.active = !names.isEmpty();
        button(panelX + half + 4, 134, panelWidth - half - 4, JointPoseScreen.tr("button.restore_standing"), () -> {
            // Resets every joint to a fresh JointPose but carries over the motion time.
            float time = this.editor.current.seconds; this.editor.current = new JointPose(); this.editor.current.seconds = time;
            this.status = JointPoseScreen.tr("status.standing");
        });
    }

    private void changePose(int delta) {
        List<String> names = this.editor.poseNames();
        if (names.isEmpty()) { return; }
        // An unknown name gives −1, so stepping forward lands on index 0 and stepping back lands
        // on index −2 wrapped.
        int index = names.indexOf(this.selectedPose);
        this.selectedPose = names.get(Math.floorMod(index + delta, names.size()));
        this.confirmDelete = false; this.rebuildWidgets();
    }

    private Button button(int x, int y, int w, String text, Runnable action) {
        // Every button is 20 px tall and runs its action with no access to the button itself.
        return this.addRenderableWidget(Button.builder(Component.literal(text), b -> action.run()).bounds(x, y, w, 20).build());
    }

    private void save(String success) {
        // On failure the success text is dropped and a failure message is shown instead.
        try { this.editor.save(); this.status = success; }
        catch (IOException e) { this.status = JointPoseScreen.tr("status.save_failed_copy"); }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // If saving fails, the first close keeps the screen open with a warning; a second attempt
        // closes anyway.
        try { this.editor.save(); super.onClose(); }
        catch (IOException e) {
            this.status = JointPoseScreen.tr("status.save_failed_close");
            if (this.closeFailed) { super.onClose(); }
            this.closeFailed = true;
        }
    }

    @Override
    public void removed() {
        // Runs whenever the screen is removed, including after onClose, so saving is tried again;
        // failures can only be logged here.
        try { this.editor.save(); }
        catch (IOException e) { Edenpower.LOGGER.warn("姿势保存失败", e); }
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Only left-button drags inside the preview box rotate the view; other drags go to widgets
        // such as sliders.
        if (button == 0 && x < this.panelX && y > 28D && y < this.height - 80) {
            this.yaw += (float) dx;
            // Horizontal drag turns freely, while vertical drag is kept within ±60° so the model
            // cannot flip over.
            this.pitch = Math.max(-60F, Math.min(60F, this.pitch + (float) dy));
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Colours are ARGB; the 0xEE alpha lets the world show faintly through.
        graphics.fill(0, 0, this.width, this.height, 0xEE101923);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        if (this.height < 234 || this.width < 320) {
            graphics.drawCenteredString(this.font, JointPoseScreen.tr("render.small_screen"), this.width / 2, this.height / 2, 0xFFFFFFFF);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }
        graphics.fill(6, 28, this.panelX - 6, this.height - 80, 0xFF202D3D);
        // The preview is skipped when there is no local player.
        if (this.minecraft.player != null) { this.renderPlayer(graphics); }
        // Widgets are drawn after the preview so they sit on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (this.page == 2) {
            graphics.drawString(this.font, JointPoseScreen.tr("render.note.pose_only"), this.panelX, 160, 0xFFB9D4E8);
            graphics.drawString(this.font, JointPoseScreen.tr("render.note.shared"), this.panelX, 172, 0xFFB9D4E8);
        }
        graphics.drawString(this.font, JointPoseScreen.tr("render.hint.drag"), 8, this.height - 52, 0xFFB9D4E8);
        graphics.drawString(this.font, JointPoseScreen.tr("render.hint.local"), 8, this.height - 40, 0xFFB9D4E8);
        // Status is cut to the preview width; hovering the bottom rows left of the panel shows the
        // full text as a tooltip.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.status, Math.max(80, this.panelX - 12)), 8, this.height - 24, 0xFFFFDD88);
        if (mouseY >= this.height - 27 && mouseX < this.panelX) {
            this.setTooltipForNextRenderPass(Component.literal(this.status));
        }
    }

    private void renderPlayer(GuiGraphics graphics) {
        LocalPlayer player = this.minecraft.player;
        // Fetches the player's animation data, creating it on first use.
        PlayerData data = (PlayerData) (Object) EntityDatabase.instance.getOrMake(
            entity -> new PlayerData((AbstractClientPlayer) entity), player);
        // Pushes the edited pose into that data before the model is drawn.
        this.editor.apply(data);
        // The real rotations are saved so the finally block can restore them even if rendering
        // throws.
        float bodyYaw = player.yBodyRot, oldBodyYaw = player.yBodyRotO;
        float headYaw = player.yHeadRot, oldHeadYaw = player.yHeadRotO;
        float rotation = player.getYRot(), oldRotation = player.yRotO;
        float rotationX = player.getXRot(), oldRotationX = player.xRotO;
        try {
            // Face the player towards the camera while previewing; restored below.
            player.yBodyRotO = player.yBodyRot = 180F;
            player.yHeadRotO = player.yHeadRot = 180F;
            player.setYRot(180F); player.yRotO = 180F; player.setXRot(0F); player.xRotO = 0F;
            // Scale is the smaller of usable height / 2.6 and preview width / 2.1; e.g. height 300
            // and panelX 160 give 68.5 and 66.7, so 66.7.
            int available = this.height - 122;
            float heightScale = available / 2.6F;
            float widthScale = (this.panelX - 20) / 2.1F;
            float scale = Math.min(heightScale, widthScale);
            // Clips the model to the preview rectangle so large scales or offsets do not spill
            // over the panel.
            graphics.enableScissor(6, 28, this.panelX - 6, this.height - 80);
            // A half turn about Z comes first, then drag pitch, then drag yaw.
            Quaternionf rotation3 = new Quaternionf().rotationZ(Mth.PI)
                .rotateX((float) Math.toRadians(this.pitch)).rotateY((float) Math.toRadians(this.yaw));
            // The model is centred in the preview and anchored just above the view buttons.
            InventoryScreen.renderEntityInInventory(graphics, this.panelX / 2F, this.height - 88, scale, new Vector3f(),
                rotation3, null, player);
        } finally {
            graphics.disableScissor();
            player.yBodyRot = bodyYaw; player.yBodyRotO = oldBodyYaw;
            player.yHeadRot = headYaw; player.yHeadRotO = oldHeadYaw;
            player.setYRot(rotation); player.yRotO = oldRotation;
            player.setXRot(rotationX); player.xRotO = oldRotationX;
        }
    }

    /**
     * Slider whose position is derived from the model through getter and written back through
     * setter, so the model stays the source of truth. The 0..1 position maps linearly onto
     * min..max and is snapped to step.
     */
    private static final class ValueSlider extends AbstractSliderButton {
        private final String label;
        private final String unit;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        ValueSlider(int x, int y, int width, String label, String unit, double min, double max, double step,
                    DoubleSupplier getter, DoubleConsumer setter) {
            // The starting position of 0 is replaced at once by sync in the constructor.
            super(x, y, width, 20, Component.empty(), 0D);
            this.label = label; this.unit = unit; this.min = min; this.max = max; this.step = step;
            this.getter = getter; this.setter = setter; this.sync();
        }

        void sync() {
            // Normalises the model value into 0..1, e.g. 3 on −12..12 gives 15/24 = 0.625; equal
            // bounds give 0 to avoid dividing by zero.
            this.value = this.max == this.min ? 0D : (this.getter.getAsDouble() - this.min) / (this.max - this.min);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label shows the model value with two decimals rather than the raw slider
            // position.
            this.setMessage(Component.literal(this.label + " "
                + String.format(Locale.ROOT, "%.2f", this.getter.getAsDouble()) + this.unit));
        }

        @Override
        protected void applyValue() {
            // Maps back to the range and snaps to the nearest step: position 0.63 on −12..12 gives
            // 3.12, which rounds to 31 steps, giving 3.1.
            this.setter.accept(Math.round((this.min + this.value * (this.max - this.min)) / this.step) * this.step);
            this.updateMessage();
        }
    }
}
