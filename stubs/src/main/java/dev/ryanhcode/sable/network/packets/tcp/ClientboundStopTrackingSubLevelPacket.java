// Stand-in for Sable's ClientboundStopTrackingSubLevelPacket: only the members this project calls.
package dev.ryanhcode.sable.network.packets.tcp;

/** Tells the client to stop tracking the sub-level on a plot (packed plot coordinates). */
public record ClientboundStopTrackingSubLevelPacket(long plotCoordinate) {
}
