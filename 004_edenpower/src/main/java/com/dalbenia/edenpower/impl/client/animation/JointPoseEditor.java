/*
 * Holds the state of the skeleton pose editor in one shared instance: the pose being edited, ten
 * keyframe slots for the selected skill, the other skills' slot sets kept as raw JSON arrays, and
 * a named pose library. load and save round-trip all of it through one JSON file in the config
 * root. selectSkill moves slot sets between that map and the slots array, so only the selected
 * skill's slots are live objects. export writes the slots in a separate format for the skill
 * motions. As a pose provider it poses only the local player while the editor screen is open,
 * writing current straight onto the Mo' Bends bones.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbenia.edenpower.impl.client.screen.JointPoseScreen;
import com.dalbenia.edenpower.persistence.ConfigPaths;

import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.data.PlayerData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 骨骼姿势编辑器的数据：正在编辑的姿势、每个技能各自的 10 个关键帧槽位，以及所有技能共用、
 * 只存姿势不存时间的姿势库。编辑界面打开时把当前姿势套到本地玩家身上。
 */
public final class JointPoseEditor implements IPlayerPoseProvider {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final JointPoseEditor INSTANCE = new JointPoseEditor();
    /**
     * Slot indices run 0 to 9; saveSlot, readSlot and clearSlot do not check them, so any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static final int SLOT_COUNT = 10;
    private static final String FILE = "joint_pose_editor.json";
    private static final String EXPORT_DIRECTORY = "skill_animations";
    /**
     * Translation key prefix; storePose appends the reason to it.
     */
    private static final String ERROR_KEY = "gui.eden_power.pose_editor.status.";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public JointPose current = new JointPose();
    /** 当前技能的槽位，null 为空槽。 */
    public JointPose[] slots = new JointPose[SLOT_COUNT];
    /**
     * The empty string means no skill is selected. In that state selectSkill stashes nothing, and
     * save writes no slot array for it.
     */
    private String selectedSkill = "";
    /** Slot sets of the skills not selected, kept as their JSON. */
    private final Map<String, JsonArray> otherSkills = new TreeMap<>();
    /**
     * A TreeMap, so poseNames returns the names sorted and save writes them in name order.
     */
    private final Map<String, JointPose> library = new TreeMap<>();

    private JointPoseEditor() {
    }

    private static Path root() {
        return ConfigPaths.ensureRoot(FMLPaths.CONFIGDIR.get());
    }

