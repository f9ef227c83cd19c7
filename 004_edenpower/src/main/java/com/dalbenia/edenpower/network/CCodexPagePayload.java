/*
 * Lets a client open or close a codex page for one species under a token; on open, it sends that
 * species' entry and containment data back. The codec builds records through the validating
 * compact constructor, so bad values from the wire throw during decoding. The handler works on the
 * player's CodexPageSessions state, and an open must subscribe successfully before anything is
 * synced.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.server.CodexSync;
import com.dalbenia.edenpower.codex.server.ContainmentService;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CCodexPagePayload(int action, String subject, long token) implements CustomPacketPayload {
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final Type<CCodexPagePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "codex_page_v2"));

    public static final StreamCodec<ByteBuf, CCodexPagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            CCodexPagePayload::action,
            ByteBufCodecs.stringUtf8(128),
            CCodexPagePayload::subject,
            ByteBufCodecs.VAR_LONG,
            CCodexPagePayload::token,
            CCodexPagePayload::new
    );

    public CCodexPagePayload {
        // Only 1 and 2 are accepted, the token must be positive, and the subject may not exceed
        // 128 characters, the same cap the codec uses when reading it.
        if (action != OPEN && action != CLOSE) {
            throw new IllegalArgumentException("图鉴页面动作非法");
        }
        if (token <= 0L) {
            throw new IllegalArgumentException("图鉴页面令牌非法");
        }
        if (subject == null || subject.length() > 128) {
            throw new IllegalArgumentException("图鉴页面对象超预算");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CCodexPagePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Drops the request unless the context player is the exact ServerPlayer object the
            // player list holds for its UUID, so an older object for the same player cannot open
            // or close sessions.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
                return;
            }
            CodexPageSessions.State session = player.getData(CodexPageSessions.DATA);
            CodexManager manager = CodexPlayerStore.get(player);
            if (session == null || manager == null) {
                return;
            }
            if (payload.action() == CLOSE) {
                session.close(payload.token());
                return;
            }
            ResourceLocation species = ResourceLocation.tryParse(payload.subject());
            // The subject must parse and print back unchanged; for example, "minecraft:zombie"
            // passes, while "zombie" parses to minecraft:zombie, no longer equals the input, and
            // is rejected.
            if (species == null || !payload.subject().equals(species.toString())
                    || !session.subscribe(species, payload.token())) {
                return;
            }
            CodexEntry entry = manager.getDataIfPresent(species);
            if (entry != null) {
                // The entry is sent as a one-entry delta with no level-ups only when the manager
                // already has data for the species; containment is synced either way.
                CodexSync.output().delta(player,
                        new CodexSync.Batch(Map.of(species, entry), List.of()));
            }
            ContainmentService.sync(player, species);
        });
    }
}
