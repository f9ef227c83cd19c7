/*
 * Server-to-client full snapshot that replaces the client's whole active-skill cooldown table.
 * Each entry is an id plus remaining and total ticks, encoded as a list of at most 4096 entries.
 * The compact constructor runs the list through SpellCooldownProjection.validateSnapshot and keeps
 * whatever it returns. The client handler checks that the packet belongs to the current connection
 * before calling replaceCooldowns.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.spell.SpellProjectionWire;
import com.dalbenia.edenpower.spell.SpellCooldownProjection;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SActiveSkillCooldownSnapshotPayload(
        List<TickCooldowns.Cooldown> cooldowns) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillCooldownSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_cooldown_snapshot"));
    /**
     * Per-entry codec: the id in SpellProjectionWire's id format, then both tick counts as
     * VarInts, in that order.
     */
    private static final StreamCodec<ByteBuf, TickCooldowns.Cooldown> ENTRY_CODEC = StreamCodec.composite(
            SpellProjectionWire.ID,
            TickCooldowns.Cooldown::id,
            ByteBufCodecs.VAR_INT,
            TickCooldowns.Cooldown::remainingTicks,
            ByteBufCodecs.VAR_INT,
            TickCooldowns.Cooldown::totalTicks,
            TickCooldowns.Cooldown::new);
    public static final StreamCodec<ByteBuf, SActiveSkillCooldownSnapshotPayload> STREAM_CODEC =
            ENTRY_CODEC.apply(ByteBufCodecs.list(4096))
                    .map(SActiveSkillCooldownSnapshotPayload::new, SActiveSkillCooldownSnapshotPayload::cooldowns);

    public SActiveSkillCooldownSnapshotPayload {
        // The field is reassigned to the validated result, so the record holds that list rather
        // than necessarily the one passed in.
        cooldowns = SpellCooldownProjection.validateSnapshot(cooldowns);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillCooldownSnapshotPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    private static final class ClientHandler {
        static void apply(SActiveSkillCooldownSnapshotPayload payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.getConnection() != context.connection()) return;
            SpellCooldowns.replaceCooldowns(payload.cooldowns());
        }
    }
}
