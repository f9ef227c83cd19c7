/*
 * Tracks reversible changes made while one player is drawn in first person, and undoes them on
 * close, latest first. owns stops matching once the pass is closed. restoreAfterwards rejects new
 * entries after close. prepared is a flag that callers set through markPrepared.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** 一次第一人称绘制期间的可逆状态修改。 */
public final class FirstPersonSpellPass implements AutoCloseable {
    private final Object player;
    private final List<Runnable> restorations = new ArrayList<>();
    private boolean prepared;
    private boolean closed;

    public FirstPersonSpellPass(Object player) {
        this.player = player;
    }

    public boolean owns(Object entity) {
        return !closed && entity != null && entity == player;
    }

    public boolean prepared() {
        return prepared;
    }

    public void markPrepared() {
        prepared = true;
    }

    /** 登记恢复操作；关闭时按登记的相反顺序执行。 */
    public void restoreAfterwards(Runnable restoration) {
        if (closed) {
            throw new IllegalStateException("绘制已经结束");
        }
        restorations.add(restoration);
    }

    public void hide(ModelPart part) {
        // Both flags are captured before they change, so close restores the exact prior values.
        boolean visible = part.visible;
        boolean skipDraw = part.skipDraw;
        restoreAfterwards(() -> {
            part.visible = visible;
            part.skipDraw = skipDraw;
        });
        part.visible = false;
        part.skipDraw = true;
    }

    /**
     * Hides head, body, legs and their overlay parts, leaving both arms and sleeves visible.
     */
    public void hideExceptArms(PlayerModel<?> model) {
        hide(model.head);
        hide(model.hat);
        hide(model.body);
        hide(model.jacket);
        hide(model.leftLeg);
        hide(model.rightLeg);
        hide(model.leftPants);
        hide(model.rightPants);
    }

    /** 手持物品层视为双臂所属的渲染层。 */
    public static boolean isArmLayer(RenderLayer<?, ?> layer) {
        return layer instanceof ItemInHandLayer;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Marked closed first, so a repeated close does nothing.
        closed = true;
        try {
            restore(restorations.size() - 1);
        } finally {
            // The list is emptied even if a restoration throws.
            restorations.clear();
        }
    }

    private void restore(int index) {
        if (index < 0) {
            return;
        }
        // Every earlier restoration still runs even if this one throws. When several throw, the
        // one thrown by the earliest-registered restoration propagates.
        try {
            restorations.get(index).run();
        } finally {
            restore(index - 1);
        }
    }
}
