/*
 * Builds a skinned player mesh once and redraws it every frame from a bone pose. The constructor
 * renders each player model part into a recorder, moves its quads into this mesh's space, clips
 * torso quads into height bands and limb quads at elbow or knee height, and fan-triangulates the
 * resulting faces. At draw time, render builds a world matrix and a normal matrix for each bone.
 * position and vertex then pick or blend those matrices per vertex: torso points mix Torso and
 * Chest by height, head points follow one bone, and limb points follow the upper, lower or joint
 * bone.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Player mesh split into skinned faces: the torso is sliced into bands blended between the torso
 * and chest bones, and each limb is cut into an upper and a lower part.
 */
public final class PhantomScytheBody {
    public record Point(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        /**
         * Interpolates position and texture coordinates by u but keeps this point's normal. clip
         * calls it only on edges that cross the cut, so u stays between 0 and 1.
         */
        Point lerp(Point b, float u) {
            return new Point(x + (b.x - x) * u, y + (b.y - y) * u, z + (b.z - z) * u,
                    this.u + (b.u - this.u) * u, v + (b.v - v) * u, nx, ny, nz);
        }
    }

    /**
     * A convex polygon tagged with a bone code: 0 is the torso and 1 the head, and each limb has
     * an even upper code whose lower part takes the next odd code.
     */
    public record Face(int bone, List<Point> vertices) {
    }

    /**
     * Triangles are what render draws; each keeps its face's bone code so skinning can be chosen
     * per vertex.
     */
    private record Triangle(int bone, Point a, Point b, Point c) {
    }

    private final List<Face> faces = new ArrayList<>();
    private final List<Triangle> triangles = new ArrayList<>();

    public List<Face> faces() {
        return Collections.unmodifiableList(faces);
    }

    /**
     * slim picks the narrow-arm mesh. Bone codes 0 to 9 match the first ten entries of the Motion
     * body bone order, so Arm_R is 2 and Hand_R is 3, and a lower code of -1 means the part is not
     * cut.
     */
    public PhantomScytheBody(boolean slim) {
        PlayerModel<?> model = new PlayerModel<>(LayerDefinition.create(
                PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim);
        part(model.body, 0, -1, 0);
        part(model.jacket, 0, -1, 0);
        part(model.head, 1, -1, 0);
        part(model.hat, 1, -1, 0);

        // Limbs are cut at the elbow and knee heights.
        part(model.rightArm, 2, 3, 1.125f);
        part(model.rightSleeve, 2, 3, 1.125f);
        part(model.leftArm, 4, 5, 1.125f);
        part(model.leftSleeve, 4, 5, 1.125f);
        part(model.rightLeg, 6, 7, 0.375f);
        part(model.rightPants, 6, 7, 0.375f);
        part(model.leftLeg, 8, 9, 0.375f);
        part(model.leftPants, 8, 9, 0.375f);

        // Fan-triangulate every face.
        for (Face face : faces) {
            // A face with n vertices gives n - 2 triangles that share its first vertex, so a quad
            // gives two and a five-sided clipped band gives three.
            for (int i = 1; i < face.vertices.size() - 1; i++) {
                triangles.add(new Triangle(face.bone, face.vertices.getFirst(), face.vertices.get(i),
                        face.vertices.get(i + 1)));
            }
        }
    }

    /**
     * Renders one part with an identity pose into a recorder and reads the recorded vertices back
     * four at a time as quads. Bone 0 slices each quad into torso bands, lower < 0 keeps it whole
     * under upper, and otherwise cut splits it between upper and lower.
     */
    private void part(ModelPart part, int upper, int lower, float cut) {
        SoulSplitMesh.Recorder recorder = SoulSplitVertexConsumers.recorder();
        part.render(new PoseStack(), recorder, 0xF000F0, OverlayTexture.NO_OVERLAY);
        List<SoulSplitMesh.Vertex> v = recorder.finish().vertices();
        for (int i = 0; i < v.size(); i += 4) {
            List<Point> quad = new ArrayList<>();
            for (int j = 0; j < 4; j++) {
                SoulSplitMesh.Vertex p = v.get(i + j);
                float x = p.x();
                // Reverses the recorded y axis around 1.5; z and the y and z normal components are
                // negated below to match.
                float y = 1.5f - p.y();
                if (upper == 2 || upper == 4) {
                    // Arm vertices get the part's y offset, converted from sixteenths, minus
                    // 0.125, before the elbow cut at 1.125 is applied.
                    y += part.y / 16f - 0.125f;
                }
                // Shift the legs slightly sideways.
                if (upper == 6) {
                    x -= 0.00625f;
                }
                if (upper == 8) {
                    x += 0.00625f;
                }
                quad.add(new Point(x, y, -p.z(), p.u(), p.v(), p.nx(), -p.ny(), -p.nz()));
            }
            if (upper == 0) {
                // Bands start at 0.75, 0.875 and so on up to 1.375, six in all; steps of 0.125 are
                // exact in binary floats, so the equality tests against 0.75 and 1.375 match.
                for (float y = 0.75f; y < 1.5f; y += 0.125f) {
                    // Slice the torso into horizontal bands; the bottom and top bands are left open-ended.
                    List<Point> band = clip(clip(quad, y == 0.75f ? -0.1f : y, true),
                            y == 1.375f ? 2.0f : y + 0.125f, false);
                    // A clip with fewer than three points means the quad does not reach that band,
                    // so nothing is added.
                    if (band.size() >= 3) {
                        faces.add(new Face(upper, List.copyOf(band)));
                    }
                }
            } else if (lower < 0) {
                faces.add(new Face(upper, List.copyOf(quad)));
            } else {
                // a keeps the part at or above the cut and goes to upper; b keeps the part at or
                // below it and goes to lower, so points on the cut appear in both halves.
                List<Point> a = clip(quad, cut, true);
                List<Point> b = clip(quad, cut, false);
                if (a.size() >= 3) {
                    faces.add(new Face(upper, List.copyOf(a)));
                }
                if (b.size() >= 3) {
                    faces.add(new Face(lower, List.copyOf(b)));
                }
            }
        }
    }

    /**
     * Clips a convex polygon against the plane y = cut, keeping the side at or above it when above
     * is true. Each inside vertex is kept, and each edge that changes side adds its crossing
     * point. For example, heights 1.0, 1.0, 1.25, 1.25 clipped above 1.125 give a crossing, the
     * two 1.25 corners, then a second crossing.
     */
    private static List<Point> clip(List<Point> source, float cut, boolean above) {
        List<Point> out = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Point a = source.get(i);
            // The modulo pairs the last vertex with the first, closing the polygon.
            Point b = source.get((i + 1) % source.size());
            boolean ain = above ? a.y >= cut : a.y <= cut;
            boolean bin = above ? b.y >= cut : b.y <= cut;
            if (ain) {
                out.add(a);
            }
            if (ain != bin) {
                // The two ends differ in side only if a.y differs from b.y, so the divisor is
                // never zero.
                out.add(a.lerp(b, (cut - a.y) / (b.y - a.y)));
            }
        }
        return out;
    }

