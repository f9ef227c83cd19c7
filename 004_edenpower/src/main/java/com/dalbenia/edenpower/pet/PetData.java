/*
 * Keeps each pet's record, its saved entity snapshot and per-owner preferences for one server.
 * Every change is written to per-pet files through PetFiles before memory is changed. A pet's Body
 * moves between ACTIVE or DORMANT while loose, STORED when held only as a snapshot, RELEASING then
 * RELEASED during a hand-off, UNSAFE, and DEAD. A random token stamped into snapshots decides
 * which copy of an entity may act for the pet, and unregistering leaves a fence holding the last
 * token so older copies are refused. A rejected load or any failed write stops all later writes.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

public final class PetData {
    /**
     * Written as the store "version", as each record's "format" and as the preferences "version";
     * load rejects any other value.
     */
    public static final int VERSION = 2;
    /**
     * 1 << 20 = 1,048,576 bytes; snapshots above this size are refused by validBody and by rename.
     */
    public static final int MAX_ENTITY_BYTES = 1 << 20;
    /**
     * Token of bodies created without a snapshot, and the value token() returns for a pet with
     * neither a body nor a fence.
     */
    public static final java.util.UUID INITIAL = new java.util.UUID(0L, 0L);
    /**
     * A pet with no Body reads as ACTIVE through state().
     */
    enum State { ACTIVE, DORMANT, STORED, RELEASING, RELEASED, UNSAFE, DEAD }
    record Body(State state, UUID token, CompoundTag entity) {}
    /**
     * One store per server object, matched by identity; get adds entries and close removes them.
     */
    private static final Map<MinecraftServer, PetData> SERVERS = new IdentityHashMap<>();
    private final Map<UUID, PetRecord> records = new HashMap<>();
    /**
     * Per-owner index sorted by pet id, so list returns pets in UUID order; index and erase keep
     * it in step with records.
     */
    private final Map<UUID, NavigableMap<UUID, PetRecord>> owners = new HashMap<>();
    private final Map<UUID, Body> bodies = new HashMap<>();
    /**
     * rollback holds, for a RELEASING pet only, the full entry it had before the release began;
     * entry() writes it into the saved record.
     */
    private final Map<UUID, CompoundTag> rollback = new HashMap<>(); private final Map<UUID, PetAppearance.Profile> appearances = new HashMap<>();
    private record Status(float health, float maxHealth) {}
    private final Map<UUID, Status> statuses = new HashMap<>();
    /**
     * Pet id to the owner who unregistered it; register, put and load fill or clear it.
     */
    private final Map<UUID, UUID> unregistered = new HashMap<>();
    /**
     * Last token of an erased pet. token() falls back to it when no body exists, so a snapshot
     * registration must carry this token.
     */
    private final Map<UUID, UUID> fences = new HashMap<>();
    /**
     * favorites holds one pet per owner; wheels holds each owner's slot strings, filtered again by
     * wheel() whenever read.
     */
    private final Map<UUID, UUID> favorites = new HashMap<>(); private final Map<UUID, List<String>> wheels = new HashMap<>();
    /**
     * dirtyPets lists pets changed in memory but not yet written, which flush writes. Only
     * instances from get are live and notify PetCacheChanges. failed is set by any failed write,
     * and protectedData keeps a tag that load rejected.
     */
    private final Set<UUID> dirtyPets = new HashSet<>(); private final Set<UUID> movementDisabled = new HashSet<>(); private final Map<UUID, PetNames.Change> names = new HashMap<>(); private PetFiles files; private boolean live; private boolean dirty; private boolean preferencesDirty; private boolean failed; private CompoundTag protectedData;

    /**
     * When reading fails, the server gets an empty store marked failed, so none of its empty state
     * is written over the existing files. Interrupted releases are recovered only when the loaded
     * data is writable.
     */
    public static PetData get(MinecraftServer server) { return SERVERS.computeIfAbsent(server, key -> {
        PetData data;
        try { var petFiles = new PetFiles(WorldDataPaths.pets(key.getWorldPath(LevelResource.ROOT))); data = load(petFiles.load(), null); data.files = petFiles; if (data.writable()) data.recoverInterrupted(); }
        catch (IOException | RuntimeException ex) { data = new PetData(); data.failed = true; PetLog.LOGGER.error("独立宠物仓库读取失败，已停止写入，原文件不会被空数据覆盖", ex); }
        data.live = true; return data; }); }
    /**
     * Same loading as get, but without the per-server map and without setting live, so no cache
     * notifications are sent; read errors propagate to the caller.
     */
    static PetData open(PetFiles files) throws IOException { PetData data = load(files.load(), null); data.files = files; if (data.writable()) data.recoverInterrupted(); return data; }
    /**
     * Writes the pets still marked dirty before the store is dropped.
     */
    public static void close(MinecraftServer server) { var data = SERVERS.remove(server); if (data != null) data.flush(); }
    /**
     * Writes need both a clean load (no protectedData) and no earlier write failure.
     */
    public boolean writable() { return !failed && trusted(); }
    boolean trusted() { return protectedData == null; }
    public boolean isDirty() { return dirty; }
    public void setDirty() { dirty = true; }
    public void setDirty(boolean value) { dirty = value; }
    /**
     * Null records are ignored; the two flags tell listeners whether appearance data or the roster
     * (list, names, stored state) changed.
     */
    private void changed(PetRecord record, boolean appearance, boolean roster) { if (live && record != null) PetCacheChanges.changed(record.owner(), record.id(), appearance, roster); }
    /**
     * Only marks the pet; its file is written later by flush.
     */
    private void touch(UUID id) { dirtyPets.add(id); setDirty(); }
    /**
     * When an id moves to a new owner, it is removed from the old owner's index first, so it
     * appears under one owner only.
     */
    private void index(PetRecord record) {
        var old = records.put(record.id(), record);
        if (old != null && !old.owner().equals(record.owner())) { var owned = owners.get(old.owner()); if (owned != null) owned.remove(record.id()); }
        owners.computeIfAbsent(record.owner(), ignored -> new TreeMap<>()).put(record.id(), record);
    }
    private boolean disk(UUID id, CompoundTag tag) { return disk(id, tag, false); }
    /**
     * With no files attached the write counts as done. The "type" string of the tag is passed to
     * PetFiles along with the id. Any failure sets failed, after which every disk, commit and
     * flush call returns without writing.
     */
    private boolean disk(UUID id, CompoundTag tag, boolean permanentDelete) { if (!writable()) return false; try { if (files != null) { String type = tag.getString("type"); if (permanentDelete) files.tombstone(type, id, tag); else files.pet(type, id, tag); } return true; } catch (IOException | RuntimeException ex) { failed = true; PetLog.LOGGER.error("宠物数据写盘失败，交接停止且保留实体或快照：{}", id, ex); return false; } }
    /**
     * The file is written first and memory changed only on success, so a failed write leaves
     * memory unchanged. oldState is read before bodies.put; for example, going from STORED to
     * ACTIVE makes roster true, while a plain checkpoint of a loose pet does not.
     */
    private boolean commit(PetRecord record, Body body) { if (!disk(record.id(), entry(record, body))) return false; var old = get(record.id()); var oldState = state(record.id()); index(record); bodies.put(record.id(), body); dirtyPets.remove(record.id()); setDirty(); boolean roster = old == null || old.dead() != record.dead() || !old.name().equals(record.name()) || (oldState == State.STORED || oldState == State.RELEASING) != isStored(record.id()); changed(record, false, roster); return true; }
    /**
     * Iterates a copy because written ids are removed from the set. A pet whose write fails stays
     * dirty, and after the first failure the rest are skipped because disk checks writable.
     */
    public void flush() { if (!writable()) return; for (UUID id : List.copyOf(dirtyPets)) { PetRecord record = get(id); if (record != null && disk(id, entry(record, bodies.get(id)))) dirtyPets.remove(id); } if (preferencesDirty && writable()) savePreferences(); }
    /**
     * Without files the flag is cleared without writing anything.
     */
    private boolean savePreferences() { try { if (files != null) files.preferences(preferences()); preferencesDirty = false; return true; } catch (IOException | RuntimeException ex) { failed = true; PetLog.LOGGER.error("宠物快捷偏好写盘失败，已保护仓库", ex); return false; } }
    public PetRecord get(UUID id) { return records.get(id); }
    public PetRecord owned(UUID owner, UUID id) { var record = get(id); return record != null && owner.equals(record.owner()) ? record : null; }
    /**
     * Returns a copy, so callers cannot change the index.
     */
    public List<PetRecord> list(UUID owner) { var index = owners.get(owner); return index == null ? List.of() : List.copyOf(index.values()); }
    State state(UUID id) { var body = bodies.get(id); return body == null ? State.ACTIVE : body.state(); }
    /**
     * Order of lookup: the body's token, then the fence left by erase, then INITIAL.
     */
    UUID token(UUID id) { var body = bodies.get(id); return body == null ? fences.getOrDefault(id, INITIAL) : body.token(); }
    /**
     * True for live records and for erased pets that left a fence.
     */
    boolean tracked(UUID id) { return records.containsKey(id) || fences.containsKey(id); }
    /**
     * A pet in the middle of a release counts as stored, so remove, put and store refuse it.
     */
    public boolean isStored(UUID id) { return state(id) == State.STORED || state(id) == State.RELEASING; }
    public boolean isDead(UUID id) { var record = get(id); return record != null && record.dead(); }
    public boolean freeMovement(UUID id) { return !movementDisabled.contains(id); }
    /**
     * The set is flipped before writing because entry() reads it into "free_movement"; if the
     * write fails it is flipped back. Dead pets are refused, and asking for the current value
     * returns true without writing.
     */
    public boolean setFreeMovement(UUID owner, UUID id, boolean enabled) { var record = owned(owner, id); if (!writable() || record == null || record.dead()) return false; if (freeMovement(id) == enabled) return true; if (enabled) movementDisabled.remove(id); else movementDisabled.add(id); if (!disk(id, entry(record, bodies.get(id)))) { if (enabled) movementDisabled.add(id); else movementDisabled.remove(id); return false; } setDirty(); changed(record, false, true); return true; }
    /**
     * Each rename gets a random revision UUID. The renamed snapshot must stay within
     * MAX_ENTITY_BYTES, and names is updated before commit because entry() writes "name_change".
     * On failure the previous change is restored. Names that clean to empty and pets in RELEASING
     * are refused.
     */
    public boolean rename(UUID owner, UUID id, String raw) { var old = owned(owner, id); var clean = PetNames.clean(raw); if (!writable() || old == null || clean.isEmpty() || state(id) == State.RELEASING) return false; if (clean.equals(old.name())) return true; var oldChange = names.get(id); var change = new PetNames.Change(clean, UUID.randomUUID()); var entity = snapshot(id); PetNames.apply(entity, change); if (entity.sizeInBytes() > MAX_ENTITY_BYTES) return false; names.put(id, change); var record = new PetRecord(id, owner, old.type(), clean, old.dimension(), old.x(), old.y(), old.z(), old.dead()); if (!commit(record, new Body(state(id), token(id), entity))) { if (oldChange == null) names.remove(id); else names.put(id, oldChange); return false; } return true; }
    /**
     * The stored name is applied only when the entity carries the store's current token, so copies
     * from before the last token change keep their name.
     */
    void applyName(Entity entity) { var owner = PetTypes.owner(entity); var record = owner == null ? null : owned(owner, entity.getUUID()); var change = names.get(entity.getUUID()); if (record != null && change != null && token(record.id()).equals(PetTransfer.token(entity))) PetNames.apply(entity, change); }
    public long storedCount(UUID owner) { return list(owner).stream().filter(record -> isStored(record.id())).count(); }
    /**
     * A dead pet saved with an empty entity can never be revived.
     */
    public boolean canRevive(UUID id) { return isDead(id) && !snapshot(id).isEmpty(); }
    /**
     * Returns a copy, so callers may change it without touching the stored body.
     */
    CompoundTag snapshot(UUID id) { var body = bodies.get(id); return body == null ? new CompoundTag() : body.entity().copy(); }
    public CompoundTag storedEntity(UUID owner, UUID id) { return owned(owner, id) == null || !isStored(id) ? new CompoundTag() : snapshot(id); }
    public CompoundTag fallenEntity(UUID owner, UUID id) { return owned(owner, id) == null || !canRevive(id) ? new CompoundTag() : snapshot(id); }
    /**
     * A storable snapshot must belong to a living pet and carry no riders or leash.
     */
    static boolean validStored(PetRecord record, CompoundTag entity) { return !record.dead() && validBody(record, entity) && !entity.contains("Passengers") && !entity.contains("Leash"); }
    /**
     * The UUID and entity id must match the record. Health must be above zero and finite; NaN
     * already fails the comparison, and isFinite also rejects infinity.
     */
    private static boolean validBody(PetRecord record, CompoundTag entity) { return entity.hasUUID("UUID") && record.id().equals(entity.getUUID("UUID")) && record.type().equals(entity.getString("id")) && entity.getFloat("Health") > 0.0f && Float.isFinite(entity.getFloat("Health")) && entity.sizeInBytes() <= MAX_ENTITY_BYTES; }
    static boolean validFallen(PetRecord record, CompoundTag entity) { return record.dead() && validBody(record, entity) && !entity.contains("Passengers") && !entity.contains("Leash"); }
    /**
     * Registers without a snapshot: a new pet gets an empty ACTIVE body with the INITIAL token,
     * a known pet keeps its body. An identical known record returns true without writing.
     */
    public boolean register(PetRecord record) { if (!writable() || record.dead() || isDead(record.id()) || isStored(record.id())) return false; if (record.equals(get(record.id()))) return true; if (!commit(record, bodies.getOrDefault(record.id(), new Body(State.ACTIVE, INITIAL, new CompoundTag())))) return false; unregistered.remove(record.id()); return true; }
    /**
     * NaN for maxHealth means no display status is recorded.
     */
    boolean register(PetRecord record, CompoundTag entity) { return register(record, entity, Float.NaN); }
    /**
     * For a pet already tracked, including a fenced one, the entity must carry the current token,
     * so an older copy cannot register again; an unknown pet accepts any token, which becomes its
     * body token. An appearance profile is made only if none exists, and a status only for a
     * finite positive maxHealth. Both are undone if the write fails, because entry() saves them
     * with the record.
     */
    boolean register(PetRecord record, CompoundTag entity, float maxHealth) { if (!writable() || record.dead() || isStored(record.id()) || isDead(record.id()) || !validStored(record, entity) || tracked(record.id()) && !token(record.id()).equals(PetTransfer.token(entity))) return false; var oldAppearance = appearances.get(record.id()); var oldStatus = statuses.get(record.id()); if (oldAppearance == null) { var profile = PetAppearance.Profile.create(entity); if (profile != null) appearances.put(record.id(), profile); } if (Float.isFinite(maxHealth) && maxHealth > 0.0f) statuses.put(record.id(), new Status(entity.getFloat("Health"), maxHealth)); if (!commit(record, new Body(State.ACTIVE, PetTransfer.token(entity), entity.copy()))) { if (oldAppearance == null) appearances.remove(record.id()); if (oldStatus == null) statuses.remove(record.id()); else statuses.put(record.id(), oldStatus); return false; } if (oldAppearance == null && appearances.containsKey(record.id())) changed(record, true, false); unregistered.remove(record.id()); return true; }
    public boolean isUnregistered(UUID owner, UUID id) { return owner.equals(unregistered.get(id)); }
    /**
     * Does not write directly; the pet is marked dirty for flush. An owner change first erases the
     * old registration and stops if that erase failed. The unregistered check uses the new
     * record's owner.
     */
    public void put(PetRecord record) { if (!writable() || isStored(record.id()) || isDead(record.id()) || isUnregistered(record.owner(), record.id())) return; var old = get(record.id()); if (record.equals(old)) return; if (old != null && !old.owner().equals(record.owner())) { remove(old.id()); if (get(old.id()) != null) return; } index(record); bodies.putIfAbsent(record.id(), new Body(record.dead() ? State.DEAD : State.ACTIVE, INITIAL, new CompoundTag())); unregistered.remove(record.id()); touch(record.id()); changed(record, old == null, old == null || !old.name().equals(record.name())); }
    /**
     * Only updates existing, living, unstored pets; an owner change removes the pet instead of
     * moving it.
     */
    public void refresh(PetRecord record) { var old = get(record.id()); if (old == null || old.dead() || isStored(record.id())) return; if (!old.owner().equals(record.owner())) { remove(record.id()); return; } put(record); }
    public void remove(UUID id) { if (!writable() || isStored(id) || isDead(id)) return; var old = get(id); if (old != null) erase(old, false); }
    /**
     * Builds a tombstone with the current token and writes it before any memory changes. A
     * permanent delete goes through the PetFiles tombstone call, otherwise through the normal pet
     * write. The fence keeps that token. setWheel runs after the record is gone, so its ownership
     * test drops the pet's slot.
     */
    private boolean erase(PetRecord old, boolean permanentDelete) { UUID id = old.id(); var tombstone = new CompoundTag(); tombstone.putUUID("id", id); tombstone.putUUID("owner", old.owner()); tombstone.putString("type", old.type()); tombstone.putInt("format", VERSION); tombstone.putBoolean("unregistered", true); tombstone.putUUID("token", token(id)); if (!disk(id, tombstone, permanentDelete)) return false; fences.put(id, token(id)); records.remove(id); bodies.remove(id); rollback.remove(id); appearances.remove(id); statuses.remove(id); dirtyPets.remove(id); movementDisabled.remove(id); names.remove(id); var index = owners.get(old.owner()); if (index != null) index.remove(id); unregistered.put(id, old.owner()); favorites.remove(old.owner(), id); if (wheels.containsKey(old.owner())) setWheel(old.owner(), wheels.get(old.owner())); preferencesDirty = true; changed(old, true, true); setDirty(); return true; }
    /**
     * Only for a living pet that is not stored; stored pets use deleteStored.
     */
    public boolean unregister(UUID owner, UUID id) { var record = owned(owner, id); return writable() && record != null && !isStored(id) && !isDead(id) && erase(record, false); }
    /**
     * Only for a stored living pet, and written as a permanent delete.
     */
    public boolean deleteStored(UUID owner, UUID id) { var record = owned(owner, id); return writable() && record != null && isStored(id) && !isDead(id) && erase(record, true); }
    public boolean store(UUID owner, UUID id, CompoundTag entity) { return store(owner, id, entity, Float.NaN); }
    /**
     * The token is kept, so the stored snapshot stays tied to the same identity. A status recorded
     * here is put back to its earlier value if the write fails.
     */
    public boolean store(UUID owner, UUID id, CompoundTag entity, float maxHealth) { var record = owned(owner, id); if (!writable() || record == null || isStored(id) || !validStored(record, entity)) return false; var oldStatus = statuses.get(id); if (Float.isFinite(maxHealth) && maxHealth > 0.0f) statuses.put(id, new Status(entity.getFloat("Health"), maxHealth)); if (!commit(record, new Body(State.STORED, token(id), entity.copy()))) { if (oldStatus == null) statuses.remove(id); else statuses.put(id, oldStatus); return false; } return true; }
    /**
     * Needs a loose or released body whose valid snapshot carries the body's own token.
     */
    boolean canRecoverMissing(PetRecord record) { var body = bodies.get(record.id()); return body != null && (body.state() == State.DORMANT || body.state() == State.ACTIVE || body.state() == State.RELEASED) && validStored(record, body.entity()) && body.token().equals(PetTransfer.token(body.entity())); }
    /**
     * A fresh token is stamped into the stored snapshot, so any loose entity still carrying the
     * old token no longer matches.
     */
    boolean storeMissing(UUID owner, UUID id) { var record = owned(owner, id); if (!writable() || record == null || !canRecoverMissing(record)) return false; var token = UUID.randomUUID(); var entity = snapshot(id); PetTransfer.stamp(entity, token); return commit(record, new Body(State.STORED, token, entity)); }
    /**
     * Only STORED; a pet in RELEASING cannot be taken out. The token and snapshot are kept as they
     * are.
     */
    public boolean takeStored(UUID owner, UUID id) { var record = owned(owner, id); return writable() && record != null && state(id) == State.STORED && commit(record, new Body(State.ACTIVE, token(id), snapshot(id))); }
    /**
     * New state: DORMANT when dormant is true; otherwise RELEASED stays RELEASED and any other
     * state becomes ACTIVE. For example, DORMANT or UNSAFE with dormant false becomes ACTIVE.
     */
    boolean checkpoint(PetRecord record, CompoundTag entity, boolean dormant) { if (!writable() || owned(record.owner(), record.id()) == null || isStored(record.id()) || isDead(record.id()) || !validStored(record, entity)) return false; return commit(record, new Body(dormant ? State.DORMANT : state(record.id()) == State.RELEASED ? State.RELEASED : State.ACTIVE, token(record.id()), entity.copy())); }
    /**
     * Keeps the current snapshot and token, only marking the body UNSAFE; beginRelease refuses
     * UNSAFE pets.
     */
    void unsafeCheckpoint(PetRecord record) { if (writable() && owned(record.owner(), record.id()) != null && !isStored(record.id()) && !isDead(record.id())) commit(record, new Body(State.UNSAFE, token(record.id()), snapshot(record.id()))); }
    /**
     * Needs an existing non-empty snapshot. A copy of the new entity is stamped with a fresh
     * token. The rollback entry is put in place before commit because entry() saves it with a
     * RELEASING body, and it is dropped if the write fails. Returns the previous body for a later
     * rollbackRelease, or null on refusal.
     */
    Body beginRelease(PetRecord source, CompoundTag entity) { var old = get(source.id()); if (!writable() || old == null || !old.owner().equals(source.owner()) || !old.type().equals(source.type()) || !validStored(source, entity) || state(source.id()) == State.RELEASING || state(source.id()) == State.UNSAFE || snapshot(source.id()).isEmpty()) return null; var previous = bodies.get(source.id()); if (previous == null) return null; var token = UUID.randomUUID(); var staged = entity.copy(); PetTransfer.stamp(staged, token); rollback.put(source.id(), entry(old, previous)); if (commit(source, new Body(State.RELEASING, token, staged))) return previous; rollback.remove(source.id()); return null; }
    /**
     * Only an entity carrying the token stamped by beginRelease can finish; the rollback entry is
     * then dropped.
     */
    boolean finishRelease(PetRecord source, CompoundTag entity) { var old = get(source.id()); if (!writable() || old == null || !old.owner().equals(source.owner()) || !old.type().equals(source.type()) || state(source.id()) != State.RELEASING || !validStored(source, entity) || !token(source.id()).equals(PetTransfer.token(entity))) return false; if (!commit(source, new Body(State.RELEASED, token(source.id()), entity.copy()))) return false; rollback.remove(source.id()); return true; }
    /**
     * Restores the old state and snapshot under a fresh token, so neither the staged copy nor the
     * old copy matches any more.
     */
    boolean rollbackRelease(PetRecord source, Body old) { UUID token = UUID.randomUUID(); var entity = old.entity().copy(); PetTransfer.stamp(entity, token); if (!commit(source, new Body(old.state(), token, entity))) return false; rollback.remove(source.id()); return true; }
    // Undo interrupted releases, then mark remaining live snapshots dormant.
    private void recoverInterrupted() { for (var source : List.copyOf(records.values())) { if (state(source.id()) != State.RELEASING) continue; var entry = rollback.get(source.id()); var original = PetRecord.load(entry); var old = new Body(State.valueOf(entry.getString("state")), token(source.id()), entry.getCompound("entity")); if (!rollbackRelease(original, old)) break; } for (var source : List.copyOf(records.values())) { if ((state(source.id()) == State.RELEASED || state(source.id()) == State.ACTIVE) && !snapshot(source.id()).isEmpty() && !commit(source, new Body(State.DORMANT, token(source.id()), snapshot(source.id())))) break; } }
    /**
     * The incoming record must be dead while the stored one is alive, with the same type. An empty
     * entity is accepted, which leaves the pet unable to be revived. The favorite and wheel slot
     * are dropped after the death is written.
     */
    public boolean markDead(PetRecord record, CompoundTag entity) { var old = owned(record.owner(), record.id()); if (!writable() || old == null || old.dead() || !record.dead() || isStored(record.id()) || !old.type().equals(record.type()) || !entity.isEmpty() && !validFallen(record, entity)) return false; if (!commit(record, new Body(State.DEAD, token(record.id()), entity.copy()))) return false; favorites.remove(record.owner(), record.id()); if (wheels.containsKey(record.owner())) setWheel(record.owner(), wheels.get(record.owner())); preferencesDirty = true; return true; }
    /**
     * Reuses the fallen snapshot and token as the living body.
     */
    public boolean finishRevive(PetRecord record) { var old = owned(record.owner(), record.id()); if (!writable() || old == null || !canRevive(record.id()) || record.dead() || !old.type().equals(record.type())) return false; return commit(record, new Body(State.ACTIVE, token(record.id()), snapshot(record.id()))); }
    /**
     * lastHealth prefers the recorded status, then the snapshot's "Health", else -1; lastMaxHealth
     * has only the status, else -1.
     */
    public float lastHealth(UUID id) { var status = statuses.get(id); if (status != null) return status.health(); var body = bodies.get(id); return body == null || !body.entity().contains("Health") ? -1.0f : body.entity().getFloat("Health"); } public float lastMaxHealth(UUID id) { var status = statuses.get(id); return status == null ? -1.0f : status.maxHealth(); }
    /**
     * Rejects negative, NaN or infinite health and a non-positive max. Only a changed value marks
     * the pet dirty. Load also calls this, while the store is not live, so no notification is sent
     * then.
     */
    public void rememberStatus(UUID id, float health, float maxHealth) { if (!writable() || get(id) == null || !Float.isFinite(health) || health < 0.0f || !Float.isFinite(maxHealth) || maxHealth <= 0.0f) return; var next = new Status(health, maxHealth); if (!next.equals(statuses.get(id))) { statuses.put(id, next); touch(id); changed(get(id), false, false); } }
    /**
     * Returns an empty tag when the pet is not the owner's or has no profile.
     */
    public CompoundTag appearance(UUID owner, UUID id) { if (owned(owner, id) == null) return new CompoundTag(); var profile = appearances.get(id); return profile == null ? new CompoundTag() : profile.view(); }
    public PetAppearance.Update appearanceSince(UUID owner, UUID id, UUID expected, long revision) { var profile = owned(owner, id) == null ? null : appearances.get(id); return profile == null ? PetAppearance.Update.empty() : profile.since(expected, revision); }
    public boolean hasAppearance(UUID id) { return appearances.containsKey(id); }
    /**
     * Only records the first profile; later changes go through updateAppearance.
     */
    public void rememberAppearance(UUID id, CompoundTag appearance) { if (!writable() || get(id) == null || appearances.containsKey(id)) return; var profile = PetAppearance.Profile.create(appearance); if (profile != null) { appearances.put(id, profile); touch(id); changed(get(id), true, false); } }
    /**
     * False when the profile reports no change from the patch, so nothing is marked dirty.
     */
    public boolean updateAppearance(UUID id, CompoundTag patch) { var profile = appearances.get(id); if (!writable() || get(id) == null || profile == null || !profile.update(patch)) return false; touch(id); changed(get(id), true, false); return true; }

    /**
     * A favorite that is no longer owned or is dead reads as null, though the stored entry stays
     * until changed.
     */
    public UUID favorite(UUID owner) { var id = favorites.get(owner); var record = id == null ? null : owned(owner, id); return record == null || record.dead() ? null : id; }
    public boolean isFavorite(UUID owner, UUID id) { return id.equals(favorite(owner)); }
    /**
     * A null id clears the favorite. Both the old and new pet are notified, and changed ignores
     * null records. Preferences are written at once when files are attached; load runs without
     * files, so it only sets the flag.
     */
    public boolean setFavorite(UUID owner, UUID id) { if (!writable() || id != null && (owned(owner, id) == null || isDead(id))) return false; var old = favorites.get(owner); if (Objects.equals(old, id)) return true; if (id == null) favorites.remove(owner); else favorites.put(owner, id); preferencesDirty = true; setDirty(); changed(get(old), false, true); changed(get(id), false, true); return files == null || savePreferences(); }
    /**
     * Accepts only the exact form UUID.toString gives back; uppercase input parses but fails the
     * comparison and returns "".
     */
    public static String petId(String raw) { try { return raw != null && UUID.fromString(raw).toString().equals(raw) ? raw : ""; } catch (IllegalArgumentException ex) { return ""; } }
    /**
     * Slots are normalized again on each read, using two tests: the string is a valid pet id, and
     * the pet is owned and alive.
     */
    public List<String> wheel(UUID owner) { return List.copyOf(PetWheelSlots.normalize(wheels.getOrDefault(owner, List.of()), raw -> !petId(raw).isEmpty(), raw -> { var id = owned(owner, UUID.fromString(raw)); return id != null && !id.dead(); })); }
    /**
     * An unchanged result returns true without writing.
     */
    public boolean setWheel(UUID owner, List<String> slots) { if (!writable()) return false; var next = List.copyOf(PetWheelSlots.normalize(slots, raw -> !petId(raw).isEmpty(), raw -> { var id = owned(owner, UUID.fromString(raw)); return id != null && !id.dead(); })); if (next.equals(wheels.get(owner))) return true; wheels.put(owner, next); preferencesDirty = true; setDirty(); return files == null || savePreferences(); }

    /**
     * Serializes one record with its metadata. A missing body is written as an empty ACTIVE or
     * DEAD body with INITIAL. The rollback entry is included only while RELEASING.
     */
    private CompoundTag entry(PetRecord record, Body body) { var tag = record.save(); tag.putInt("format", VERSION); tag.putBoolean("free_movement", freeMovement(record.id())); if (names.containsKey(record.id())) tag.put("name_change", names.get(record.id()).save()); if (body == null) body = new Body(record.dead() ? State.DEAD : State.ACTIVE, INITIAL, new CompoundTag()); tag.putString("state", body.state().name()); tag.putUUID("token", body.token()); if (!body.entity().isEmpty()) tag.put("entity", body.entity().copy()); if (body.state() == State.RELEASING && rollback.containsKey(record.id())) tag.put("rollback", rollback.get(record.id()).copy()); if (appearances.containsKey(record.id())) tag.put("appearance_profile", appearances.get(record.id()).save()); var status = statuses.get(record.id()); if (status != null) { var display = new CompoundTag(); display.putFloat("health", status.health()); display.putFloat("max_health", status.maxHealth()); tag.put("display_status", display); } return tag; }

    /**
     * Favorites are written as stored, while each wheel goes through wheel(), so slots for pets
     * that are gone or dead are left out.
     */
    private CompoundTag preferences() { var tag = new CompoundTag(); tag.putInt("version", VERSION); var values = new ListTag(); var wheelValues = new ListTag(); favorites.forEach((owner, id) -> { var entry = new CompoundTag(); entry.putUUID("owner", owner); entry.putUUID("id", id); values.add(entry); }); wheels.forEach((owner, slots) -> { var entry = new CompoundTag(); entry.putUUID("owner", owner); var slotTags = new ListTag(); wheel(owner).forEach(id -> slotTags.add(StringTag.valueOf(id))); entry.put("slots", slotTags); wheelValues.add(entry); }); tag.put("pet_favorites", values); tag.put("pet_wheels", wheelValues); return tag; }

    /**
     * A store whose load was rejected returns its original tag unchanged, so saving does not
     * replace it. Records are sorted by id to give a stable order. Erased pets have no body, so
     * token() yields their fence token.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { if (protectedData != null) return protectedData.copy(); var result = preferences(); var saved = new ListTag(); records.values().stream().sorted(Comparator.comparing(PetRecord::id)) .forEach(record -> saved.add(entry(record, bodies.get(record.id())))); result.put("records", saved); var removed = new ListTag(); unregistered.forEach((id, removedOwner) -> { var entry = new CompoundTag(); entry.putUUID("id", id); entry.putUUID("owner", removedOwner); entry.putUUID("token", token(id)); removed.add(entry); }); result.put("unregistered", removed); return result; }

    /**
     * Any RuntimeException, including an unknown state name from State.valueOf, sends the whole
     * tag to protectedData. Records are checked for format, token and duplicate id; the dead flag
     * must match DEAD, and a non-empty entity must be valid for that flag. STORED, RELEASING,
     * DORMANT and RELEASED need a snapshot. A RELEASING record needs a rollback for the same id,
     * owner and type that is not itself RELEASING.
     */
    public static PetData load(CompoundTag tag, HolderLookup.Provider registries) { var data = new PetData(); try { if (tag.getInt("version") != VERSION || !(tag.get("records") instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("独立宠物仓库格式不匹配"); for (var value : list) { var saved = (CompoundTag) value; var record = PetRecord.load(saved); if (saved.getInt("format") != VERSION || !saved.hasUUID("token") || data.get(record.id()) != null) throw new IllegalArgumentException("宠物格式或身份异常"); var state = State.valueOf(saved.getString("state")); var entity = saved.getCompound("entity"); if (record.dead() != (state == State.DEAD) || !entity.isEmpty() && (record.dead() ? !validFallen(record, entity) : !validStored(record, entity)) || entity.isEmpty() && (state == State.STORED || state == State.RELEASING || state == State.DORMANT || state == State.RELEASED)) throw new IllegalArgumentException("宠物状态与快照不一致"); if (state == State.RELEASING) { var old = saved.getCompound("rollback"); var oldRecord = PetRecord.load(old); var oldState = State.valueOf(old.getString("state")); if (!record.id().equals(oldRecord.id()) || !record.owner().equals(oldRecord.owner()) || !record.type().equals(oldRecord.type()) || oldState == State.RELEASING || oldRecord.dead() != (oldState == State.DEAD) || (oldRecord.dead() ? !validFallen(oldRecord, old.getCompound("entity")) : !validStored(oldRecord, old.getCompound("entity")))) throw new IllegalArgumentException("交接恢复数据无效"); data.rollback.put(record.id(), old.copy()); }
            // Record data is indexed before its status is restored, because rememberStatus needs
            // get(id) to find the record.
            data.index(record); data.bodies.put(record.id(), new Body(state, saved.getUUID("token"), entity.copy())); if (saved.contains("free_movement") && !saved.getBoolean("free_movement")) data.movementDisabled.add(record.id()); if (saved.get("name_change") instanceof CompoundTag name) { var fixed = PetNames.clean(name.getString("name")); if (fixed.isEmpty() || !name.hasUUID("revision")) throw new IllegalArgumentException("宠物名称修订无效"); data.names.put(record.id(), new PetNames.Change(fixed, name.getUUID("revision"))); } if (saved.get("appearance_profile") instanceof CompoundTag appearance) data.appearances.put(record.id(), PetAppearance.Profile.load(appearance)); if (saved.get("display_status") instanceof CompoundTag status) data.rememberStatus(record.id(), status.getFloat("health"), status.getFloat("max_health"));
        }
        // Restores both the owner of each erased pet and the fence token that blocks older copies.
        for (var value : tag.getList("unregistered", Tag.TAG_COMPOUND)) { var saved = (CompoundTag) value; if (!saved.hasUUID("id") || !saved.hasUUID("owner") || !saved.hasUUID("token")) throw new IllegalArgumentException("解除登记栅栏损坏"); data.unregistered.put(saved.getUUID("id"), saved.getUUID("owner")); data.fences.put(saved.getUUID("id"), saved.getUUID("token")); }
        // Goes through setFavorite, so favorites for pets that are missing, not owned or dead are
        // dropped.
        for (var value : tag.getList("pet_favorites", Tag.TAG_COMPOUND)) { var saved = (CompoundTag) value; if (saved.hasUUID("owner") && saved.hasUUID("id")) data.setFavorite(saved.getUUID("owner"), saved.getUUID("id")); }
        // At most 12 slot strings are read per owner before setWheel normalizes them.
        for (var value : tag.getList("pet_wheels", Tag.TAG_COMPOUND)) { var saved = (CompoundTag) value; if (!saved.hasUUID("owner")) continue; var slots = new java.util.ArrayList<String>(); var ids = saved.getList("slots", Tag.TAG_STRING); for (int i = 0; i < Math.min(12, ids.size()); i++) slots.add(ids.getString(i)); data.setWheel(saved.getUUID("owner"), slots); }
        } catch (RuntimeException ex) { data.protectedData = tag.copy(); PetLog.LOGGER.error("独立宠物仓库结构异常，停止写入，不兼容或迁移其它格式", ex); }
        // The helpers called during load mark the store dirty; those flags are cleared so that
        // loading alone causes no writes.
        data.dirty = false; data.dirtyPets.clear(); data.preferencesDirty = false; return data;
    }
}