    /**
     * Resets all skill and library state before reading. If the file is missing, that empty state
     * stays and current keeps its pose. A missing "skills", "library" or "selected" entry, or bad
     * JSON, raises a RuntimeException, which is rethrown as an IOException.
     */
    public void load() throws IOException {
        Path file = root().resolve(FILE);
        otherSkills.clear();
        library.clear();
        slots = new JointPose[SLOT_COUNT];
        // Cleared before the final selectSkill call so that it does not stash the old slots under
        // the old skill id.
        selectedSkill = "";
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("current")) current = JointPose.fromJson(root.getAsJsonObject("current"));
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("skills").entrySet()) {
                otherSkills.put(e.getKey(), e.getValue().getAsJsonArray());
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("library").entrySet()) {
                // Library poses are stored without a time, so they load with time 0.
                library.put(e.getKey(), JointPose.fromPoseJson(e.getValue().getAsJsonObject(), 0.0F));
            }
            // The selected skill's array was read into otherSkills with the others; selectSkill
            // removes it from there and decodes it into slots.
            selectSkill(root.get("selected").getAsString());
        } catch (RuntimeException e) {
            throw new IOException("骨骼姿势文件无法读取：" + file, e);
        }
    }

    /**
     * Leaves the live slots in place and overwrites the whole file.
     */
    public void save() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("selected", selectedSkill);
        root.add("current", current.toJson());
        JsonObject skills = new JsonObject();
        otherSkills.forEach(skills::add);
        // The selected skill is not in otherSkills while it is selected, so its slots are added
        // here.
        if (!selectedSkill.isEmpty()) skills.add(selectedSkill, slotsJson());
        root.add("skills", skills);
        JsonObject poses = new JsonObject();
        library.forEach((name, pose) -> poses.add(name, pose.toPoseJson()));
        root.add("library", poses);
        Files.writeString(root().resolve(FILE), GSON.toJson(root), StandardCharsets.UTF_8);
    }

    public String selectedSkillId() {
        return selectedSkill;
    }

    /** Keeps the current skill's slots aside and brings up the chosen skill's. */
    public void selectSkill(String id) {
        // If id is the skill already selected, its slots are stashed and then decoded again
        // straight away, a round trip through JSON.
        if (!selectedSkill.isEmpty()) otherSkills.put(selectedSkill, slotsJson());
        selectedSkill = id;
        slots = new JointPose[SLOT_COUNT];
        JsonArray stored = otherSkills.remove(id);
        if (stored == null) return;
        // A stored array longer than ten entries is cut off, and a shorter one leaves the
        // remaining slots empty.
        for (int i = 0; i < SLOT_COUNT && i < stored.size(); i++) {
            JsonElement slot = stored.get(i);
            slots[i] = slot.isJsonNull() ? null : JointPose.fromJson(slot.getAsJsonObject());
        }
    }

    /**
     * Always SLOT_COUNT entries, with JsonNull for an empty slot, so each pose keeps its slot
     * index.
     */
    private JsonArray slotsJson() {
        JsonArray array = new JsonArray();
        for (JointPose slot : slots) array.add(slot == null ? JsonNull.INSTANCE : slot.toJson());
        return array;
    }

    public void saveSlot(int slot) {
        // Stores a copy, so later edits to current do not change the slot.
        slots[slot] = current.copy();
    }

    public boolean readSlot(int slot) {
        // An empty slot leaves current unchanged.
        if (slots[slot] == null) return false;
        current = slots[slot].copy();
        return true;
    }

    public void clearSlot(int slot) {
        slots[slot] = null;
    }

    /** The slot set in the format the skill motions read (see GenericChantMotion.readFrames). */
    public String export() {
        JsonObject root = new JsonObject();
        root.addProperty("format", "eden_power_joint_pose_v1");
        root.addProperty("skill", selectedSkill);
        root.addProperty("angleUnit", "degrees");
        root.addProperty("rotationOrder", "worldZ * localX * localY");
        root.addProperty("durationSeconds", JointPose.DURATION_SECONDS);
        root.add("slots", slotsJson());
        root.add("current", current.toJson());
        return GSON.toJson(root);
    }

    /** Writes the export to skill_animations/&lt;skill&gt;_pose.json under the mod's config folder. */
    public Path exportFile() throws IOException {
        Path directory = Files.createDirectories(root().resolve(EXPORT_DIRECTORY));
        // With no skill selected, the file name is "_pose.json".
        Path file = directory.resolve(selectedSkill + "_pose.json");
        Files.writeString(file, export(), StandardCharsets.UTF_8);
        return file;
    }

    public List<String> poseNames() {
        // A copy of the keys, in sorted order; changing it does not touch the library.
        return new ArrayList<>(library.keySet());
    }

    /** Stores the current pose (without its time) under the trimmed name, replacing one of that name. */
    public String storePose(String name) {
        // A null name is treated as empty and rejected.
        String trimmed = name == null ? "" : name.trim();
        // The message is a translation key; the screen shows its text.
        if (trimmed.isEmpty()) throw new IllegalArgumentException(ERROR_KEY + "pose_name_empty");
        library.put(trimmed, current.copy());
        return trimmed;
    }

    /** Takes the stored pose but keeps the current motion time. */
    public boolean applyPose(String name) {
        JointPose pose = library.get(name);
        if (pose == null) return false;
        // The library pose has time 0, so the current time is restored over the copy.
        float seconds = current.seconds;
        current = pose.copy();
        current.seconds = seconds;
        return true;
    }

    public void deletePose(String name) {
        library.remove(name);
    }

    /** Writes the current pose onto the preview data. */
    public void apply(PlayerData data) {
        write(data);
    }

    @Override
    public boolean isPosing(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return player == mc.player && mc.screen instanceof JointPoseScreen;
    }

    @Override
    public void perform(BipedEntityData<?> data, AbstractClientPlayer player, float ticksPerFrame) {
        write(data);
    }

    private void write(BipedEntityData<?> data) {
        // Same bone order and rotation order as the cast poses read (JointPose.IDS).
        SmoothOrientation[] bones = {
                data.rightArm.rotation, data.leftArm.rotation,
                data.rightForeArm.rotation, data.leftForeArm.rotation,
                data.body.rotation, data.head.rotation,
                data.rightLeg.rotation, data.leftLeg.rotation,
                data.rightForeLeg.rotation, data.leftForeLeg.rotation};
        // For each bone j, column 0 sets the X orientation, column 2 a rotation about Z, and
        // column 1 a local Y rotation, applied in that order. Since rotations do not commute,
        // reordering these calls changes the pose.
        JointPose pose = current;
        for (int j = 0; j < bones.length; j++) {
            bones[j].orientInstantX(pose.get(j, 0)).rotateInstantZ(pose.get(j, 2)).localRotateY(pose.get(j, 1)).finish();
        }
        // Sets the global vertical offset to heightOffset.
        data.globalOffset.setY(pose.heightOffset);
    }
}