    /**
     * Above the cut a limb point uses the even upper bone, below it the odd lower bone. Points
     * within 1e-5 of the cut, where clipping places new vertices, go to a joint bone if they are
     * on the outer side (z below 0 for arms, above 0 for legs): 2 gives 11, 4 gives 12, 6 gives 13
     * and 8 gives 14, the Elbow and Knee entries. Inner points stay on the upper bone.
     */
    private static int limbBone(int bone, Point p) {
        int upper = bone & ~1;
        float cut = bone < 6 ? 1.125f : 0.375f;
        if (Math.abs(p.y - cut) < 1.0e-5f) {
            boolean outer = bone < 6 ? p.z < 0f : p.z > 0f;
            return outer ? (bone < 6 ? 11 + (upper - 2) / 2 : 13 + (upper - 6) / 2) : upper;
        }
        return p.y > cut ? upper : upper + 1;
    }

    /**
     * Paired with CHEST_WEIGHTS as ascending breakpoints for the Chest share of a torso point;
     * they fall on the torso band edges.
     */
    private static final float[] CHEST_HEIGHTS = {
            0.75f, 0.875f, 1.0f, 1.125f, 1.25f, 1.375f, 1.5f
    };
    private static final float[] CHEST_WEIGHTS = {
            0.0f, 0.254f, 0.254f, 0.498f, 0.744f, 0.767f, 1.0f
    };

    /**
     * Interpolates linearly between breakpoints: y = 1.0625 lies halfway through the 1.0 to 1.125
     * segment, giving 0.254 + 0.5 * (0.498 - 0.254) = 0.376. Heights at or below 0.75 clamp to 0,
     * and heights above 1.5 fall through to 1.
     */
    private static float chestWeight(float y) {
        float[] heights = CHEST_HEIGHTS;
        float[] weights = CHEST_WEIGHTS;
        for (int i = 1; i < heights.length; i++) {
            if (y <= heights[i]) {
                float u = Math.clamp((y - heights[i - 1]) / (heights[i] - heights[i - 1]), 0f, 1f);
                return weights[i - 1] + u * (weights[i] - weights[i - 1]);
            }
        }
        return 1f;
    }

