/*
 * Keeps client-side detail state per pet UUID in a bounded table that drops the least recently
 * used entry. It tracks whether fresh details are needed, which request is in flight and the last
 * appearance tag received. select records the latest list row and invalidates the entry when its
 * status or type changes. A caller then uses needsRequest and begin to send a numbered request,
 * and receive accepts only the reply carrying that number. Appearance arrives whole or as a patch
 * against the held tag, named by appearanceId and serverAppearanceRevision, and appearanceRevision
 * is bumped only when the tag's content changes.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.SPetDetailPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetAppearance;
import com.dalbenia.edenpower.pet.PetData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class PetDetailCache {
    /**
     * Upper bound on cached entries; inserting a 65th entry evicts the one accessed longest ago.
     */
    public static final int CAPACITY = 64;

    public static final class Entry {
        SPetPayload.Row row;
        SPetDetailPayload detail;
        CompoundTag appearance = new CompoundTag();
        /**
         * dirty means details must be fetched, appearanceDirty means the next request should also
         * ask for appearance, and requestedAppearance remembers whether the request in flight did.
         */
        boolean dirty = true, appearanceDirty = true, requestedAppearance;
        /**
         * pending holds the number of the request in flight, 0 when none; attempts counts sends
         * since the last accepted reply or invalidation.
         */
        int pending, attempts, appearanceRevision;
        UUID appearanceId = PetData.INITIAL;
        long serverAppearanceRevision, sentAt;

        /**
         * Example: a send at 1000 ms with now at 3500 waits, while now at 4000 resends as attempt
         * 2; after the third send the entry stays quiet until invalidated.
         */
        public boolean needsRequest(long now) {
            return dirty && attempts < 3 && (pending == 0 || now - sentAt >= 3000L);
        }

        /**
         * Clearing pending makes any late reply to the old request fail the match in receive; a
         * false view never clears an appearance need that is already set.
         */
        void invalidate(boolean view) {
            dirty = true;
            appearanceDirty |= view;
            pending = 0;
            attempts = 0;
        }

        /**
         * The snapshot tells receive whether this reply was meant to carry appearance, even if
         * appearanceDirty changes meanwhile.
         */
        void begin(int request, long now) {
            pending = request;
            sentAt = now;
            attempts++;
            requestedAppearance = appearanceDirty;
        }

        /**
         * Returns true only when the reply was accepted; replies that arrive while nothing is
         * pending, or that carry another request number, are ignored.
         */
        boolean receive(SPetDetailPayload payload) {
            if (payload.request() != pending || pending == 0) {
                return false;
            }
            // A patch that doesn't build on the appearance held here can't be applied; start over with a full one.
            if (requestedAppearance && payload.available() && payload.appearancePatch() && (!appearanceId.equals(payload.appearanceId())
                            || serverAppearanceRevision > payload.appearanceRevision() || serverAppearanceRevision < 1L)) {
                appearanceId = PetData.INITIAL;
                serverAppearanceRevision = 0L;
                invalidate(true);
                return false;
            }
            pending = 0;
            attempts = 0;
            dirty = false;
            detail = payload;
            // Status fields come from the fresh detail while id, type, name and freeMovement stay;
            // a dead pet loses its favorite flag.
            if (row != null && payload.available()) {
                row = new SPetPayload.Row(row.id(), row.type(), row.name(), payload.stored(),
                        row.favorite() && !payload.dead(), payload.dead(), payload.revivable(), row.freeMovement());
            }
            // An unavailable reply always empties the appearance, whether or not appearance was
            // requested.
            if (requestedAppearance || !payload.available()) {
                CompoundTag next = !payload.available() ? new CompoundTag() : payload.appearancePatch()
                        ? PetAppearance.applyPatch(appearance, payload.appearance()) : payload.appearance();
                // Unchanged content leaves appearanceRevision alone, so views keep their preview;
                // the copy keeps the held tag apart from the payload's.
                if (!appearance.equals(next)) {
                    appearance = next.copy();
                    appearanceRevision++;
                }
                appearanceId = payload.available() ? payload.appearanceId() : PetData.INITIAL;
                serverAppearanceRevision = payload.available() ? payload.appearanceRevision() : 0L;
                appearanceDirty = false;
            }
            return true;
        }
    }

    /**
     * Access order means get and computeIfAbsent move an entry to the recent end, so eviction
     * removes the entry touched longest ago.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>(16, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, PetDetailCache.Entry> eldest) {
            return size() > CAPACITY;
        }
    };

    public Entry get(UUID id) {
        return entries.get(id);
    }

    public boolean contains(UUID id) {
        return entries.containsKey(id);
    }

    /**
     * A type change also marks the appearance for refetch, while stored, dead or revivable changes
     * refetch only details.
     */
    public Entry select(SPetPayload.Row row) {
        Entry entry = entries.computeIfAbsent(row.id(), unused -> new Entry());
        if (entry.row != null && (entry.row.stored() != row.stored() || entry.row.dead() != row.dead()
                || entry.row.revivable() != row.revivable() || !entry.row.type().equals(row.type()))) {
            entry.invalidate(!entry.row.type().equals(row.type()));
        }
        entry.row = row;
        return entry;
    }

    /**
     * Unknown or already evicted ids are ignored.
     */
    public void invalidate(UUID id, boolean appearance) {
        Entry entry = entries.get(id);
        if (entry != null) {
            entry.invalidate(appearance);
        }
    }

    public void clear() {
        entries.clear();
    }
}
