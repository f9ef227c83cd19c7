// Stand-in for Minecraft's VertexFormat: only the members this project calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    VertexFormat(int padding, VertexFormatElement... elements) {
        this.elements = List.of(elements);
        int size = padding;
        for (VertexFormatElement element : elements) size += element.byteSize();
        this.vertexSize = size;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    /** Byte offset of the element within one vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e.equals(element)) return offset;
            offset += e.byteSize();
        }
        return -1;
    }

    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