    /**
     * Writes the posed point into out and returns it; scratch is overwritten. A torso point is
     * transformed by Torso (0) and Chest (10) and mixed by chestWeight, so a point at 0.75 follows
     * Torso alone and one at 1.5 follows Chest alone.
     */
    public static Vector3f position(Point p, int bone, Matrix4f[] posed, Vector3f out, Vector3f scratch) {
        if (bone == 0) {
            posed[0].transformPosition(out.set(p.x, p.y, p.z));
            posed[10].transformPosition(scratch.set(p.x, p.y, p.z));
            return out.lerp(scratch, chestWeight(p.y));
        }
        if (bone == 1) { // head is rigid
            return posed[bone].transformPosition(out.set(p.x, p.y, p.z));
        }
        return posed[limbBone(bone, p)].transformPosition(out.set(p.x, p.y, p.z));
    }

    /**
     * Emits one vertex with position as in position() and the normal taken through the same bone
     * choice (mixed for the torso, limbBone for limbs). The normal is renormalized because
     * blending and scaled matrices change its length; light is full-bright and there is no
     * overlay.
     */
    private static void vertex(Point p, int bone, Matrix4f[] posed, Matrix3f[] normals, VertexConsumer consumer,
                               int color, Vector3f position, Vector3f normal, Vector3f scratch) {
        position(p, bone, posed, position, scratch);
        int upper = bone < 2 ? bone : (bone & ~1);
        normals[upper].transform(normal.set(p.nx, p.ny, p.nz));
        if (bone == 0) {
            normals[10].transform(scratch.set(p.nx, p.ny, p.nz));
            normal.lerp(scratch, chestWeight(p.y));
        }
        if (bone >= 2) {
            normals[limbBone(bone, p)].transform(normal.set(p.nx, p.ny, p.nz));
        }
        normal.normalize();
        consumer.addVertex(position.x, position.y, position.z).setColor(color).setUv(p.u, p.v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * Per-draw buffers that let render run without allocating. The arrays must hold exactly as
     * many bones as the frame, and render overwrites every field, so draws running at the same
     * time need separate instances.
     */
    public static final class RenderScratch {
        private final Matrix4f[] posed;
        private final Matrix3f[] normals;
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();
        private final Vector3f scratch = new Vector3f();

        public RenderScratch(int bones) {
            posed = new Matrix4f[bones];
            normals = new Matrix3f[bones];
            for (int i = 0; i < bones; i++) {
                posed[i] = new Matrix4f();
                normals[i] = new Matrix3f();
            }
        }
    }

    /**
     * Allocates a fresh RenderScratch on every call; the overload that takes one lets callers
     * reuse it.
     */
    public void render(Matrix4f world, PhantomScytheMotion.Frame frame, VertexConsumer consumer, int color) {
        render(world, frame, consumer, color, new RenderScratch(frame.bones().length));
    }

    public void render(Matrix4f world, PhantomScytheMotion.Frame frame, VertexConsumer consumer, int color,
                       RenderScratch work) {
        Matrix4f[] posed = work.posed;
        Matrix3f[] normals = work.normals;
        if (posed.length != frame.bones().length) {
            throw new IllegalArgumentException("虚影骨骼数量不匹配");
        }
        for (int i = 0; i < posed.length; i++) {
            // Each posed matrix is world times the frame's skinning matrix, and its normal matrix
            // is derived from it for lighting.
            posed[i].set(world).mul(frame.bones()[i]);
            posed[i].normal(normals[i]);
        }
        Vector3f position = work.position;
        Vector3f normal = work.normal;
        Vector3f scratch = work.scratch;
        for (Triangle t : triangles) {
            vertex(t.a, t.bone, posed, normals, consumer, color, position, normal, scratch);
            vertex(t.b, t.bone, posed, normals, consumer, color, position, normal, scratch);
            vertex(t.c, t.bone, posed, normals, consumer, color, position, normal, scratch);
            // Each triangle is sent as four vertices with the last corner repeated, so a consumer
            // that builds quads draws it as a triangle.
            vertex(t.c, t.bone, posed, normals, consumer, color, position, normal, scratch);
        }
    }
}
