// Stand-in for FML's IModBusEvent: only the members this project calls.
package net.neoforged.fml.event;

/** Marks the events that go to a mod's own event bus. */
public interface IModBusEvent {
}
