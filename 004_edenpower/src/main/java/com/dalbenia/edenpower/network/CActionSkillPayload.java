/*
 * Decodes a skill id and a numeric action from the client and, on the server thread, routes buy
 * and refund actions to AbilityProgression and bookmark and toggle actions to SkillStateService.
 * The id is lowercased first, so both services receive the same id whatever case the client sent.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.ability.AbilityProgression;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client->server action request. actionType mapping:
 * 0=buy, 1=refund, 2=bookmark, 3=bulk buy, 4=bulk refund, 5=toggle.
 */
public record CActionSkillPayload(String id, int actionType) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CActionSkillPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "action_skill_payload"));

    /**
     * The codec caps the id at 128 characters, and the action is a VarInt, so codes 0 to 5 take
     * one byte each.
     */
    public static final StreamCodec<ByteBuf, CActionSkillPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), CActionSkillPayload::id,
            ByteBufCodecs.VAR_INT, CActionSkillPayload::actionType,
            CActionSkillPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @SuppressWarnings("null")
    public static void handle(CActionSkillPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Work is dropped when the context player is not a ServerPlayer, so the services below
            // are only ever called with a server-side player.
            if (ctx.player() instanceof ServerPlayer sp) {
                // Use Locale.ROOT to avoid locale-sensitive case conversion changing
                // lookups for Turkish-like locales.
                String id = payload.id().toLowerCase(Locale.ROOT);
                // An action value outside 0 to 5 matches no case, and the request is silently
                // ignored; for example, actionType 3 with id "Fire" calls tryBulkBuy(sp, "fire"),
                // while actionType 7 does nothing.
                switch (payload.actionType()) {
                    case 0:
                        AbilityProgression.get().tryBuySkill(sp, id);
                        break;
                    case 1:
                        AbilityProgression.get().tryRefundSkill(sp, id);
                        break;
                    case 2:
                        SkillStateService.get().bookmarkSkill(sp, id);
                        break;
                    case 3:
                        AbilityProgression.get().tryBulkBuy(sp, id);
                        break;
                    case 4:
                        AbilityProgression.get().tryBulkRefund(sp, id);
                        break;
                    case 5:
                        SkillStateService.get().toggleSkill(sp, id);
                        break;
                }
            }
        });
    }
}
