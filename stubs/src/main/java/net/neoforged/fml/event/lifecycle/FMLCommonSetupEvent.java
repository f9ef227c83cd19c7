// Stand-in for FML's FMLCommonSetupEvent: only the members this project calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
