/*
 * Loads skill and category definitions from an optional JSON override and makes them the live
 * catalog only once the whole merged candidate has passed validation. reload runs on the server
 * thread and calls load, which reads and parses the file and passes the result to publish. publish
 * merges the built-in skills with the overrides through a SkillLoader, checks category references
 * and the encoded sync payload, then calls SkillCatalog.replaceConfiguration. A validation failure
 * surfaces as IOException before that call, so the current definitions stay in place. skillFile
 * separately maps a skill id to a JSON path under a skills directory.
 */
package com.dalbenia.edenpower.impl.server.active;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.persistence.LegacySkillIds;
import com.dalbenia.edenpower.impl.server.categories.CategoryLoader;
import com.dalbenia.edenpower.impl.server.categories.CategoryPreset;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.skills.SkillLoader;
import com.dalbenia.edenpower.network.SkillSyncPayload;
import com.dalbenia.edenpower.persistence.ConfigPaths;
import com.dalbenia.edenpower.persistence.StrictConfigFiles;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class FileManager {

    private static final Gson GSON = new Gson();
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Caps only the entries in the override skills object, because the check uses
     * skillRoot.size(); built-in skills are added separately and do not count toward it.
     */
    private static final int MAX_SKILLS = 4096;

    private FileManager() {
    }

    /**
     * A namespaced id such as eden_power:fire/ball maps to skillsDir/eden_power/fire/ball.json,
     * and an id with no colon is used as the relative path directly. A namespaced id must print
     * back unchanged from ResourceLocation.tryParse, so an id that parses but prints differently
     * is rejected.
     */
    public static Path skillFile(Path skillsDir, String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("技能 id 不能为空");
        }
        String relative = id;
        if (id.indexOf(':') >= 0) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null || !id.equals(location.toString())) {
                throw new IllegalArgumentException("技能 id 无效：" + id);
            }
            relative = location.getNamespace() + "/" + location.getPath();
        }
        if (relative.indexOf('\\') >= 0 || relative.startsWith("/")) {
            throw new IllegalArgumentException("技能路径无效：" + id);
        }
        // The -1 limit keeps trailing empty segments, so "a/", "a//b" and any "." or ".." segment
        // all throw, and the path cannot climb out of skillsDir through such segments.
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("技能路径无效：" + id);
            }
        }
        return skillsDir.resolve(relative + ".json");
    }

    /**
     * Publishing swaps the shared catalog, which is why this must run on the server thread; the
     * reload event is posted only if load returns without throwing.
     */
    public static void reload(MinecraftServer server) throws IOException {
        if (!server.isSameThread()) {
            throw new IllegalStateException("定义发布必须在服务器线程");
        }
        load(server.getServerDirectory().resolve("config"));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new com.dalbenia.edenpower.api.events.SkillReloadEvent());
    }

    public static void load(Path configRoot) throws IOException {
        Path file = ConfigPaths.definitions(configRoot);
        JsonObject root = null;
        String text = StrictConfigFiles.readOptionalUtf8(file, MAX_BYTES);
        // A null result from readOptionalUtf8 leaves root null, and publish then uses only the
        // built-in skills and the preset categories.
        if (text != null) {
            try {
                root = StrictDefinitionJson.parse(text);
            } catch (RuntimeException malformed) {
                throw new IOException("定义覆盖 JSON 非法：" + file, malformed);
            }
        }
        publish(root);
    }

    public static void publish(JsonObject root) throws IOException {
        JsonObject skillRoot = new JsonObject();
        JsonObject categoryRoot = GSON.toJsonTree(CategoryPreset.getCategoryPreset()).getAsJsonObject();
        if (root != null) {
            // Exactly the keys schema, skills and categories must be present. Because
            // BigDecimal.equals also compares scale, a schema of 2 passes but a schema of 2.0
            // fails.
            if (!root.keySet().equals(Set.of("schema", "skills", "categories"))
                    || !root.get("schema").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("schema").isNumber()
                    || !root.get("schema").getAsBigDecimal().equals(BigDecimal.valueOf(2))
                    || !root.get("skills").isJsonObject()
                    || !root.get("categories").isJsonObject()) {
                throw new IOException("仅支持 schema2 的 definitions.json，拒绝缺字段或未知字段");
            }
            skillRoot = root.getAsJsonObject("skills");
            categoryRoot = root.getAsJsonObject("categories");
        }
        if (skillRoot.size() > MAX_SKILLS) {
            throw new IOException("技能覆盖数量超预算");
        }
        SkillLoader loader = new SkillLoader();
        try {
            for (SkillPrefab prefab : BuiltinDefinitions.all()) {
                Skill runtime = new Skill(prefab.active(), prefab.id(), prefab.maximumLevel(),
                        prefab.prices(), prefab.type(), prefab.category(), prefab.icon(),
                        prefab.displayName(), prefab.description(), prefab.modifiers(),
                        prefab.customValues(), prefab.config());
                loader.preLoadSkill(GSON.toJsonTree(runtime).getAsJsonObject(), "builtin:" + prefab.id(), true);
            }
            for (Map.Entry<String, JsonElement> entry : skillRoot.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    throw new IOException("技能覆盖必须是完整对象：" + entry.getKey());
                }
                JsonObject skill = entry.getValue().getAsJsonObject();
                // The map key must equal the object's id string; an id that is itself a JSON
                // object makes getAsString throw, and the catch below turns that into an
                // IOException.
                if (!skill.has("id") || !entry.getKey().equals(skill.get("id").getAsString())) {
                    throw new IOException("技能键和 id 不匹配");
                }
                StrictDefinitionJson.validateSkill(skill);
                // A legacy key is rewritten to its current id on a deep copy, so the caller's JSON
                // is not modified. If the override also holds an entry under that current id, the
                // two would collide, and the whole publish is rejected.
                String current = LegacySkillIds.current(entry.getKey());
                if (!current.equals(entry.getKey())) {
                    if (skillRoot.has(current)) {
                        throw new IOException("定义覆盖含新旧技能 ID 冲突，原文件保持不动：" + entry.getKey());
                    }
                    skill = skill.deepCopy();
                    skill.addProperty("id", current);
                }
                loader.preLoadSkill(skill, "override:" + current, false);
            }
            var skills = loader.prepareCandidate();
            var categories = CategoryLoader.parse(categoryRoot);
            for (Skill skill : skills) {
                // An empty category is allowed; any other value must name a category parsed from
                // categoryRoot.
                if (!skill.getCategory().isEmpty() && !categories.containsKey(skill.getCategory())) {
                    throw new IllegalArgumentException("技能引用不存在的分类：" + skill.getID() + " -> " + skill.getCategory());
                }
            }
            validateWireBudget(skills, categories);
            SkillCatalog.get().replaceConfiguration(skills, categories);
        } catch (RuntimeException failure) {
            throw new IOException("定义候选校验失败，保留当前定义和分类", failure);
        } finally {
            loader.discardPreLoading();
        }
    }

    /**
     * Builds a SkillSyncPayload that lists every skill in both id lists, with level 99 for each
     * and Integer.MAX_VALUE as the last argument, and encodes it into a throwaway buffer. Only a
     * thrown exception matters, and publish then wraps it. The Netty buffer is released in finally
     * because it is reference-counted.
     */
    private static void validateWireBudget(List<Skill> skills, Map<String, Category> categories) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            var levels = new LinkedHashMap<String, Integer>();
            var ids = new ArrayList<String>();
            for (var skill : skills) {
                levels.put(skill.getID(), 99);
                ids.add(skill.getID());
            }
            SkillSyncPayload.STREAM_CODEC.encode(buffer, new SkillSyncPayload(
                    skills, levels, ids, ids, categories, Integer.MAX_VALUE));
        } finally {
            buffer.release();
        }
    }
}
