/*
 * Sends the player's skill-point cap, plus an optional translation key and arguments describing
 * how to raise it. The compact constructor enforces the codec's bounds, so hand-built and decoded
 * payloads are checked alike. The handler forwards the values to ClientCache.updateSpCap while the
 * connection still matches.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】技能点硬上限同步。
 *
 * @param cap      当前档位的技能点硬上限
 * @param hintKey  提升上限的动作描述 translation key，缺省为空串
 * @param hintArgs 描述内的格式化占位实参，缺省为空表
 */
public record SpCapPayload(int cap, String hintKey, List<String> hintArgs) implements CustomPacketPayload {

    public static final Type<SpCapPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sp_cap_payload"));

    public static final StreamCodec<ByteBuf, SpCapPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    SpCapPayload::cap,
                    ByteBufCodecs.stringUtf8(256),
                    SpCapPayload::hintKey,
                    ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(16)),
                    SpCapPayload::hintArgs,
                    SpCapPayload::new
            );

    public SpCapPayload {
        // A null key becomes an empty string and null arguments become an empty immutable list, so
        // readers never see null.
        hintKey = hintKey == null ? "" : hintKey;
        hintArgs = hintArgs == null ? List.of() : List.copyOf(hintArgs);
        // A negative cap throws, as does a key, argument count or argument over these limits. A
        // decoded negative VarInt fails here too.
        if (cap < 0 || hintKey.length() > 256 || hintArgs.size() > 16
                || hintArgs.stream().anyMatch(arg -> arg.length() > 256))
            throw new IllegalArgumentException("\u6280\u80fd\u70b9\u4e0a\u9650\u6295\u5f71\u8d85\u51fa\u9884\u7b97");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpCapPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.getConnection() != ctx.connection()) return;
            ClientCache.updateSpCap(payload.cap(), payload.hintKey(), payload.hintArgs());
        });
    }
}
