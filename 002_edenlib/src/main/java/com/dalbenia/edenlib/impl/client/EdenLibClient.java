/*
 * Client-only entry point: it sends damage sync payloads to ClientDamageEvents.receive, registers
 * that class's static handlers on the game event bus, and adds a load-complete check on the mod
 * bus.
 */
package com.dalbenia.edenlib.impl.client;

import com.dalbenia.edenlib.impl.client.damage.ClientDamageEvents;
import com.dalbenia.edenlib.impl.network.DamageNetwork;
import com.dalbenia.edenlib.mixin.client.GlintCompositeStateAccessor;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;

/** 客户端入口：注册受伤同步接收，并校验方块附魔访问器已生效。 */
@Mod(value = "eden_lib", dist = Dist.CLIENT)
public final class EdenLibClient {
    public EdenLibClient(IEventBus modBus) {
        modBus.addListener(this::verify);
        DamageNetwork.install(ClientDamageEvents::receive);
        NeoForge.EVENT_BUS.register(ClientDamageEvents.class);
    }

    /**
     * Runs after loading finishes and queues the check as main-thread work.
     */
    private void verify(FMLLoadCompleteEvent event) {
        event.enqueueWork(() -> {
            // The accessor interface is assignable only if it was merged into
            // RenderType.CompositeState, so failing here stops the game instead of letting it
            // render with the wrong wiring.
            if (!GlintCompositeStateAccessor.class.isAssignableFrom(RenderType.CompositeState.class))
                throw new IllegalStateException("Eden Lib 方块附魔覆盖访问器未生效，拒绝带错误渲染接线进入世界");
        });
    }
}
