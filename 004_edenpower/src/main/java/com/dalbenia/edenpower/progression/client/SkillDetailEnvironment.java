/*
 * Holds the single platform Source that skill-detail screens use for key mappings, attribute
 * values and a condition-shown notification. install sets it once under the class lock. source
 * throws until then, and a second install also throws.
 */
package com.dalbenia.edenpower.progression.client;

import java.util.Objects;

import net.minecraft.client.KeyMapping;

/**
 * 技能详情的平台环境协议。
 * 界面只依赖这些语义，真实按键、属性来源和开关接入由组合引导装配，
 * 导航和内容逻辑不直接读取 NeoForge 或游戏内核。
 */
public final class SkillDetailEnvironment {
    /**
     * Volatile so that source(), which reads without the lock, sees the value written by install.
     */
    private static volatile Source source;
    
    public enum Key {
        MARK, SNEAK, BELT, CHAIN
    }
    
    public enum Attribute {
        HASTE, POWER, CAST_SPEED
    }

    public interface Source {
        KeyMapping key(Key key);
        double attribute(Attribute attribute);
        void conditionShown(String value);
    }

    private SkillDetailEnvironment() { }

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("技能详情环境已装配");
        }
        source = value;
    }

    public static Source source() {
        if (source == null) {
            throw new IllegalStateException("技能详情环境尚未装配");
        }
        return source;
    }
    
}
