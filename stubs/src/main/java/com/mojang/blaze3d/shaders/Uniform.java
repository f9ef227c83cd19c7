// Stand-in for Minecraft's Uniform: only the members this project calls.
// Values are kept and never uploaded.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final float[] values = new float[16];

    public void set(float x) {
        values[0] = x;
    }

    public void set(float x, float y) {
        set(x);
        values[1] = y;
    }

    public void set(float x, float y, float z) {
        set(x, y);
        values[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        values[3] = w;
    }

    public void set(int x) {
        set((float) x);
    }

    public void set(Matrix4f matrix) {
        matrix.get(values);
    }
}
