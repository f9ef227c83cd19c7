// Stand-in for NeoForge's AnimalTameEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.animal.Animal;
import net.neoforged.bus.api.ICancellableEvent;

public class AnimalTameEvent extends LivingEvent implements ICancellableEvent {
    private final Animal animal;

    public AnimalTameEvent(Animal animal) {
        super(animal);
        this.animal = animal;
    }

    public Animal getAnimal() {
        return animal;
    }
}
