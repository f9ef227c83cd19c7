/*
 * Client-only bootstrap for the mod. The constructor runs first: it installs UI compositions and
 * binds the client data manager and lookups onto ClientCache. It then queues particle, renderer
 * and reload-listener registrations on the mod bus and registers game-bus handler classes. The
 * static handlers register HUD layers, tooltips, keys and menu screens, and build sort types and
 * tabs at client setup. Each tick they advance the client feature modules, and mouse, scroll and
 * key input passes through an ordered chain where the first consumer cancels the event. Logout
 * clears every session cache so the next connection starts empty.
 */
package com.dalbenia.edenpower;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.interfaces.IClientDataManager;
import com.dalbenia.edenpower.api.client.EdenPowerClientAPI;
import com.dalbenia.edenpower.api.events.EdenPowerClientSetupEvent;
import com.dalbenia.edenpower.identity.client.BenefitProjection;
import com.dalbenia.edenpower.impl.bootstrap.AbilityUiComposition;
import com.dalbenia.edenpower.impl.bootstrap.CodexClientFeatureLoader;
import com.dalbenia.edenpower.impl.bootstrap.IdentityUiComposition;
import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;
import com.dalbenia.edenpower.impl.bootstrap.PetClientFeatureLoader;
import com.dalbenia.edenpower.impl.bootstrap.PresentationComposition;
import com.dalbenia.edenpower.impl.bootstrap.SpellUiComposition;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.ContainmentClientCache;
import com.dalbenia.edenpower.impl.client.CosmicSleeveBeltClient;
import com.dalbenia.edenpower.impl.client.CosmicSleeveClientCache;
import com.dalbenia.edenpower.impl.client.DodgeClient;
import com.dalbenia.edenpower.impl.client.FunctionMenuBeltClient;
import com.dalbenia.edenpower.impl.client.ManaClient;
import com.dalbenia.edenpower.impl.client.MeteorStrikeClient;
import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;
import com.dalbenia.edenpower.impl.client.PechCurseClient;
import com.dalbenia.edenpower.impl.client.ShockArcClient;
import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingClientCache;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.YearsAmberClientCache;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillCastClient;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.active.ChantSoundClient;
import com.dalbenia.edenpower.impl.client.animation.MoBendsCompat;
import com.dalbenia.edenpower.impl.client.events.ChainMiningClient;
import com.dalbenia.edenpower.impl.client.events.ClientEvents;
import com.dalbenia.edenpower.impl.client.events.KeepsakeSlotMarker;
import com.dalbenia.edenpower.impl.client.events.LootSlotHighlight;
import com.dalbenia.edenpower.impl.client.events.SoulHomecomingTransitionScreen;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.models.AbstractInventoryButton;
import com.dalbenia.edenpower.impl.client.models.AmberInventoryButton;
import com.dalbenia.edenpower.impl.client.models.SkillInventoryButton;
import com.dalbenia.edenpower.impl.client.particle.EarthShockParticleClient;
import com.dalbenia.edenpower.impl.client.particle.FrostArrowParticleClient;
import com.dalbenia.edenpower.impl.client.particle.MeteorStrikeFlameClient;
import com.dalbenia.edenpower.impl.client.particle.PechCurseParticleClient;
import com.dalbenia.edenpower.impl.client.particle.ShockHitParticleClient;
import com.dalbenia.edenpower.impl.client.particle.SoulLanternMistClient;
import com.dalbenia.edenpower.impl.client.render.ActiveSkillCooldownHudOverlay;
import com.dalbenia.edenpower.impl.client.render.BeltDiskTitleOverlay;
import com.dalbenia.edenpower.impl.client.render.BottomLeftExperienceLevelLayer;
import com.dalbenia.edenpower.impl.client.render.ChannelCastOverlay;
import com.dalbenia.edenpower.impl.client.render.ChannelTargetIndicator;
import com.dalbenia.edenpower.impl.client.render.CosmicSleeveBeltOverlay;
import com.dalbenia.edenpower.impl.client.render.DeathCrystalModelResources;
import com.dalbenia.edenpower.impl.client.render.DeathCrystalRenderer;
import com.dalbenia.edenpower.impl.client.render.DomainCollapseMirrorResources;
import com.dalbenia.edenpower.impl.client.render.EarthShockRingEffect;
import com.dalbenia.edenpower.impl.client.render.FrostChantCircle;
import com.dalbenia.edenpower.impl.client.render.FunctionMenuBeltOverlay;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.client.render.MyriadSwordsHudOverlay;
import com.dalbenia.edenpower.impl.client.render.SelectedSpellHudOverlay;
import com.dalbenia.edenpower.impl.client.render.SixStarGuidingOverlay;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingBeltOverlay;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingChannelEffect;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingRiftRenderTypes;
import com.dalbenia.edenpower.impl.client.render.SoulShieldOverlay;
import com.dalbenia.edenpower.impl.client.render.SpellWheelOverlay;
import com.dalbenia.edenpower.impl.client.render.TargetCrosshairLayer;
import com.dalbenia.edenpower.impl.client.screen.ExchangeReadyOverlay;
import com.dalbenia.edenpower.impl.client.screen.SkillTriggerOverlay;
import com.dalbenia.edenpower.impl.client.screen.YearsAmberScreen;
import com.dalbenia.edenpower.impl.client.screen.page.ActiveSkillPage;
import com.dalbenia.edenpower.impl.client.screen.page.ActiveSkillRowListPage;
import com.dalbenia.edenpower.impl.client.tools.NameOrder;
import com.dalbenia.edenpower.impl.client.tools.SkillSearch;
import com.dalbenia.edenpower.impl.client.tools.SkillTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.SortType;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;
import com.dalbenia.edenpower.impl.client.tooltips.CategoryTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.CategoryTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltipData;
import com.dalbenia.edenpower.impl.client.view.TabRegistration;
import com.dalbenia.edenpower.impl.client.wrappers.EdenPowerClientRegistrationWrapper;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeLockState;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalRegistry;
import com.dalbenia.edenpower.impl.server.menu.ModMenus;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;
import com.dalbenia.edenpower.impl.spellport.ModClientSetup;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "eden_power", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public class EdenpowerClient {
    /**
     * Assigned once in the constructor from the mod container and null before that.
     */
    public static IEventBus MOD_BUS;

    /**
     * Runs during mod construction, before FMLClientSetupEvent. Anything added to MOD_BUS here is
     * therefore in place before the registration events that the bus later fires.
     */
    public EdenpowerClient(ModContainer container) {
        PresentationComposition.install();
        IdentityUiComposition.install();
        // getSpReward has no client value behind it: the client caches no SP reward.
        EdenPowerAPI.registerPlayerCacheManager(new IClientDataManager() {
            @Override
            public int getLevel() {
                return ClientCache.getLvl();
            }

            @Override
            public int getSP() {
                return ClientCache.getSP();
            }

            @Override
            public float getXP() {
                return ClientCache.getXP();
            }

            @Override
            public int getSpReward() {
                // Client-side callers of the API must expect this exception. Returning 0 would be
                // indistinguishable from a real reward of zero.
                throw new UnsupportedOperationException("SP reward is not cached on the client");
            }

            @Override
            public float getXpGoal() {
                return ClientCache.getXpGoal();
            }

            @Override
            public int getOwnedSkills() {
                // Derived from the purchased list, so it always equals
                // getPurchasedSkills().size(); three purchased skills give 3.
                return ClientCache.getPurchasedSkills().size();
            }

            @Override
            public List<String> getSkillList() {
                return ClientCache.getAllSkillIDs();
            }

            @Override
            public List<String> getBookmarks() {
                return ClientCache.getAllBookmarkedIDs();
            }

            @Override
            public boolean isSkillBookmarked(String skillID) {
                return ClientCache.isSkillBookmarked(skillID);
            }

            @Override
            public int getSkillLevel(String skillID) {
                return ClientCache.getSkillLevel(skillID);
            }

            @Override
            public List<String> getPurchasedSkills() {
                return ClientCache.getPurchasedSkills();
            }
        });

        // Keep the mod event bus for client-side registrations
        MOD_BUS = container.getEventBus();
        // MOD_BUS must be assigned before this call and the particle registrations below, since
        // each of them receives the bus as an argument.
        ModClientSetup.init(MOD_BUS);
        MoBendsCompat.init();

        // Register client-side particles.
        SoulLanternMistClient.register(MOD_BUS);
        MeteorStrikeFlameClient.register(MOD_BUS);
        FrostArrowParticleClient.register(MOD_BUS);
        ShockHitParticleClient.register(MOD_BUS);
        PechCurseParticleClient.register(MOD_BUS);
        EarthShockParticleClient.register(MOD_BUS);

        // Render types for the Soul Homecoming rift.
        MOD_BUS.addListener(SoulHomecomingRiftRenderTypes::register);
        // Death crystal renderer + 通用模型缓存 reload（资源包变更后清缓存）
        MOD_BUS.addListener(EdenpowerClient::onRegisterEntityRenderers);
        MOD_BUS.addListener(EdenpowerClient::onRegisterDeathCrystalResources);

        // Register to game event bus
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        // Passing a Class object registers that class's static @SubscribeEvent methods on the game
        // bus; no instance is created.
        NeoForge.EVENT_BUS.register(KeepsakeSlotMarker.class);
        NeoForge.EVENT_BUS.register(LootSlotHighlight.class);
        NeoForge.EVENT_BUS.register(SoulHomecomingTransitionScreen.class);
        // Both bindings are suppliers, so they are re-evaluated on each call. The snapshot lambda
        // builds a new Snapshot from current ClientCache values each time it runs, so later syncs
        // show up without rebinding.
        KeepsakeLockState.setClientHotbarItems(ClientCache::getKeepsakeHotbarItems);
        KeepsakeLockState.setClientSnapshot(() -> new KeepsakeLockState.Snapshot(
                ClientCache.getKeepsakeSlots(),
                ClientCache.getKeepsakeCurioSlots(),
                ClientCache.getKeepsakeCapacity()));
        // Skill values requested through SkillValueLookup on the client resolve through
        // ClientCache.getSkill at lookup time.
        SkillValueLookup.bindClient(ClientCache::getSkill);
        SpellUiComposition.install();
        AbilityUiComposition.install();
        CodexClientFeatureLoader.install(MOD_BUS);
        PetClientFeatureLoader.install(MOD_BUS);

        // ConfigurationScreen::new fits IConfigScreenFactory, so the mod list's config button
        // opens NeoForge's generic config screen for this container.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Runs once when reload listeners are collected; each listener then fires on every resource
     * reload. The casts turn lambdas into ResourceManagerReloadListener, whose single abstract
     * method receives the manager. Each lambda only clears a cache, so data built from a previous
     * resource pack is rebuilt rather than reused.
     */
    private static void onRegisterDeathCrystalResources(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(DeathCrystalModelResources.INSTANCE);
        event.registerReloadListener(DomainCollapseMirrorResources.INSTANCE);
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                manager -> com.dalbenia.edenpower.impl.client.render.TerrainEffectRenderer.clear());
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                manager -> HudCacheLifecycle.reloadResources());
        // Codex listeners are added between the built-in ones, so they join the same reload pass.
        CodexClientFeatureLoader.registerReloadListeners(event);
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                manager -> SkillTextEnvironment.clear());
    }

    /**
     * DEATH_CRYSTAL.get() is resolved inside the event, after entity types are registered; calling
     * it from the constructor would be too early.
     */
    private static void onRegisterEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DeathCrystalRegistry.DEATH_CRYSTAL.get(), DeathCrystalRenderer::new);
    }

    /**
     * Registers the built-in sort type, hands the registration wrapper to other mods, then
     * installs the tab catalog, all during client setup.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        SkillPointStat.stat();
        registerBuiltinViews();
    }

    private static void registerBuiltinViews() {
        // Sorts by cached display name using NameOrder's comparison. Ties fall back to the skill
        // ID, so two skills with the same shown name still get a stable order.
        SortingTools.registerSortingType(new SortType(
                "gui.eden_power.sorting.name",
                Comparator.comparing(SkillSearch::cachedDisplayName, NameOrder::compare)
                        .thenComparing(com.dalbenia.edenpower.impl.core.skill.SkillView::getID),
                94, 151, 126, 151));

        // Other mods' tabs and sort types, queued or handed in on the setup event, come after the
        // built-in sort type and before the tab catalog freezes.
        EdenPowerClientRegistrationWrapper wrapper = new EdenPowerClientRegistrationWrapper();
        // Binding before posting lets listeners of the setup event call EdenPowerClientAPI while
        // the event is being handled, not only afterwards.
        EdenPowerClientAPI.bind(wrapper);
        // ModLoader.postEvent delivers the event to every loaded mod's bus, so other mods can
        // register through the wrapper.
        ModLoader.postEvent(new EdenPowerClientSetupEvent(wrapper));

        // The builder takes the tab ID, icon texture, translation key and a supplier for the main
        // page. listPage supplies the row-list variant, and each supplier creates a fresh page
        // object when called. order(60) positions this tab among the registered tabs.
        TabRegistry.install(List.of(
                TabRegistration.<com.dalbenia.edenpower.impl.client.screen.MainGUI>builder(
                                "eden_power:active_skill",
                                "eden_power:textures/gui/icons/tab_active_skill.png",
                                "gui.eden_power.Tab.active_skill",
                                () -> new ActiveSkillPage<>())
                        .listPage(() -> new ActiveSkillRowListPage<>())
                        .order(60)
                        .build()));
    }

    /**
     * registerAbove inserts each layer relative to the named vanilla layer. Several layers share
     * the CROSSHAIR and EXPERIENCE_BAR anchors, so registration order decides how they stack.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_cooldowns"),
                new ActiveSkillCooldownHudOverlay());
        event.registerAbove(
                VanillaGuiLayers.PLAYER_HEALTH,
                ResourceLocation.fromNamespaceAndPath("eden_power", "soul_shield_runes"),
                new SoulShieldOverlay());
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_BAR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "six_star_guiding_stacks"),
                new SixStarGuidingOverlay());
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_BAR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "sword_shadow_focus_hud"),
                new MyriadSwordsHudOverlay());
        // wrapLayer replaces the vanilla experience-level layer with the result of the function,
        // which receives the original layer as its argument.
        event.wrapLayer(
                VanillaGuiLayers.EXPERIENCE_LEVEL,
                BottomLeftExperienceLevelLayer::new);
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "skill_notification"),
                new SkillTriggerOverlay());
        // Same wrapping pattern for the crosshair. The overlays registered above CROSSHAIR stay
        // anchored to the wrapped layer's key.
        event.wrapLayer(
                VanillaGuiLayers.CROSSHAIR,
                TargetCrosshairLayer::new);
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_LEVEL,
                ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_channel"),
                new ChannelCastOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "exchange_notification"),
                new ExchangeReadyOverlay());
        // Codex and pet layers are registered mid-sequence, after the exchange notification and
        // before the belt overlays.
        CodexClientFeatureLoader.registerGuiLayers(event);
        PetClientFeatureLoader.registerGuiLayers(event);
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "cosmic_sleeve_belt"),
                new CosmicSleeveBeltOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_belt"),
                new SoulHomecomingBeltOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "function_menu_belt"),
                new FunctionMenuBeltOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "spell_wheel"),
                new SpellWheelOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "selected_spell_hud"),
                new SelectedSpellHudOverlay());
        // 刀盘标题，置于所有层之上
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("eden_power", "belt_disk_title"),
                new BeltDiskTitleOverlay());
    }

    /**
     * Each registration maps a tooltip data class to the client-side component constructor that
     * draws it. Codex adds its own pairs between the built-in ones.
     */
    @SubscribeEvent
    public static void registerCustomTooltip(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(SkillTooltipData.class, SkillTooltip::new);
        event.register(CategoryTooltipData.class, CategoryTooltip::new);
        CodexClientFeatureLoader.registerTooltips(event);
        event.register(ModTooltipData.class, ModTooltip::new);
    }

    /**
     * Fires when the client leaves a world or server. Every session-scoped cache and active belt,
     * wheel, channel or effect state is dropped here, so nothing carries over into the next login.
     * A new client-side module that holds per-session state needs its clear call added to this
     * list.
     */
    @SubscribeEvent
    public static void onClientLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BenefitProjection.clear();
        // ResetType.SHUTDOWN is passed so ClientCache performs its logout-level reset.
        ClientCache.clearCache(Enums.ResetType.SHUTDOWN);
        DodgeClient.clear();
        SortingTools.clearData();
        MainWindowComposition.clearSession();
        KeepsakeSlotMarker.clearHint();
        LootSlotHighlight.clear();
        ChainMiningClient.clearLocalState();
        YearsAmberClientCache.clear();
        CosmicSleeveClientCache.clear();
        ContainmentClientCache.clear();
        CosmicSleeveBeltClient.clear();
        SoulHomecomingClientCache.clear();
        SoulHomecomingBeltClient.clear();
        FunctionMenuBeltClient.clear();
        SpellWheelLoadout.clear();
        SpellWheelClient.clear();
        SelectedSpellHudOverlay.clear();
        HudCacheLifecycle.clear();
        BeltDiskManager.clear();
        BeltDiskTitleOverlay.clear();
        SoulHomecomingChannelEffect.clear();
        FrostChantCircle.clear();
        ChantSoundClient.clear();
        EarthShockRingEffect.clear();
        ChannelTargetIndicator.clear();
        MyriadSwordsClient.clear();
        SixStarGuidingClient.clear();
        MeteorStrikeClient.clear();
        ShockArcClient.clear();
        PechCurseClient.clear();
        ManaClient.clear();
        SkillTriggerOverlay.Clear();
        ExchangeReadyOverlay.Clear();
        CodexClientFeatureLoader.clear();
        PetClientFeatureLoader.clear();
    }

    /**
     * Key mappings only appear in the controls menu and are saved to options if they are
     * registered in this event.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(MainKeybind.DODGE_KEY);
        event.register(MainKeybind.JOINT_POSE_KEY);   // 骨骼姿势编辑器
        event.register(MainKeybind.MARK_KEEPSAKE_SLOT_KEY);
        event.register(MainKeybind.RETURN_TO_TOP_KEY);
        event.register(MainKeybind.CHAIN_MINING_KEY);
        event.register(MainKeybind.BELT_KEY);
        event.register(MainKeybind.ACTIVE_SKILL_KEY);
        // Each entry of the slot-key collection is registered individually through the same
        // register call.
        com.dalbenia.edenpower.impl.client.key.MainKeybind.ACTIVE_SKILL_SLOT_KEYS.forEach(event::register);
        event.register(MainKeybind.SPELL_WHEEL_KEY);
        PetClientFeatureLoader.registerKeys(event);
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // YearsAmberScreen::new serves as the screen constructor (menu, player inventory, title)
        // for the YEARS_AMBER menu type.
        event.register(ModMenus.YEARS_AMBER.get(), YearsAmberScreen::new);
    }

    /**
     * Runs once per client tick, after the game tick. The order matters: belt and wheel ticks run
     * before reconcileMouseGrab, so grab state is corrected against the belt state of this same
     * tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        HudCacheLifecycle.sync();
        SkillTriggerOverlay.expire();
        CodexClientFeatureLoader.tick();
        PetClientFeatureLoader.tick();
        DodgeClient.tick();
        // 打开 MoBends 骨骼姿势编辑器
        while (MainKeybind.JOINT_POSE_KEY.consumeClick()) {
            // The loop drains every queued press. Presses made while no player exists, the player
            // is dead or spectating, or a screen is open are consumed and discarded, not kept for
            // later.
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null && mc.player.isAlive() && !mc.player.isSpectator() && mc.screen == null) {
                com.dalbenia.edenpower.impl.client.animation.MoBendsCompat.openEditor();
            }
        }
        ManaClient.tick();
        ChainMiningClient.onClientTick();
        com.dalbenia.edenpower.impl.client.BeltDiskManager.onClientTick();
        CosmicSleeveBeltClient.onClientTick();
        SoulHomecomingBeltClient.onClientTick();
        FunctionMenuBeltClient.onClientTick();
        SpellWheelClient.onClientTick();
        // 刀盘期间校正鼠标抓取
        com.dalbenia.edenpower.impl.client.BeltDiskManager.reconcileMouseGrab();
        SoulHomecomingChannelEffect.onClientTick();
        FrostChantCircle.onClientTick();
        ChantSoundClient.tick();
        ShockArcClient.tickImpactSounds();
        // 更新法术瞄准的目标指示器
        ChannelTargetIndicator.onClientTick();
    }

    /**
     * Pre runs before vanilla handles the click, so canceling stops attack, use and pick actions.
     * Only presses are handled; releases and repeats pass straight through. Each branch below
     * returns after it handles the click, so earlier branches take priority.
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        int button = event.getButton();
        boolean leftOrRight = button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT
                || button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        var options = net.minecraft.client.Minecraft.getInstance().options;
        // A button counts as attack or use if it is the left or right button, or if it is bound to
        // that action. A rebound mouse button (for example a side button bound to attack) is
        // therefore treated as attack input.
        boolean attackInput = button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT
                || options.keyAttack.matchesMouse(button);
        boolean useInput = button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT
                || options.keyUse.matchesMouse(button);
        // Only when interruptFromInput returns true is the click considered handled. It is then
        // canceled unless the player is channeling and the button is the attack binding. Example:
        // left button bound to attack while channeling passes through to vanilla, but the same
        // press with attack rebound elsewhere is canceled.
        if ((attackInput || useInput) && ActiveSkillCastClient.interruptFromInput(attackInput)) {
            if (!ActiveSkillClient.isChanneling() || !options.keyAttack.matchesMouse(button)) {
                event.setCanceled(true);
            }
            return;
        }
        // Called for every press that gets this far, before any belt check, and never cancels by
        // itself.
        SoulHomecomingBeltClient.onMousePressed(button);
        if (PetClientFeatureLoader.consumeMouseButton(button)) {
            event.setCanceled(true);
            return;
        }

        // While the spell wheel is open, every button is swallowed and only the left button makes
        // a selection.
        if (SpellWheelClient.isActive()) {
            if (button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                SpellWheelClient.selectFromClick();
            }
            event.setCanceled(true); return;
        }

        // 刀盘过渡期间：有盘激活时吞掉点击，防止穿透交互
        if (BeltDiskManager.isTransitioning()) {
            // While a belt transition runs, clicks never reach the belt handlers below. They are
            // canceled only if a belt is active; otherwise vanilla receives them.
            if (CosmicSleeveBeltClient.isActive() || SoulHomecomingBeltClient.isActive()
                    || FunctionMenuBeltClient.isActive()) event.setCanceled(true);
            return;
        }

        // 非左右键：仅在亡者栖所或功能菜单盘激活时拦截
        if (!leftOrRight) {
            if (SoulHomecomingBeltClient.isActive() || FunctionMenuBeltClient.isActive())
                event.setCanceled(true);
            return;
        }
        // 宇宙刀套：拦截按下，区分左右键
        if (CosmicSleeveBeltClient.isActive()) {
            // True means right button and false means left, since only those two reach this point.
            CosmicSleeveBeltClient.equipFromClick(button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            event.setCanceled(true);
            return;
        }
        if (FunctionMenuBeltClient.isActive()) {
            // A right click on the function menu belt is still canceled even though it triggers
            // nothing.
            if (button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) FunctionMenuBeltClient.activateFromClick();
            event.setCanceled(true);
            return;
        }
        // 亡者栖所：左键录制，右键改名
        if (SoulHomecomingBeltClient.isActive()) {
            if (button == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) SoulHomecomingBeltClient.recordFromClick();
            else SoulHomecomingBeltClient.renameFromClick();
            event.setCanceled(true);
        }
    }

    /**
     * Scroll consumers are tried in priority order: pet, then spell wheel, then belt disk. The
     * first that returns true cancels the event, so vanilla scroll handling such as hotbar
     * switching does not run.
     */
    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        if (PetClientFeatureLoader.consumeMouseScroll()) {
            event.setCanceled(true);
            return;
        }
        if (SpellWheelClient.onMouseScrolled(event.getScrollDeltaY())) {
            event.setCanceled(true);
            return;
        }
        if (BeltDiskManager.onMouseScrolled(event.getScrollDeltaY())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // The pet module sees every key event, including releases and repeats. The soul homecoming
        // belt only sees presses, because the action filter comes after this call.
        PetClientFeatureLoader.keyEvent(event.getKey(), event.getScanCode(), event.getAction());
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        SoulHomecomingBeltClient.onKeyPressed(event.getKey(), event.getScanCode());
    }

    /**
     * Fires after each screen initialisation, including re-initialisation when the window is
     * resized. Buttons are therefore added again to the freshly built widget list each time.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!isPlayerInventoryScreen(event.getScreen())) return; // only on player inventory screen
        LocalPlayer player = Minecraft.getInstance().player;
        // A null player is let through, while creative players get no buttons even on Curios
        // screens.
        if (player != null && player.isCreative()) return; // don't add button in creative mode
        boolean showToolbox = Config.SHOW_TOOLBOX_BUTTON.get();
        boolean showSkill = Config.SHOW_SKILL_BUTTON.get();
        if (!showToolbox && !showSkill) return; // nothing to show
        int y = Config.INVENTORY_BUTTON_OFFSET_Y.get();
        // 按显示的按钮数计算组起点 x
        int count = (showToolbox ? 1 : 0) + (showSkill ? 1 : 0);
        int startX = AbstractInventoryButton.clampGroupStartX(Config.INVENTORY_BUTTON_OFFSET_X.get(), count);
        Screen screen = event.getScreen();
        int cursor = 0;
        if (showToolbox) event.addListener(new AmberInventoryButton(AbstractInventoryButton.offsetFor(startX, cursor++), y, screen));
        if (showSkill) event.addListener(new SkillInventoryButton(AbstractInventoryButton.offsetFor(startX, cursor), y, screen));
    }

    /**
     * Walks the whole superclass chain, so subclasses of Curios screens also match. Matching on a
     * class-name prefix needs no compile-time dependency on Curios.
     */
    private static boolean isPlayerInventoryScreen(Screen s) {
        if (s instanceof InventoryScreen || s instanceof CreativeModeInventoryScreen) return true;
        // Curios inventory screens count as player inventory screens too.
        for (Class<?> c = s.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().startsWith("top.theillusivec4.curios.")) return true;
        }
        return false;
    }
}
