/*
 * Drives the pet detail panel and wheel portraits on the client. It asks the server for details,
 * stores replies in a PetDetailCache and builds a View per pet holding a preview entity and
 * prebuilt text. invalidate, receive and every render path first call ensureLevel, which wipes all
 * state when the client's level object changes. select throttles requests through one shared
 * nextRequest time, so at most one request goes out per gap across all pets, and numbers each with
 * sequence. Views are dropped once the cache evicts their entry.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.render.PetPortraitAnimation;
import com.dalbenia.edenpower.impl.client.render.PetPortraitRenderer;
import com.dalbenia.edenpower.network.CPetDetailPayload;
import com.dalbenia.edenpower.network.SPetDetailPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PetDetailClient {
    /**
     * The rendered fields record the inputs last used to build title, state and lines, so text is
     * rebuilt only when one of them changes; revision -1 forces the first preparePreview to build.
     */
    private static final class View {
        PetDetailCache.Entry entry;
        LivingEntity preview;
        PetPortraitAnimation animation;
        int revision = -1;
        boolean failed;
        Object failedRenderer;
        SPetDetailPayload renderedDetail;
        SPetPayload.Row renderedRow;
        List<Component> lines = List.of();
        Component title, state;
        boolean renderedMissing, renderedDirty;
    }

    /**
     * Compared by reference with the client's current level to detect a level change.
     */
    private static Object level;
    private static final PetDetailCache CACHE = new PetDetailCache();
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    private static long nextRequest;
    private static int sequence;

    private PetDetailClient() {}

    /**
     * sequence is left as is, so request numbers after a clear keep counting up from before.
     */
    public static void clear() {
        level = null;
        CACHE.clear();
        VIEWS.clear();
        nextRequest = 0L;
    }

    private static void ensureLevel() {
        Object current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    public static void invalidate(UUID id, boolean appearance) {
        ensureLevel();
        CACHE.invalidate(id, appearance);
    }

    public static void receive(SPetDetailPayload payload) {
        ensureLevel();
        // Replies for pets no longer in the cache, or not matching the pending request, are
        // dropped.
        PetDetailCache.Entry entry = CACHE.get(payload.id());
        if (entry == null || !entry.receive(payload)) {
            return;
        }
        if (payload.available()) {
            PetPage.detailUpdated(payload);
        }
    }

    private static PetDetailCache.Entry select(SPetPayload.Row row, long requestGap) {
        ensureLevel();
        PetDetailCache.Entry entry = CACHE.select(row);
        // Keeps VIEWS within the pets the cache still holds, so it never outgrows the cache.
        VIEWS.keySet().removeIf(id -> !CACHE.contains(id));
        Minecraft mc = Minecraft.getInstance();
        // Milliseconds, the unit needsRequest and the request gaps use.
        long now = System.nanoTime() / 1_000_000L;
        // Example with gap 75: a send at 1000 ms blocks every pet's request until 1075, even if
        // another pet needs one.
        if (now >= nextRequest && mc.level != null && mc.player != null && entry.needsRequest(now)) {
            nextRequest = now + requestGap;
            // Pre-increment makes the first number 1, since 0 means nothing pending.
            entry.begin(++sequence, now);
            PacketDistributor.sendToServer(new CPetDetailPayload(row.id(), entry.pending,
                    entry.requestedAppearance, entry.appearanceId, entry.serverAppearanceRevision));
        }
        return entry;
    }

    /**
     * Rebuilds only when the entry object or its appearanceRevision changed; an entry recreated
     * after eviction or clear counts as changed.
     */
    private static void preparePreview(View view, PetDetailCache.Entry entry, UUID id) {
        if (view.entry == entry && view.revision == entry.appearanceRevision) {
            return;
        }
        view.entry = entry;
        view.revision = entry.appearanceRevision;
        view.preview = null;
        view.animation = null;
        view.failed = false;
        view.failedRenderer = null;
        // Without an appearance tag and available details no preview is made, and failed stays
        // false.
        if (entry.appearance.isEmpty() || entry.detail == null || !entry.detail.available()) {
            return;
        }
        try {
            ResourceLocation typeId = ResourceLocation.tryParse(entry.detail.entityType());
            EntityType<?> type = typeId == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
            // An unparsable or unregistered type id leaves the preview null without raising an
            // error.
            Entity entity = type == null ? null : type.create(Minecraft.getInstance().level);
            if (entity instanceof LivingEntity living) {
                // A copy is loaded so the entity never shares the cached tag; the pet's UUID, full
                // health and cleared death and hurt timers are then set on the preview.
                living.load(entry.appearance.copy());
                living.setUUID(id);
                living.setHealth(living.getMaxHealth());
                living.deathTime = 0;
                living.hurtTime = 0;
                view.preview = living;
                view.animation = new PetPortraitAnimation();
            }
        } catch (RuntimeException ex) {
            view.failed = true;
            PetLog.LOGGER.warn("无法创建宠物详情外观：宠物={}，类型={}", id, entry.detail.entityType(), ex);
        }
    }

    /**
     * One decimal with Locale.ROOT, so the separator is always a dot; 19.96f gives "20.0".
     */
    private static String number(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static View selectView(SPetPayload.Row row, long requestGap) {
        PetDetailCache.Entry entry = select(row, requestGap);
        View view = VIEWS.computeIfAbsent(row.id(), unused -> new View());
        preparePreview(view, entry, row.id());
        // A preview that failed to render is retried once the dispatcher returns a different
        // renderer object than the one recorded at failure.
        if (view.failed && view.preview != null && view.failedRenderer != null
                && view.failedRenderer != Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(view.preview)) {
            view.failed = false;
            view.failedRenderer = null;
        }
        return view;
    }

    /**
     * Returns false when there is no usable preview so the caller can draw something else;
     * requests here may go out every 75 ms.
     */
    public static boolean renderStaticPortrait(GuiGraphics gui, SPetPayload.Row row, int x, int y, int size) {
        View view = selectView(row, 75L);
        if (view.preview == null || view.failed) {
            return false;
        }
        try {
            PetPortraitRenderer.renderStatic(gui, view.preview, x, y, size);
            return true;
        } catch (RuntimeException | Error ex) {
            view.failed = true;
            view.failedRenderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(view.preview);
            PetLog.LOGGER.warn("无法渲染宠物轮盘静态外观：宠物={}", row.id(), ex);
            return false;
        }
    }

    /**
     * The panel path throttles requests to one per 550 ms.
     */
    public static void render(GuiGraphics gui, Font font, PetTooltipData data, int x, int y, int w, int h) {
        View view = selectView(data.row(), 550L);
        PetDetailCache.Entry entry = view.entry;
        boolean missing = view.preview == null || view.failed;
        if (view.renderedDetail != entry.detail || !data.row().equals(view.renderedRow)
                || view.renderedMissing != missing || view.renderedDirty != entry.dirty) {
            view.title = Component.literal(data.row().name()).withStyle(ChatFormatting.GREEN);
            boolean dead = data.row().dead(), stored = data.row().stored();
            // The detail's dead and stored flags are trusted only while the entry is not dirty;
            // otherwise the row's flags are shown.
            if (entry.detail != null && !entry.dirty) {
                dead = entry.detail.dead();
                stored = entry.detail.stored();
            }
            view.state = PetPage.tr(dead ? "state.dead" : stored ? "state.stored" : "state.out");
            if (dead) {
                view.state = view.state.copy().withStyle(ChatFormatting.RED);
            }
            view.lines = lines(entry.detail, missing);
            view.renderedDetail = entry.detail;
            view.renderedRow = data.row();
            view.renderedMissing = missing;
            view.renderedDirty = entry.dirty;
        }
        PetDock.render(gui, font, view.title, view.state, view.lines, data.hints(),
                view.failed ? null : view.preview, view.failed ? null : view.animation, x, y, w, h);
    }

    /**
     * Picks the text by detail state: nothing yet shows waiting, unavailable shows that, dead
     * shows 0 health and the death place, otherwise storage or load state, health and, when not
     * stored, last position.
     */
    private static List<Component> lines(SPetDetailPayload detail, boolean missing) {
        List<Component> lines = new ArrayList<>();
        if (detail == null) {
            lines.add(PetPage.tr("waiting"));
        } else if (!detail.available()) {
            lines.add(PetPage.tr("result.unavailable"));
        } else if (detail.dead()) {
            lines.add(Component.translatable("pet.eden_power.detail.health", "0",
                    detail.maxHealth() > 0 ? number(detail.maxHealth()) : "?"));
            lines.add(Component.translatable("pet.eden_power.detail.death_position",
                    detail.x(), detail.y(), detail.z()));
            lines.add(Component.translatable("pet.eden_power.detail.dimension", detail.dimension()));
        } else {
            lines.add(PetPage.tr(detail.stored() ? "detail.in_storage"
                    : detail.loaded() ? "detail.loaded" : "detail.unloaded"));
            // Negative, NaN or infinite health shows "?", as does a max health of zero or below.
            String health = detail.health() < 0 || !Float.isFinite(detail.health()) ? "?" : number(detail.health());
            String max = detail.maxHealth() <= 0 || !Float.isFinite(detail.maxHealth())
                    ? "?" : number(detail.maxHealth());
            lines.add(Component.translatable(detail.stored() ? "pet.eden_power.detail.health"
                    : "pet.eden_power.detail.last_health", health, max));
            if (!detail.stored()) {
                lines.add(Component.translatable("pet.eden_power.detail.last_position",
                        detail.x(), detail.y(), detail.z()));
                lines.add(Component.translatable("pet.eden_power.detail.dimension", detail.dimension()));
            }
        }
        // The missing-appearance note appears only for available details, since other states
        // already explain themselves.
        if (detail != null && detail.available() && missing) {
            lines.add(PetPage.tr("detail.no_appearance"));
        }
        return List.copyOf(lines);
    }
}
