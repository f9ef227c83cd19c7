package cn.ixvemex.edenheal;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;

/** Eden Heal addon registration entry point. */
public final class EdenHealAddon {
    public static final String MOD_ID = "eden_heal";
    public static final Logger LOGGER = LogUtils.getLogger();

    private EdenHealAddon() {
    }

    /** Registers the addon's deferred registers on the given mod event bus. */
    public static void register(IEventBus modEventBus) {
        // Each deferred register must be attached to the mod bus for its entries to be registered
        // during loading.
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
    }
}
