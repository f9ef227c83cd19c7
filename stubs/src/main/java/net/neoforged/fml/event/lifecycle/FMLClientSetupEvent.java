// Stand-in for FML's FMLClientSetupEvent: only the members this project calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
