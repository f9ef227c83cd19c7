/*
 * A fireball flame particle built with the meteor strike's size ratio, so its trail flames are
 * scaled to the meteor.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.MeteorStrikeHalo;

import net.minecraft.client.multiplayer.ClientLevel;

/** 陨星尾焰粒子：火球尾焰按流星与火球的尺寸比放大。 */
public final class MeteorStrikeFlameParticle extends FireballFlameParticle {

    public MeteorStrikeFlameParticle(ClientLevel level, double x, double y, double z,
                                     double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, MeteorStrikeHalo.SIZE_RATIO);
    }
}
