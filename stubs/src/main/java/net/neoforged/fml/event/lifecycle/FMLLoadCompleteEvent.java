// Stand-in for FML's FMLLoadCompleteEvent: only the members this project calls.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
