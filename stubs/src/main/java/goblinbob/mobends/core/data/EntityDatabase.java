// Stand-in for Mo' Bends' EntityDatabase: only the members this project calls.
package goblinbob.mobends.core.data;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

/** The animation data of each entity, made on first use. */
public final class EntityDatabase {
    public static final EntityDatabase instance = new EntityDatabase();

    private final Map<Entity, Object> data = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends Entity, D> D getOrMake(Function<E, D> factory, E entity) {
        return (D) data.computeIfAbsent(entity, ignored -> factory.apply(entity));
    }

    public Object get(Entity entity) {
        return data.get(entity);
    }
}
