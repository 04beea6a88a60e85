// Stand-in for Minecraft's ServerData (the game is not available here): a multiplayer server entry, by address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
