// Stand-in for Minecraft's DefaultVertexFormat: only the members this project calls.
package com.mojang.blaze3d.vertex;

import static com.mojang.blaze3d.vertex.VertexFormatElement.COLOR;
import static com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV0;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV1;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV2;

public class DefaultVertexFormat {
    private static final VertexFormatElement XYZ = VertexFormatElement.POSITION;
    public static final VertexFormat BLOCK = new VertexFormat(1, XYZ, COLOR, UV0, UV2, NORMAL);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(1, XYZ, COLOR, UV0, UV1, UV2, NORMAL);
    public static final VertexFormat PARTICLE = new VertexFormat(0, XYZ, UV0, COLOR, UV2);
    public static final VertexFormat POSITION = new VertexFormat(0, XYZ);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(0, XYZ, COLOR);
    public static final VertexFormat POSITION_TEX = new VertexFormat(0, XYZ, UV0);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(0, XYZ, UV0, COLOR);
}
