// Stand-in for Minecraft's ServerAddress: only the members this project calls.
package net.minecraft.client.multiplayer.resolver;

/** A host and port parsed from "host", "host:port" or "[v6-host]:port"; the port defaults to 25565. */
public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String address) {
        String host = address;
        int port = 25565;
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon || address.startsWith("[") && colon > address.indexOf(']')) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
                host = address.substring(0, colon);
            } catch (NumberFormatException ignored) {
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new ServerAddress(host, port);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
