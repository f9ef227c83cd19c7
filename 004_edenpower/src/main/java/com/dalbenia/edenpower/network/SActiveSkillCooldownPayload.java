/*
 * Server-to-client update of one active skill's cooldown, with a hint flag. The compact
 * constructor validates the id and tick counts through SpellCooldownProjection both when the
 * server builds the packet and when the codec decodes it. On the client, a nested holder drops the
 * packet unless it arrived on the current connection, then stores the cooldown in SpellCooldowns.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.spell.SpellProjectionWire;
import com.dalbenia.edenpower.spell.SpellCooldownProjection;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SActiveSkillCooldownPayload(String id, int remainingTicks, int totalTicks,
                                          boolean showHint) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillCooldownPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_cooldown"));
    public static final StreamCodec<ByteBuf, SActiveSkillCooldownPayload> STREAM_CODEC = StreamCodec.composite(
            SpellProjectionWire.ID, SActiveSkillCooldownPayload::id,
            ByteBufCodecs.VAR_INT, SActiveSkillCooldownPayload::remainingTicks,
            ByteBufCodecs.VAR_INT, SActiveSkillCooldownPayload::totalTicks,
            ByteBufCodecs.BOOL, SActiveSkillCooldownPayload::showHint,
            SActiveSkillCooldownPayload::new
    );

    /**
     * Runs on every construction, including decoding, so values read off the wire get the same
     * checks as values built on the server.
     */
    public SActiveSkillCooldownPayload {
        SpellCooldownProjection.validate(id, remainingTicks, totalTicks);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillCooldownPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    /**
     * References to the client-only Minecraft class sit in this nested class, which the JVM loads
     * only when apply first runs.
     */
    private static final class ClientHandler {
        static void apply(SActiveSkillCooldownPayload payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            // A packet queued from an earlier or different connection, for example after a
            // disconnect, is ignored so it cannot overwrite the new session's cooldowns.
            if (connection == null || connection.getConnection() != context.connection()) return;
            SpellCooldowns.setCooldown(payload.id(), payload.remainingTicks(), payload.totalTicks(), payload.showHint());
        }
    }
}
