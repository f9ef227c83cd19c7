/*
 * Attaches the heal package's deferred entity, sound and particle registers to the mod event bus,
 * and provides a shared logger.
 */
package com.dalbenia.edenpower.impl.heal;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;

/** 治疗域的注册入口和日志记录器。 */
public final class HealRegistry {
	public static final Logger LOGGER = LogUtils.getLogger();

	private HealRegistry() {
	}

	/** 把治疗域的实体、音效和粒子延迟注册表挂到 mod 事件总线上。 */
	public static void register(IEventBus modEventBus) {
		ModEntities.ENTITY_TYPES.register(modEventBus);
		ModSounds.SOUND_EVENTS.register(modEventBus);
		ModParticles.PARTICLES.register(modEventBus);
	}
}
