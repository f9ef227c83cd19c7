// Stand-in for Iris's BlockSensitiveBufferBuilder: only the members this project calls.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int blockId, byte renderType, byte lightValue, int localPosX, int localPosY, int localPosZ);

    void endBlock();
}
