/*
 * Serves as the mod's entry point: it wires every subsystem's registries, attachment types, API
 * adapters and event listeners, and it drives definition loading across the game's lifecycle. The
 * constructor hooks registries onto the mod bus, calls the composition installers, publishes the
 * level, SP and skill managers through EdenPowerAPI, subscribes the gameplay handlers to the
 * NeoForge bus, and registers the common and client configs after a preflight check. During common
 * setup, builtin presets and other mods' registrations are gathered, and then the definition and
 * active-skill registries are frozen. Load complete runs the self-checks. Before the server
 * starts, the definition files are loaded and any I/O failure aborts startup; a later
 * common-config reload re-runs that load on the server thread and syncs every online player.
 * Server stopping clears the skill catalog and the recorded errors.
 */
package com.dalbenia.edenpower;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.events.EdenPowerCommonSetupEvent;
import com.dalbenia.edenpower.api.interfaces.ILevelManager;
import com.dalbenia.edenpower.api.interfaces.ISkill;
import com.dalbenia.edenpower.api.interfaces.ISkillManager;
import com.dalbenia.edenpower.api.interfaces.ISpManager;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.ability.AbilityFeedback;
import com.dalbenia.edenpower.impl.ability.AbilityProgression;
import com.dalbenia.edenpower.impl.ability.AbilityPresets;
import com.dalbenia.edenpower.impl.benefits.BenefitEffects;
import com.dalbenia.edenpower.impl.benefits.BenefitService;
import com.dalbenia.edenpower.impl.benefits.BenefitSpawnGate;
import com.dalbenia.edenpower.impl.benefits.KnowledgeScrollRecipe;
import com.dalbenia.edenpower.impl.benefits.PermanentFarmlandBlock;
import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;
import com.dalbenia.edenpower.impl.bootstrap.AbilityFeedbackComposition;
import com.dalbenia.edenpower.impl.bootstrap.AbilityTransactionsComposition;
import com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions;
import com.dalbenia.edenpower.impl.bootstrap.CodexFeatureLoader;
import com.dalbenia.edenpower.impl.bootstrap.EdenPowerCommonRegistrationWrapper;
import com.dalbenia.edenpower.impl.bootstrap.ContainmentDurabilityComposition;
import com.dalbenia.edenpower.impl.bootstrap.IdentityComposition;
import com.dalbenia.edenpower.impl.bootstrap.ManaComposition;
import com.dalbenia.edenpower.impl.bootstrap.PetFeatureLoader;
import com.dalbenia.edenpower.impl.bootstrap.PlayerStateComposition;
import com.dalbenia.edenpower.impl.bootstrap.RecentDamageComposition;
import com.dalbenia.edenpower.impl.bootstrap.SkillProjectionComposition;
import com.dalbenia.edenpower.impl.bootstrap.SpellExecutionComposition;
import com.dalbenia.edenpower.impl.bootstrap.SpellFactsComposition;
import com.dalbenia.edenpower.impl.bootstrap.SpellProgressionComposition;
import com.dalbenia.edenpower.impl.compat.SpellRaycastComposition;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.core.skill.SkillViewAdapter;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.dodge.DodgeServerEvents;
import com.dalbenia.edenpower.impl.dodge.DodgeSounds;
import com.dalbenia.edenpower.impl.heal.HealRegistry;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.integration.SkillComposition;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.particle.EarthShockParticles;
import com.dalbenia.edenpower.impl.particle.FrostArrowParticles;
import com.dalbenia.edenpower.impl.particle.KeepsakeMistParticles;
import com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles;
import com.dalbenia.edenpower.impl.particle.PechCurseParticles;
import com.dalbenia.edenpower.impl.particle.ShockHitParticles;
import com.dalbenia.edenpower.impl.particle.SoulLanternParticles;
import com.dalbenia.edenpower.impl.particle.WaterEffects;
import com.dalbenia.edenpower.impl.progression.SpCapService;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.edenpower.impl.server.active.FileManager;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.server.attachments.BlockMarker;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.commands.MainCommand;
import com.dalbenia.edenpower.impl.server.commands.SoulHomecomingCommand;
import com.dalbenia.edenpower.impl.server.commands.SpellCommand;
import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalHandler;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalRegistry;
import com.dalbenia.edenpower.impl.server.effects.GenericEffects;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternMark;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulShieldEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.events.DamageSafetyEvents;
import com.dalbenia.edenpower.impl.server.events.IdentityEvents;
import com.dalbenia.edenpower.impl.server.events.RuntimeEvents;
import com.dalbenia.edenpower.impl.server.events.SkillEffectsEvents;
import com.dalbenia.edenpower.impl.server.events.VanillaXpEvents;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.menu.ModMenus;
import com.dalbenia.edenpower.impl.server.skills.SkillDataRegistry;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillSelfCheck;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkills;
import com.dalbenia.edenpower.impl.server.skills.active.EarthShockTracker;
import com.dalbenia.edenpower.impl.server.skills.active.FrostArrowSlowTracker;
import com.dalbenia.edenpower.impl.server.skills.active.MeteorStrikeTracker;
import com.dalbenia.edenpower.impl.server.skills.active.PechCurseTracker;
import com.dalbenia.edenpower.impl.server.Level.LevelManager;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ImportedSpellModule;
import com.dalbenia.edenpower.impl.util.AerialSlamVisualBlockEntity;
import com.dalbenia.edenpower.network.ModPackets;
import com.dalbenia.edenpower.network.mantle.SMantleRevealStartPayload;
import com.dalbenia.edenpower.network.treasure.CTreasureRevealRetryPayload;
import com.dalbenia.edenpower.network.treasure.STreasureRevealPayload;
import com.dalbenia.edenpower.persistence.ConfigPaths;
import com.dalbenia.edenpower.persistence.StrictTomlPreflight;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * 模组主类：负责注册事件与配置。
 */
