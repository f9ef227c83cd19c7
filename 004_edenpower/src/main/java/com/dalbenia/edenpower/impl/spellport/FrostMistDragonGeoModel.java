/*
 * Poses the dragon's spine bones each frame so the body follows the entity's recorded head trail,
 * and gives GeckoLib the model, texture and animation resources. setCustomAnimations interpolates
 * the entity's position and rotation for the partial tick, builds the cached bone and joint arrays
 * when needed, asks FrostMistDragonPose.solve for a pose per spine bone and writes it onto those
 * bones. The solved pose is kept in currentPose, which meshFrames and trailLag read later, so both
 * reflect only the latest frame. meshFrames needs spineJoints, which exist only after
 * setCustomAnimations has run at least once.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib bindings for the Frost Mist Dragon.
 *
 * <p>Each frame the named spine bones are posed along the entity's head trail by
 * {@link FrostMistDragonPose#solve}; the resulting pose also drives the mesh frames.</p>
 */
public class FrostMistDragonGeoModel extends GeoModel<FrostMistDragonEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("eden_power", "geo/spellport/frost_dragon.geo.json");
    /**
     * Only the first entry of the shared texture list is reported to GeckoLib; the renderer picks
     * each face's texture from the same list itself.
     */
    private static final ResourceLocation TEXTURE = FrostDragonModelResources.TEXTURES.getFirst();
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("eden_power", "animations/spellport/frost_dragon.animation.json");
    /**
     * Applied through withScale in FrostMistDragonRenderer's constructor.
     */
    public static final float SCALE = 0.7F;
    /** Head anchor in entity-local pixels. */
    public static final float HEAD_X = 0.0F;
    public static final float HEAD_Y = 27.1F;
    public static final float HEAD_Z = -73.4F;

    /**
     * Empty until the first setCustomAnimations call, so trailLag returns 0 for every bone before
     * then.
     */
    private Map<String, FrostMistDragonPose.Pose> currentPose = Map.of();
    private GeoBone[] spineBones;
    private FrostMistDragonPose.Joint[] spineJoints;

    /**
     * Rebuilds the bone and joint arrays only when they are absent or when getBone now returns a
     * different root object from the cached one, so the arrays stay tied to the bones the model
     * currently holds. A spine name missing from the model throws from orElseThrow.
     */
    private void prepareSpine() {
        GeoBone root = getBone(FrostMistDragonPose.SPINE[0]).orElseThrow();
        if (spineBones != null && spineBones[0] == root) {
            return;
        }
        spineBones = new GeoBone[FrostMistDragonPose.SPINE.length];
        spineJoints = new FrostMistDragonPose.Joint[spineBones.length];
        for (int i = 0; i < spineBones.length; i++) {
            GeoBone bone = getBone(FrostMistDragonPose.SPINE[i]).orElseThrow();
            spineBones[i] = bone;
            // A parentless bone records an empty parent name.
            spineJoints[i] = new FrostMistDragonPose.Joint(
                bone.getName(),
                bone.getParent() == null ? "" : bone.getParent().getName(),
                new FrostMistDragonTrail.Point(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
        }
    }

    /**
     * Collects each spine joint's rest pivot by name and lets FrostDragonMesh turn the last solved
     * pose into mesh frames.
     */
    public FrostDragonMesh.Frame[] meshFrames() {
        Map<String, FrostMistDragonTrail.Point> pivots = new HashMap<>();
        for (FrostMistDragonPose.Joint joint : spineJoints) {
            pivots.put(joint.name(), joint.pivot());
        }
        return FrostDragonMesh.frames(currentPose, pivots);
    }

    /**
     * Walks from the bone up through its parents and returns the trail lag of the nearest one that
     * has a solved pose. A bone with no posed ancestor gets 0.
     */
    public double trailLag(GeoBone bone) {
        for (GeoBone current = bone; current != null; current = current.getParent()) {
            FrostMistDragonPose.Pose pose = currentPose.get(current.getName());
            if (pose != null) {
                return pose.trailLag();
            }
        }
        return 0.0D;
    }

    @Override
    public ResourceLocation getModelResource(FrostMistDragonEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FrostMistDragonEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FrostMistDragonEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(FrostMistDragonEntity entity, long instanceId, AnimationState<FrostMistDragonEntity> state) {
        float partial = state.getPartialTick();
        FrostMistDragonTrail.Point head = new FrostMistDragonTrail.Point(
            Mth.lerp(partial, entity.xOld, entity.getX()),
            Mth.lerp(partial, entity.yOld, entity.getY()),
            Mth.lerp(partial, entity.zOld, entity.getZ()));
        // Mth.rotLerp takes the short way across the yaw wraparound, while pitch uses a plain
        // lerp.
        float yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        prepareSpine();
        Map<String, FrostMistDragonPose.Pose> pose =
            FrostMistDragonPose.solve(spineJoints, entity.headTrail(), head, yaw, pitch);
        currentPose = pose;
        // solve must return a pose for every spine bone name, because each bone's entry is used
        // without a null check. Scale is forced back to 1 every frame.
        for (GeoBone b : spineBones) {
            FrostMistDragonPose.Pose p = pose.get(b.getName());
            b.updatePosition((float) -p.offset().x(), (float) p.offset().y(), (float) p.offset().z());
            b.updateRotation((float) p.angles().x(), (float) p.angles().y(), (float) p.angles().z());
            b.updateScale(1.0F, 1.0F, 1.0F);
        }
    }
}
