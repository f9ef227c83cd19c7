/*
 * Converts a world-space box into 24 camera-relative vertices, four per face, and passes them to a
 * caller-supplied sink. Batch counts boxes so the caller knows when to flush. The caller emits a
 * box, then calls addBox. When addBox returns true it flushes its buffer and calls submitted to
 * reset the count.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 以相机相对坐标输出方块包围盒六个面的四边形顶点。 */
public final class BenefitRevealGeometry {
    public static final int BOXES_PER_BATCH = 4096;

    /** 统计当前批次的盒数；满批时addBox返回true。 */
    public static final class Batch {
        private int boxes;

        public boolean addBox() {
            // Pre-increment makes the 4096th box return true. If submitted is not called, the
            // count passes 4096 and never returns true again.
            return ++this.boxes == BOXES_PER_BATCH;
        }

        public void submitted() {
            this.boxes = 0;
        }

        public boolean hasBoxes() {
            return this.boxes > 0;
        }
    }

    @FunctionalInterface
    public interface VertexSink {
        void vertex(float x, float y, float z);
    }

    public static void emitBox(double left, double bottom, double near, double right, double top, double far, double cameraX, double cameraY, double cameraZ, VertexSink sink) {
        // The camera is subtracted in double before narrowing to float, so large world coordinates
        // keep their fraction: a left of 30000000.25 with camera 29999999.0 gives exactly 1.25.
        float minX = (float) (left - cameraX);
        float minY = (float) (bottom - cameraY);
        float minZ = (float) (near - cameraZ);
        float maxX = (float) (right - cameraX);
        float maxY = (float) (top - cameraY);
        float maxZ = (float) (far - cameraZ);
        // Quads are written in the order z-min, z-max, x-min, x-max, y-min, y-max faces, with four
        // consecutive vertices per face.
        sink.vertex(minX, minY, minZ);
        sink.vertex(minX, maxY, minZ);
        sink.vertex(maxX, maxY, minZ);
        sink.vertex(maxX, minY, minZ);

        sink.vertex(minX, minY, maxZ);
        sink.vertex(maxX, minY, maxZ);
        sink.vertex(maxX, maxY, maxZ);
        sink.vertex(minX, maxY, maxZ);

        sink.vertex(minX, minY, minZ);
        sink.vertex(minX, minY, maxZ);
        sink.vertex(minX, maxY, maxZ);
        sink.vertex(minX, maxY, minZ);

        sink.vertex(maxX, minY, minZ);
        sink.vertex(maxX, maxY, minZ);
        sink.vertex(maxX, maxY, maxZ);
        sink.vertex(maxX, minY, maxZ);

        sink.vertex(minX, minY, minZ);
        sink.vertex(maxX, minY, minZ);
        sink.vertex(maxX, minY, maxZ);
        sink.vertex(minX, minY, maxZ);

        sink.vertex(minX, maxY, minZ);
        sink.vertex(minX, maxY, maxZ);
        sink.vertex(maxX, maxY, maxZ);
        sink.vertex(maxX, maxY, minZ);
    }

    private BenefitRevealGeometry() {
    }
}