@Mod(Edenpower.MODID)
public class Edenpower {
    public static final String MODID = "eden_power";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Assigned once in the constructor from the container's bus, not from the constructor
     * parameter; it stays null until the mod class is constructed.
     */
    public static IEventBus MOD_BUS;

    /**
     * Runs once at mod construction. Each registry holder is attached to modEventBus here, before
     * the bus fires its registration events, so that the entries exist when later listeners such
     * as registerAttributes refer to them.
     */
    public Edenpower(IEventBus modEventBus, ModContainer modContainer) {
        MOD_BUS = modContainer.getEventBus();

        // Comes before the registerAttributes listener because that listener adds
        // AttributeRegistry's attributes to the player type.
        AttributeRegistry.ATTRIBUTES.register(modEventBus);
        // These four listeners sit on the mod bus because attribute modification, config
        // reloading, common setup and load complete are all mod-bus lifecycle events.
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(this::reloadConfig);
        modEventBus.addListener(this::onServerSetup);
        modEventBus.addListener(this::onLoadComplete);
        // Markers
        BlockMarker.ATTACHMENT_TYPES.register(modEventBus);
        StatsTracker.ATTACHMENT_TYPES.register(modEventBus);
        AbilityData.TYPES.register(modEventBus);
        // Unlike the surrounding lines, this call takes no bus argument.
        SpellRuntime.register();
        SpellData.TYPES.register(modEventBus);

        IdentityData.TYPES.register(modEventBus);
        ManaData.TYPES.register(modEventBus);
        KeepsakeData.TYPES.register(modEventBus);
        com.dalbenia.edenpower.impl.server.data.WorldAbilityData.TYPES.register(modEventBus);
        // The receiver SkillCatalog.get() is evaluated right here, as Java method references do,
        // so the lookup stays bound to the catalog instance returned at construction time.
        SkillValueLookup.bindServer(SkillCatalog.get()::getISkill);
        // 长期状态、技能投影、转换、反馈、角色相关方法分属不同的模块
        PlayerStateComposition.install();
        SkillProjectionComposition.install();
        AbilityTransactionsComposition.install();
        // SpManager::sendCap is handed to SpCapService as its refresh callback, so a cap change
        // there can reach SpManager without SpCapService calling it by name.
        SpCapService.bindRefresh(SpManager::sendCap);
        // Thin adapter whose methods each forward their arguments unchanged to the matching static
        // SpManager method; the overloads with a notify flag pass it through as given.
        EdenPowerAPI.registerSpManager(new ISpManager() {
            @Override
            public int getSP(ServerPlayer player) {
                return SpManager.getSP(player);
            }

            @Override
            public void addSP(ServerPlayer player, int amount) {
                SpManager.addSP(player, amount);
            }

            @Override
            public void addSP(ServerPlayer player, int amount, boolean notify) {
                SpManager.addSP(player, amount, notify);
            }

            @Override
            public void removeSP(ServerPlayer player, int amount) {
                SpManager.removeSP(player, amount);
            }

            @Override
            public void setSP(ServerPlayer player, int amount) {
                SpManager.setSP(player, amount);
            }

            @Override
            public void setSP(ServerPlayer player, int amount, boolean notify) {
                SpManager.setSP(player, amount, notify);
            }
        });
        // Same forwarding pattern for levels: each method calls the LevelManager static with the
        // same arguments, including the notifySkillChange flag.
        EdenPowerAPI.registerLevelManager(new ILevelManager() {
            @Override
            public int getLevel(ServerPlayer player) {
                return LevelManager.getLevel(player);
            }

            @Override
            public void addLevel(ServerPlayer player, int amount) {
                LevelManager.addLevel(player, amount);
            }

            @Override
            public void addLevel(ServerPlayer player, int amount, boolean notifySkillChange) {
                LevelManager.addLevel(player, amount, notifySkillChange);
            }

            @Override
            public void removeLevel(ServerPlayer player, int amount) {
                LevelManager.removeLevel(player, amount);
            }

            @Override
            public void setLevel(ServerPlayer player, int amount) {
                LevelManager.setLevel(player, amount);
            }

            @Override
            public void setLevel(ServerPlayer player, int amount, boolean notifySkillChange) {
                LevelManager.setLevel(player, amount, notifySkillChange);
            }
        });
        // Combines three services behind one interface: SkillCatalog answers definition questions,
        // SkillStateService holds per-player levels and bookmarks, and AbilityProgression handles
        // buy and refund attempts.
        EdenPowerAPI.registerSkillManager(new ISkillManager() {
            @Override
            public boolean isSkillLoaded(String skillID) {
                return SkillCatalog.get().isSkillLoaded(skillID);
            }

            @Override
            public int getSkillLevel(ServerPlayer player, String skillID) {
                return SkillStateService.get().getPlayerSkillLevel(player, skillID);
            }

            @Override
            public void addSkillLevel(ServerPlayer player, String skillID, int amount) {
                // Read-modify-write through this interface's own methods. For example, a level of
                // 5 with amount 3 becomes setSkillLevel(8). The sum is plain int arithmetic with
                // no bounds check in this method.
                setSkillLevel(player, skillID, getSkillLevel(player, skillID) + amount);
            }

            @Override
            public void removeSkillLevel(ServerPlayer player, String skillID, int amount) {
                // Mirrors addSkillLevel with subtraction, so 5 minus 7 passes -2 to setSkillLevel;
                // any floor or cap applies only if SkillStateService enforces it.
                setSkillLevel(player, skillID, getSkillLevel(player, skillID) - amount);
            }

            @Override
            public void setSkillLevel(ServerPlayer player, String skillID, int amount) {
                // The single write path that both addSkillLevel and removeSkillLevel go through.
                SkillStateService.get().setSkillLevel(player, skillID, amount);
            }

            @Override
            public boolean tryBuySkill(ServerPlayer player, String skillID) {
                // The four try* methods return AbilityProgression's boolean result directly, with
                // no extra check in this adapter.
                return AbilityProgression.get().tryBuySkill(player, skillID);
            }

            @Override
            public boolean tryRefundSkill(ServerPlayer player, String skillID) {
                return AbilityProgression.get().tryRefundSkill(player, skillID);
            }

            @Override
            public boolean tryBulkBuy(ServerPlayer player, String skillID) {
                return AbilityProgression.get().tryBulkBuy(player, skillID);
            }

            @Override
            public boolean tryBulkRefund(ServerPlayer player, String skillID) {
                return AbilityProgression.get().tryBulkRefund(player, skillID);
            }

            @Override
            public List<ISkill> getSkillList() {
                // The explicit <ISkill> type witness makes the stream a Stream<ISkill>, so
                // toList() yields a List<ISkill> instead of a List<SkillViewAdapter>.
                // Stream.toList() returns an unmodifiable list, and each call builds fresh
                // adapters.
                return SkillCatalog.get().getAllISkills().stream().<ISkill>map(SkillViewAdapter::new).toList();
            }

            @Override
            public ISkill getSkill(String id) {
                // An unknown id makes the catalog return null, and that null is passed through; a
                // found skill is wrapped in a new adapter on every call, so two calls return
                // different objects for the same skill.
                SkillView skill = SkillCatalog.get().getISkill(id);
                return skill == null ? null : new SkillViewAdapter(skill);
            }

            @Override
            public void triggerSkillBookmark(ServerPlayer player, String skillID) {
                // Forwards to bookmarkSkill; whether a repeat call adds or toggles is decided in
                // SkillStateService.
                SkillStateService.get().bookmarkSkill(player, skillID);
            }

            @Override
            public boolean isSkillBookmarked(ServerPlayer player, String skillID) {
                return SkillStateService.get().isSkillBookmarked(player, skillID);
            }

            @Override
            public List<String> getBookmarkedSkillIDs(ServerPlayer player) {
                return SkillStateService.get().getAllBookmarkIDs(player);
            }

            @Override
            public void triggerSkillActivationOverlay(ServerPlayer player, String skillID) {
                // Forwards to AbilityFeedback.trigger; this adapter does not check whether the
                // skill id is loaded.
                AbilityFeedback.trigger(player, skillID);
            }
        });
        // Runs after the three EdenPowerAPI managers have been registered above.
        AbilityFeedbackComposition.install();
        IdentityComposition.install();
        // 益处物品
        BenefitService.ITEMS.register(modEventBus);
        // The creative-tab contents listener goes on the mod bus, while the class registration on
        // the next line subscribes BenefitService's static @SubscribeEvent methods on the game
        // bus.
        modEventBus.addListener(BenefitService::creativeContents);
        NeoForge.EVENT_BUS.register(BenefitService.class);
        // 益处效果与永久耕地方块
        com.dalbenia.edenpower.impl.benefits.BenefitEffects.EFFECTS.register(modEventBus);
        com.dalbenia.edenpower.impl.benefits.PermanentFarmlandBlock.register(modEventBus);
        // 知识卷轴合成
        com.dalbenia.edenpower.impl.benefits.KnowledgeScrollRecipe.SERIALIZERS.register(modEventBus);
        // 益处生成门控
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.benefits.BenefitSpawnGate.class);
        // 宝藏揭示事件
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal.class);
        // Spell-related installers, called one after another in this order during construction.
        SpellFactsComposition.install();
        SpellProgressionComposition.install();
        ManaComposition.install();
        SpellExecutionComposition.install();
        com.dalbenia.edenpower.impl.compat.SpellRaycastComposition.install();
        // 每玩家 Journey 数据
        com.dalbenia.edenpower.impl.journey.JourneyData.TYPES.register(modEventBus);
        // 岁魂之护附件
        com.dalbenia.edenpower.impl.server.attachments.SoulShieldData.ATTACHMENT_TYPES.register(modEventBus);
        // 岁月琥珀附件
        com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox.ATTACHMENT_TYPES.register(modEventBus);
        // 宿星魂槽附件 (Soul Slot / Cosmic Sleeve Box)
        com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox.ATTACHMENT_TYPES.register(modEventBus);
        // Containment escrow saved data
        com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData.TYPES.register(modEventBus);
        // Installed right after the containment escrow data types are attached to the bus.
        com.dalbenia.edenpower.impl.bootstrap.ContainmentDurabilityComposition.install();
        // 七曜返乡点附件
        com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox.Registration.ATTACHMENT_TYPES.register(modEventBus);
        // Item data components for death slot origins, registered on the same mod bus as the
        // attachments.
        com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData.DATA_COMPONENTS.register(modEventBus);
        com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalRegistry.register(modEventBus);
        com.dalbenia.edenpower.impl.spellport.ImportedSpellModule.register(modEventBus);
        HealRegistry.register(modEventBus);
        AerialSlamVisualBlockEntity.register(modEventBus);
        // Menus
        ModMenus.register(modEventBus);
        // Custom Stats / Registry
        com.dalbenia.edenpower.impl.server.stats.SkillPointStat.CUSTOM_STATS.register(modEventBus);
        SoundRegistry.register(modEventBus);
        com.dalbenia.edenpower.impl.dodge.DodgeSounds.SOUND_EVENTS.register(modEventBus);
        // Register Particles
        com.dalbenia.edenpower.impl.particle.SoulLanternParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.WaterEffects.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.FrostArrowParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.ShockHitParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.KeepsakeMistParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.PechCurseParticles.PARTICLES.register(modEventBus);
        com.dalbenia.edenpower.impl.particle.EarthShockParticles.PARTICLES.register(modEventBus);
        // Soul Lantern Mark attachment
        com.dalbenia.edenpower.impl.server.effects.SoulLanternMark.ATTACHMENT_TYPES.register(modEventBus);

        // Event Registration
        NeoForge.EVENT_BUS.register(this);
        // Passing a Class object subscribes that class's static @SubscribeEvent methods, while
        // register(this) on the line above covers this instance's non-static handlers,
        // onServerBeforeStart and onServerStop.
        NeoForge.EVENT_BUS.register(RuntimeEvents.class);
        NeoForge.EVENT_BUS.register(VanillaXpEvents.class);
        NeoForge.EVENT_BUS.register(DamageSafetyEvents.class);
        NeoForge.EVENT_BUS.register(SkillEffectsEvents.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.dodge.DodgeServerEvents.class);
        NeoForge.EVENT_BUS.register(IdentityEvents.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.journey.JourneyService.class);
        NeoForge.EVENT_BUS.register(KeepsakeEffect.class);
        NeoForge.EVENT_BUS.register(DeathCrystalHandler.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker.class);
        // Skill trackers
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker.class);
        NeoForge.EVENT_BUS.register(MeteorStrikeTracker.class);
        NeoForge.EVENT_BUS.register(PechCurseTracker.class);
        NeoForge.EVENT_BUS.register(com.dalbenia.edenpower.impl.server.skills.active.EarthShockTracker.class);
        NeoForge.EVENT_BUS.register(FrostArrowSlowTracker.class);
        NeoForge.EVENT_BUS.register(SoulShieldEffect.class);
        NeoForge.EVENT_BUS.register(YearsAmberEffect.class);
        NeoForge.EVENT_BUS.register(CosmicSleeveEffect.class);
        // 七曜返乡点事件拦截
        NeoForge.EVENT_BUS.register(SoulHomecomingEffect.class);
        // Called after all game-bus handlers are registered and before the payload and command
        // listeners are added.
        CuriosCompat.init();

        // Payloads
        modEventBus.addListener(this::registerPayloads);

        // Commands
        NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.RegisterCommandsEvent.class, this::registerCommands);

        // Config paths are resolved from the FML config directory.
        Path configDirectory = FMLPaths.CONFIGDIR.get();
        // The mod's config root is resolved under the FML config directory, and the preflight
        // checks and loader names below all use it.
        Path configRoot = ConfigPaths.ensureRoot(configDirectory);
        // Runs before registerConfig, so each file is checked against its spec before the config
        // loader reads it. The client check also receives CLIENT_ADDED_DEFAULTS, which the common
        // check does not.
        StrictTomlPreflight.check(configRoot, "common.toml", Config.COMMON_SPEC);
        StrictTomlPreflight.check(configRoot, "client.toml", Config.CLIENT_SPEC,
                Config.CLIENT_ADDED_DEFAULTS);
        // loaderName turns the bare file name into the name under which the config loader places
        // the file inside the mod's config root.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC,
                ConfigPaths.loaderName("common.toml"));
        modContainer.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC,
                ConfigPaths.loaderName("client.toml"));

        // Both feature loaders install after the configs are registered and receive the same bus
        // and container; their network packets are added separately in registerPayloads.
        com.dalbenia.edenpower.impl.bootstrap.CodexFeatureLoader.install(modEventBus, modContainer);
        com.dalbenia.edenpower.impl.bootstrap.PetFeatureLoader.install(modEventBus, modContainer);
    }

    // --- Commands ---
    private void registerCommands(RegisterCommandsEvent event) {
        // Registers three separate command trees on the dispatcher each time the commands event
        // fires.
        event.getDispatcher().register(com.dalbenia.edenpower.impl.server.commands.MainCommand.register());
        event.getDispatcher().register(com.dalbenia.edenpower.impl.server.commands.SoulHomecomingCommand.register());
        event.getDispatcher().register(com.dalbenia.edenpower.impl.server.commands.SpellCommand.register());
    }

    /**
     * Adds nine custom attributes to the player entity type. Each attribute is added only if the
     * event reports that the player type does not already have it, so an attribute already present
     * is not added a second time.
     */
    private void registerAttributes(EntityAttributeModificationEvent event) {
        if (!event.has(EntityType.PLAYER, AttributeRegistry.SP_MULTIPLIER)) {
            event.add(EntityType.PLAYER, AttributeRegistry.SP_MULTIPLIER);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.EATING_SPEED)) {
            event.add(EntityType.PLAYER, AttributeRegistry.EATING_SPEED);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.VILLAGER_REPUTATION)) {
            event.add(EntityType.PLAYER, AttributeRegistry.VILLAGER_REPUTATION);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.MAX_MANA)) {
            event.add(EntityType.PLAYER, AttributeRegistry.MAX_MANA);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.MANA_REGEN)) {
            event.add(EntityType.PLAYER, AttributeRegistry.MANA_REGEN);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.SKILL_HASTE)) {
            event.add(EntityType.PLAYER, AttributeRegistry.SKILL_HASTE);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.SPELL_POWER)) {
            event.add(EntityType.PLAYER, AttributeRegistry.SPELL_POWER);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.CAST_SPEED)) {
            event.add(EntityType.PLAYER, AttributeRegistry.CAST_SPEED);
        }
        if (!event.has(EntityType.PLAYER, AttributeRegistry.CHANNEL_MOVE_SPEED)) {
            event.add(EntityType.PLAYER, AttributeRegistry.CHANNEL_MOVE_SPEED);
        }
    }

    /**
     * Handles only this mod's COMMON config with the exact COMMON_SPEC instance; CLIENT config
     * reloads and other mods' configs return without doing anything.
     */
    private void reloadConfig(ModConfigEvent.Reloading event) {
        if (!event.getConfig().getModId().equals(MODID)) return;

        if (event.getConfig().getType() == ModConfig.Type.COMMON
                && event.getConfig().getSpec() == Config.COMMON_SPEC) {
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks
                    .getCurrentServer();
            // With no running server, for example before a world is opened, nothing is reloaded
            // here; onServerBeforeStart loads the definitions when a server does start.
            if (server == null) return;

            // server.execute queues the reload onto the server's main thread, so the file reload,
            // the effect restore and the player sync all run there in sequence rather than on the
            // thread that delivered the config event.
            server.execute(() -> {
                // Captured only so that the failure log can report which definition generation
                // stayed in use.
                int previousGeneration = SkillCatalog.get().getGeneration();
                // 重载失败时保留当前定义，不向客户端同步
                try {
                    // Both checked I/O failures and unchecked exceptions are caught. The early
                    // return skips the player loop and the journey refresh, so clients keep the
                    // definitions they already had. Errors that are not exceptions are not caught
                    // here.
                    FileManager.reload(server);
                } catch (IOException | RuntimeException reloadFailure) {
                    com.dalbenia.edenpower.impl.server.active.ErrorManager.registerLoadError(
                            "Reloading definitions",
                            "Current immutable snapshot was retained");
                    LOGGER.error("配置热重载候选失败；定义代 {} 保持不变，不向客户端发布半配置",
                            previousGeneration, reloadFailure);
                    return;
                }
                // For each online player, effects are restored first and then the skill list and
                // config are synced, so the client receives values that match the newly applied
                // effects.
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Owned GENERIC and CUSTOM skills take the new values before the sync.
                    GenericEffects.restoreEffects(player);
                    com.dalbenia.edenpower.impl.server.active.ClientSynchronizer.syncSkillList(player);
                    com.dalbenia.edenpower.impl.server.active.ClientSynchronizer.syncConfig(player);
                }
                // Called once after all players have been updated, not once per player.
                com.dalbenia.edenpower.impl.journey.JourneyService.refreshRules(server);
            });
        }
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string passed here is shared by every payload registered on this registrar,
        // including the ones the feature loaders add below.
        PayloadRegistrar registrar = event.registrar("modular-v5");
        ModPackets.register(registrar);
        // Two payloads are client-bound (mantle reveal start, treasure reveal) and one is
        // server-bound (treasure reveal retry); each handler forwards to the payload's static
        // handle method.
        registrar.playToClient(SMantleRevealStartPayload.TYPE, SMantleRevealStartPayload.STREAM_CODEC,
                (payload, context) -> SMantleRevealStartPayload.handle(payload, context));
        registrar.playToClient(STreasureRevealPayload.TYPE, STreasureRevealPayload.STREAM_CODEC,
                (payload, context) -> STreasureRevealPayload.handle(payload, context));
        registrar.playToServer(CTreasureRevealRetryPayload.TYPE, CTreasureRevealRetryPayload.STREAM_CODEC,
                (payload, context) -> CTreasureRevealRetryPayload.handle(payload, context));
        // The feature loaders register their own payloads into the same registrar, and so under
        // the same version.
        com.dalbenia.edenpower.impl.bootstrap.CodexFeatureLoader.registerPackets(registrar);
        com.dalbenia.edenpower.impl.bootstrap.PetFeatureLoader.registerPackets(registrar);
    }

    // --- Skill Data Loading ---
    private void onServerSetup(FMLCommonSetupEvent event) {
        // enqueueWork postpones RecentDamageComposition.install until the main-thread work queue
        // runs after common setup, so it executes after everything else in this method.
        // SkillComposition.install, on the next line, runs immediately on the setup event's
        // thread.
        event.enqueueWork(RecentDamageComposition::install);
        com.dalbenia.edenpower.impl.integration.SkillComposition.install();
        // AbilityPresets.all() is read once, and the same list is registered entry by entry below.
        java.util.List<com.dalbenia.edenpower.impl.definition.SkillPrefab> abilityPresets =
                com.dalbenia.edenpower.impl.ability.AbilityPresets.all();
        // Each preset is registered as a builtin definition, and the builtin definitions are then
        // handed to SkillDataRegistry, so both see the same set of presets.
        for (com.dalbenia.edenpower.impl.definition.SkillPrefab ability : abilityPresets) {
            com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions.registerAbility(ability);
        }
        // Other mods' skills and professions (queued ones first, then the setup event's) join
        // before the identity registry and the builtin definitions freeze.
        EdenPowerCommonRegistrationWrapper registration = new EdenPowerCommonRegistrationWrapper();
        // The wrapper is handed to EdenPowerAPI before the setup event is posted, so both paths
        // feed the same registration object.
        EdenPowerAPI.registerCommonRegistration(registration);
        // ModLoader.postEvent delivers the setup event to listening mods; their registrations must
        // finish within this call, because the freezes below follow it directly.
        ModLoader.postEvent(new EdenPowerCommonSetupEvent(registration));
        // Identities collected through the wrapper are installed before SkillDataRegistry receives
        // the builtin definitions.
        registration.installIdentities();
        // Receives BuiltinDefinitions.all() only after the presets and the external registrations
        // have been added to it.
        com.dalbenia.edenpower.impl.server.skills.SkillDataRegistry.install(
                com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions.all());
        // Defaults are registered first, and then ActiveSkillRegistry and BuiltinDefinitions are
        // frozen in that order; anything meant to appear in either registry has to be added before
        // these calls.
        ActiveSkills.registerDefaults();
        ActiveSkillRegistry.freeze();
        com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions.freeze();
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        // Both checks are queued onto the main thread after loading completes, which is after the
        // RecentDamageComposition install queued during common setup, so verify runs against an
        // installed composition.
        event.enqueueWork(com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillSelfCheck::run);
        event.enqueueWork(RecentDamageComposition::verify);
    }

    /**
     * Subscribed through NeoForge.EVENT_BUS.register(this) in the constructor. Only IOException is
     * caught and rethrown as IllegalStateException; a RuntimeException from the reload propagates
     * unchanged and also stops startup.
     */
    @SubscribeEvent
    public void onServerBeforeStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // 定义装载失败时阻止服务器启动，不吞掉异常
        try {
            FileManager.reload(server);
        } catch (IOException e) {
            // The load error is recorded before the exception is thrown, so ErrorManager holds the
            // failure even though startup is aborted.
            com.dalbenia.edenpower.impl.server.active.ErrorManager.registerLoadError("Loading json files", "Check the logs for more details");
            throw new IllegalStateException("服务器定义装载失败，拒绝带空目录或旧配置进入世界", e);
        }
    }

    /**
     * LOWEST priority makes this handler run after higher-priority handlers of the same event, and
     * those handlers still see the loaded skills and recorded errors.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStop(ServerStoppingEvent event) {
        // Pending marker removals are cleared first, then the skill catalog, then the recorded
        // load errors, so the next server start begins with none of them.
        com.dalbenia.edenpower.impl.server.events.RuntimeEvents.clearPendingMarkerRemovals();
        SkillCatalog.get().clearSkills();
        com.dalbenia.edenpower.impl.server.active.ErrorManager.clearErrors();
    }
}
