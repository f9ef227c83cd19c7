// Stand-in for Minecraft's SynchedEntityData: only the members this project calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values by id; a subclass's ids follow on from its superclass's. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final Object holder;
    private final DataItem<?>[] items;

    private SynchedEntityData(Object holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) {
                id = last;
                break;
            }
        }
        id++;
        if (id > 254) throw new IllegalArgumentException("Synced data id " + id + " is over the highest id, 254");
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data value " + key.id() + " in " + holder.getClass());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    /**
     * Sets the value and calls the holder back but marks nothing dirty, unlike Minecraft's, which
     * flags the item so that changed values are sent to clients.
     */
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(key);
        }
    }

    static final class DataItem<T> {
        T value;

        DataItem(T value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Object holder;
        private final DataItem<?>[] items = new DataItem<?>[255];

        public Builder(Object holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items[key.id()] != null) throw new IllegalArgumentException("Synced data id " + key.id() + " is defined twice");
            items[key.id()] = new DataItem<>(key.serializer().copy(value));
            return this;
        }

        /**
         * Undefined ids are left as gaps here; Minecraft's builder throws when any id up to the
         * class's last one has not been defined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(holder, items);
        }
    }
}
