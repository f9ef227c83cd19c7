// Stand-in for Mo' Bends' EntityBenderRegistry: only the members this project calls.
package goblinbob.mobends.core.bender;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The bender of each entity type; Mo' Bends fills it in when it loads. */
public final class EntityBenderRegistry {
    public static final EntityBenderRegistry instance = new EntityBenderRegistry();

    private final Map<EntityType<?>, EntityBender<?>> benders = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityBender<E> getForEntity(E entity) {
        return (EntityBender<E>) benders.get(entity.getType());
    }
}
