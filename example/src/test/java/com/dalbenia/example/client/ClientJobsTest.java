/*
 * Checks what the host's start leaves registered on the client and how client state follows the
 * server. That covers key mappings and the dodge key, GUI layer order, tooltip factories, particle
 * providers and entity renderers, the HUD cache reset, the exchange prompt, and the session
 * caches. ClientHost collects the registrations in KEYS, LAYERS, TOOLTIPS, PARTICLES and
 * RENDERERS, which are read here directly. The payload test is ordered first, while meteor_strike
 * is still locked, and the logout test last, since it empties the caches the other tests read.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.render.BottomLeftExperienceLevelLayer;
import com.dalbenia.edenpower.impl.client.render.TargetCrosshairLayer;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltipData;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.client.screen.ExchangeReadyOverlay;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    @TempDir static Path dir;

    @BeforeAll static void start() throws Exception { ClientHost.start(dir); }

    @Test void keyMappingsAreRegisteredAndTheDodgeKeyDashesThePlayer() {
        // As in Eden Lib's own tests: without the mixins its client entry refuses to load.
        assertTrue(ClientHost.loadFailure.getMessage().contains("访问器未生效"));
        List<String> names = ClientHost.KEYS.getMappings().stream().map(KeyMapping::getName).toList();
        // Counts every registered mapping, so adding or dropping one breaks this number.
        assertEquals(21, names.size());
        assertTrue(names.containsAll(List.of("key.eden_dodge.dodge", "key.eden_power.spell_wheel", "key.eden_power.pet_wheel",
                "key.eden_power.active_skill_slot_12")));
        // The active-skill slot keys start unbound; KeysTest binds the first one itself.
        assertTrue(MainKeybind.ACTIVE_SKILL_SLOT_KEYS.stream().allMatch(KeyMapping::isUnbound));
        ServerPlayer p = ClientHost.host.player;
        // 100 SP pays for the dodge ability, and the tick lets the server apply the purchase.
        EdenPowerAPI.sp().setSP(p, 100);
        AbilityPageActions.sink().send("eden_power:dodge", AbilityPageActions.Action.BUY);
        ClientHost.tick(1);
        Vec3 before = p.position();
        MainKeybind.DODGE_KEY.setDown(true);
        ClientHost.tick(2);
        // After the ticks no click is left pending on the mapping.
        assertFalse(MainKeybind.DODGE_KEY.consumeClick());
        MainKeybind.DODGE_KEY.setDown(false);
        assertEquals(0, before.add(0, 0, 2).distanceTo(p.position()), 1e-6, "with no movement key the dash goes forward, 2 blocks along +z at yaw 0");
    }

    @Test void guiLayersSitAroundTheVanillaOnes() {
        List<ResourceLocation> ids = ClientHost.LAYERS.stream().map(e -> e.getKey()).toList();
        // Each check wants a mod layer placed directly after a vanilla one; an id without a
        // namespace parses into minecraft, so "hotbar" is minecraft:hotbar.
        assertEquals(ids.indexOf(ResourceLocation.parse("player_health")) + 1, ids.indexOf(ResourceLocation.parse("eden_power:soul_shield_runes")));
        assertEquals(ids.indexOf(ResourceLocation.parse("hotbar")) + 1, ids.indexOf(ResourceLocation.parse("eden_power:active_skill_cooldowns")));
        assertEquals(ResourceLocation.parse("eden_power:belt_disk_title"), ids.getLast());
        // The vanilla crosshair and experience_level ids hold the mod's own layer classes, so
        // those entries are replaced rather than added beside.
        assertInstanceOf(TargetCrosshairLayer.class, ClientHost.LAYERS.get(ids.indexOf(ResourceLocation.parse("crosshair"))).getValue());
        assertInstanceOf(BottomLeftExperienceLevelLayer.class, ClientHost.LAYERS.get(ids.indexOf(ResourceLocation.parse("experience_level"))).getValue());
        // Vanilla and mod layers counted together.
        assertEquals(22, ids.size());
    }

    @Test void tooltipFactoriesBuildTheirViews() {
        var skill = ClientCache.getAllSkills().getFirst();
        // Looks up the factory by its data class and feeds it the first cached skill with an empty
        // list.
        var tooltip = ClientHost.TOOLTIPS.getFactories().get(SkillTooltipData.class).apply(new SkillTooltipData(skill, List.of()));
        assertInstanceOf(SkillTooltip.class, tooltip);
        assertTrue(tooltip.getHeight() > 0 && tooltip.getWidth(Minecraft.getInstance().font) > 0);
        assertEquals(5, ClientHost.TOOLTIPS.getFactories().size());
    }

    @Test void everyParticleTypeAndEntityTypeOfTheModHasItsClientView() {
        // Only the eden_power namespace is walked, and the failing id becomes the assertion
        // message.
        BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("eden_power")).forEach(id ->
                assertTrue(ClientHost.PARTICLES.getProviders().containsKey(BuiltInRegistries.PARTICLE_TYPE.get(id)), id.toString()));
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("eden_power")).forEach(id ->
                assertTrue(ClientHost.RENDERERS.getRenderers().containsKey(BuiltInRegistries.ENTITY_TYPE.get(id)), id.toString()));
    }

    /**
     * HudCacheLifecycle.revision counts HUD resets. An idle tick keeps it, and swapping
     * client.level for a fresh level raises it by exactly one on the next tick. The last tick runs
     * with the original level restored, for later tests.
     */
    @Test void clientTickResetsTheHudOnlyWhenThePlayerOrLevelChanges() {
        Minecraft client = Minecraft.getInstance();
        ClientHost.tick(1);
        long revision = HudCacheLifecycle.revision();
        ClientHost.tick(1);
        assertEquals(revision, HudCacheLifecycle.revision());
        ClientLevel level = client.level;
        client.level = new ClientLevel(Level.OVERWORLD);
        ClientHost.tick(1);
        assertEquals(revision + 1, HudCacheLifecycle.revision());
        client.level = level;
        ClientHost.tick(1);
    }

    @Test void exchangePromptShowsOnceTheServerSeesEnoughExperience() {
        assertEquals(0, ExchangeReadyOverlay.occupiedHeight());
        // 1000 experience points go to the server player; 20 ticks give the server time to see
        // them and tell the client.
        ClientHost.host.player.giveExperiencePoints(1000);
        ClientHost.tick(20);
        assertEquals(34, ExchangeReadyOverlay.occupiedHeight());
        // Turning the option off hides the prompt at once, with no tick, and the option is
        // restored afterwards.
        Config.SHOW_EXCHANGE_OVERLAY.set(false);
        assertEquals(0, ExchangeReadyOverlay.occupiedHeight());
        Config.SHOW_EXCHANGE_OVERLAY.set(true);
    }

    @Test @Order(1) void serverPayloadsReachTheClientCaches() {
        assertFalse(ClientCache.getAllSkills().isEmpty());
        assertTrue(ClientCache.isKeepsakeSynced());
        assertFalse(SpellProjection.isUnlocked("meteor_strike"));
        // The unlock shows on the client right after the command returns, with no tick in between.
        ClientHost.host.command("/edenpower spell unlock Dev all");
        assertTrue(SpellProjection.isUnlocked("meteor_strike"));
    }

    @Test @Order(Integer.MAX_VALUE) void logoutClearsTheSessionCaches() {
        Minecraft client = Minecraft.getInstance();
        // Posts the logout event itself, with the current player and connection, instead of
        // leaving the world.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player, client.player.connection.getConnection()));
        assertTrue(ClientCache.getAllSkills().isEmpty());
        assertFalse(ClientCache.isKeepsakeSynced());
        assertFalse(SpellProjection.isUnlocked("meteor_strike"));
    }
}
