/*
 * Holds one quad face's render state for an exposure value. prepare decides whether the face
 * shows, picks the original quad or a contracted copy for hidden translucent faces, and blends
 * per-vertex brightness and packed light between the settled and exposed samples. Results are
 * cached by the last exposure used, so repeating an exposure reuses the contracted quad and
 * lighting arrays. quad, brightness and light return the state left by the latest prepare or hide,
 * and the arrays are shared and overwritten on the next exposure change.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamSurfaceContinuity;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Per-face quad and lighting state blended between the settled and exposed samples. */
final class AerialSlamFaceFrame
{
    private final BakedQuad original;
    private final AerialSlamQuadLighting.Sample settled;
    private final AerialSlamQuadLighting.Sample exposed;
    private final float[] brightness = new float[4];
    private final int[] light = new int[4];

    /**
     * NaN never equals any float, so the first prepare always computes the lighting.
     */
    private float lightExposure = Float.NaN;
    private float geometryExposure = Float.NaN;
    private BakedQuad contracted;
    private BakedQuad quad;

    AerialSlamFaceFrame(BakedQuad original, AerialSlamQuadLighting.Sample settled,
                        AerialSlamQuadLighting.Sample exposed)
    {
        this.original = original;
        this.settled = settled;
        this.exposed = exposed;
    }

    /** Returns false when the face is hidden at this exposure. */
    boolean prepare(boolean originalVisible, boolean translucent, float exposure)
    {
        // A face that is not normally visible shows only while the continuity rule reports the
        // interior as visible at this exposure.
        if (!originalVisible && !AerialSlamSurfaceContinuity.visibleInterior(exposure))
        {
            this.quad = null;
            return false;
        }

        this.quad = this.original;
        // Only hidden translucent faces below full exposure are contracted; at exposure 1 the
        // original quad is used.
        if (!originalVisible && translucent && exposure < 1.0f)
        {
            if (this.contracted == null || this.geometryExposure != exposure)
            {
                this.contracted = new BakedQuad(AerialSlamSurfaceContinuity.contract(
                        this.original.getVertices(), this.original.getDirection(), exposure),
                        this.original.getTintIndex(), this.original.getDirection(), this.original.getSprite(),
                        this.original.isShade(), this.original.hasAmbientOcclusion());
                this.geometryExposure = exposure;
            }
            this.quad = this.contracted;
        }

        if (this.lightExposure != exposure)
        {
            // One entry per quad vertex, each blended between the settled and exposed samples.
            for (int i = 0; i < 4; i++)
            {
                this.brightness[i] = AerialSlamSurfaceContinuity.blend(
                        this.settled.brightness()[i], this.exposed.brightness()[i], exposure);
                this.light[i] = AerialSlamSurfaceContinuity.light(
                        this.settled.light()[i], this.exposed.light()[i], exposure);
            }
            this.lightExposure = exposure;
        }
        return true;
    }

    void hide()
    {
        this.quad = null;
    }

    BakedQuad quad()
    {
        return this.quad;
    }

    float[] brightness()
    {
        return this.brightness;
    }

    int[] light()
    {
        return this.light;
    }
}
