// Stand-in for Minecraft's NativeImage: only the members this project calls.
// Pixels are kept in a Java array (ABGR, as the real one stores them); nothing is uploaded.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Keeps decoded pixels in a Java array, and pixel access checks neither bounds nor closing, unlike
 * Minecraft's, which throws; an x past the width reads the next row.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight());
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return image;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    @Override
    public void close() {
    }
}
