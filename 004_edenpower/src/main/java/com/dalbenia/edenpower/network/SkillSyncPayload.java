/*
 * Bundles skill definitions, skill levels, bookmarked and disabled ids, categories and a
 * generation number into one server-to-client sync. The compact constructor copies and checks
 * every part. The decoder builds its result through that constructor, so malformed wire data
 * throws instead of reaching the client. The handler passes all six parts to
 * ClientCache.applyDefinitionSync on the client thread while the connection still matches.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.definition.DefinitionCodecs;
import com.dalbenia.edenpower.impl.definition.DefinitionWire;
import com.dalbenia.edenpower.impl.definition.SkillCodecs;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】技能定义与当前角色技能等级一起同步。
 */
public record SkillSyncPayload(List<Skill> skills, Map<String, Integer> levels,
                               List<String> bookmarks, List<String> disabledSkills,
                               Map<String, Category> categories, int generation) implements CustomPacketPayload {

    /**
     * Shorter form for callers without categories. It supplies an empty category map and
     * generation 0, then runs the same checks.
     */
    public SkillSyncPayload(List<Skill> skills, Map<String, Integer> levels,
                            List<String> bookmarks, List<String> disabledSkills) {
        this(skills, levels, bookmarks, disabledSkills, Map.of(), 0);
    }

    public static final Type<SkillSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "skill_sync_payload"));

    public SkillSyncPayload {
        if (generation < 0) throw new IllegalArgumentException("\u5b9a\u4e49\u4ee3\u6570\u975e\u6cd5");
        categories = DefinitionCodecs.categories(categories);
        // Immutable copies detach the payload from the caller's collections. List.copyOf and
        // Map.copyOf also throw on null elements, keys or values.
        skills = List.copyOf(skills);
        levels = Map.copyOf(levels);
        bookmarks = List.copyOf(bookmarks);
        disabledSkills = List.copyOf(disabledSkills);
        // Each collection is capped at 4096 entries, the same limit the decoder passes to
        // DefinitionWire.
        if (skills.size() > 4096 || levels.size() > 4096
                || bookmarks.size() > 4096 || disabledSkills.size() > 4096)
            throw new IllegalArgumentException("\u6280\u80fd\u6295\u5f71\u6570\u91cf\u8d85\u9884\u7b97");
        // Indexes definitions by ID so levels can be checked against them. A second skill with an
        // ID already present is rejected.
        Map<String, Skill> definitions = new HashMap<>();
        for (Skill skill : skills) {
            SkillCodecs.validate(skill);
            if (definitions.putIfAbsent(skill.getID(), skill) != null)
                throw new IllegalArgumentException("\u6280\u80fd\u6295\u5f71\u91cd\u590d\u5b9a\u4e49");
        }
        // Each level key, after DefinitionWire.id, must name a defined skill, and its level must
        // be between 1 and 99. A level of 0 or 100, or a key with no matching skill, throws.
        levels.forEach((id, level) -> {
            Skill skill = definitions.get(DefinitionWire.id(id));
            if (skill == null || level < 1 || level > 99)
                throw new IllegalArgumentException("\u6280\u80fd\u6295\u5f71\u7b49\u7ea7\u975e\u6cd5");
        });
        validateIds(bookmarks);
        validateIds(disabledSkills);
    }

    /**
     * Rejects a list in which two entries give the same value under DefinitionWire.id. An empty
     * list passes.
     */
    private static void validateIds(List<String> ids) {
        HashSet<String> seen = new HashSet<>();
        for (String id : ids)
            if (!seen.add(DefinitionWire.id(id)))
                throw new IllegalArgumentException("\u6280\u80fd\u6295\u5f71\u5217\u8868\u91cd\u590d");
    }

    public static final StreamCodec<FriendlyByteBuf, SkillSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SkillSyncPayload decode(FriendlyByteBuf buffer) {
                    // Refuses a buffer with more than 524288 readable bytes before reading
                    // anything. This is the same limit encode is given.
                    if (buffer.readableBytes() > 524288)
                        throw new IllegalArgumentException("\u6280\u80fd\u6295\u5f71\u5b57\u8282\u8d85\u9884\u7b97");
                    // The read order must match the write order in encode: skills, levels,
                    // bookmarks, disabled ids, up to 256 categories, then generation.
                    List<Skill> skills = DefinitionWire.list(buffer, 4096, SkillCodecs::read);
                    Map<String, Integer> levels = DefinitionWire.map(buffer, 4096, FriendlyByteBuf::readVarInt);
                    List<String> bookmarks = DefinitionWire.ids(buffer, 4096);
                    List<String> disabled = DefinitionWire.ids(buffer, 4096);
                    Map<String, Category> categories = DefinitionWire.map(buffer, 256, b -> DefinitionCodecs.CATEGORY.decode(b));
                    int generation = buffer.readVarInt();
                    // Building through the canonical constructor checks the decoded data again.
                    return new SkillSyncPayload(skills, levels, bookmarks, disabled, categories, generation);
                }

                @Override
                public void encode(FriendlyByteBuf buffer, SkillSyncPayload payload) {
                    // Hands the payload and the 524288 limit to DefinitionWire.encodeBounded,
                    // along with the lambda that writes each field into a candidate buffer.
                    DefinitionWire.encodeBounded(buffer, payload, 524288, (candidate, value) -> {
                        DefinitionWire.list(candidate, value.skills(), 4096, SkillCodecs::write);
                        DefinitionWire.map(candidate, value.levels(), 4096, FriendlyByteBuf::writeVarInt);
                        DefinitionWire.list(candidate, value.bookmarks(), 4096,
                                (b, id) -> b.writeUtf(id, 128));
                        DefinitionWire.list(candidate, value.disabledSkills(), 4096,
                                (b, id) -> b.writeUtf(id, 128));
                        DefinitionWire.map(candidate, value.categories(), 256,
                                DefinitionCodecs.CATEGORY::encode);
                        candidate.writeVarInt(value.generation());
                    });
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var connection = Minecraft.getInstance().getConnection();
            // Ignores the sync if there is no connection or if it arrived on a different
            // connection than the current one.
            if (connection == null || connection.getConnection() != ctx.connection()) return;
            ClientCache.applyDefinitionSync(
                    payload.skills(),
                    payload.levels(),
                    payload.bookmarks(),
                    payload.disabledSkills(),
                    payload.categories(),
                    payload.generation()
            );
        });
    }
}
