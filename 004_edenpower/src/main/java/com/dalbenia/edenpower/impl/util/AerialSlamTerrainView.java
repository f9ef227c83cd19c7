/*
 * Lets a block view supply the terrain snapshot captured for the fracture effect.
 */
package com.dalbenia.edenpower.impl.util;

/** 冲击岩块的可见侧面需要读取释放时固定的相邻空气格，而不是每帧使用已塌陷的地形。 */
public interface AerialSlamTerrainView {
    AerialSlamTerrainSnapshot edenpower$fractureSnapshot();
}
