/*
 * Carries one dimension's observation progress from the server to the client and applies it there.
 * write and read form the STREAM_CODEC. handle queues work on the main thread and calls the nested
 * client handler only on a physical client. That handler passes the progress to
 * ClientObservationProgress.apply only when both the connection and the loaded level's dimension
 * match.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.client.ClientObservationProgress;
import com.dalbenia.edenpower.codex.domain.ObservationProgress;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CodexObservationProgressPacket(ResourceLocation dimension, ObservationProgress progress) implements CustomPacketPayload {
    /**
     * Both components must be non-null, so a null throws NullPointerException when the record is
     * built, including from read.
     */
    public CodexObservationProgressPacket {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(progress);
    }

    public static final Type<CodexObservationProgressPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "codex_observation_progress"));
    public static final StreamCodec<FriendlyByteBuf, CodexObservationProgressPacket> STREAM_CODEC = StreamCodec.of(
            CodexObservationProgressPacket::write, CodexObservationProgressPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(FriendlyByteBuf buffer, CodexObservationProgressPacket payload) {
        buffer.writeResourceLocation(payload.dimension);
        // Ticks go out as a single byte, and a zero count ends the payload, so a reset costs only
        // the location and that byte.
        buffer.writeByte(payload.progress.ticks());
        if (payload.progress.ticks() > 0) {
            buffer.writeBoolean(payload.progress.translateName());
            buffer.writeUtf(payload.progress.targetName(), 256);
        }
    }

    private static CodexObservationProgressPacket read(FriendlyByteBuf buffer) {
        var dimension = buffer.readResourceLocation();
        // The byte is read unsigned, giving 0 to 255, and anything above 40 is refused with
        // IllegalArgumentException.
        var ticks = buffer.readUnsignedByte();
        if (ticks > 40) {
            throw new IllegalArgumentException("观察进度超出范围");
        }
        // Zero maps to the shared ObservationProgress.RESET, matching the writer, which sent no
        // flag or name for it.
        if (ticks == 0) {
            return new CodexObservationProgressPacket(dimension, ObservationProgress.RESET);
        }
        // The flag is read before the name because write puts it first; swapping either side
        // shifts every later byte.
        var translate = buffer.readBoolean();
        return new CodexObservationProgressPacket(dimension, new ObservationProgress(
                ticks, buffer.readUtf(256), translate));
    }

    public static void handle(CodexObservationProgressPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The distribution check keeps the client-only ClientHandler from being reached on a
            // dedicated server.
            if (FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                ClientHandler.handle(payload, context);
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {
        static void handle(CodexObservationProgressPacket payload, IPayloadContext context) {
            var minecraft = Minecraft.getInstance();
            var connection = minecraft.getConnection();
            // A packet is dropped unless it came over the client's current connection and names
            // the loaded level's dimension; for example, nether progress arriving while the
            // overworld is loaded is ignored.
            if (connection != null && connection.getConnection() == context.connection()
                    && minecraft.level != null && minecraft.level.dimension().location().equals(payload.dimension())) {
                ClientObservationProgress.apply(payload.progress());
            }
        }
    }
}
