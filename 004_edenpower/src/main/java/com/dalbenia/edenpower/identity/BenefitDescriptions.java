/*
 * Maps an identity name to its benefit scroll item path and a fixed Chinese description. It also
 * splits that description into tooltip lines, ending with a usage note.
 */
package com.dalbenia.edenpower.identity;

import java.util.ArrayList;
import java.util.List;

/** 身份福利卷轴的描述文案。 */
public final class BenefitDescriptions {
    /**
     * miner and tourist have their own names. Any other identity, known or not, gets "_scroll"
     * appended.
     */
    public static String scrollPath(String identity) {
        return switch (identity) {
            case "miner" -> "mantle_scroll";
            case "tourist" -> "treasure_scroll";
            default -> identity + "_scroll";
        };
    }

    /**
     * An unknown identity yields an empty string, and lines() then returns only the usage line.
     */
    public static String description(String identity) {
        return switch (identity) {
            case "warrior" -> "按住右键 1.6 秒。获得力量 II 和抗性提升 II，两种效果都持续 10 分钟。";
            case "miner" -> "按住右键 1.6 秒。以你使用卷轴的地方为中心，前后、左右、上下各 16 格内的矿石都会亮起轮廓，隔着墙也能看见，持续 5 分钟。";
            case "scholar" -> "把这张卷轴和一本附魔书放进合成栏，位置不限。取出一本一模一样的副本，原书还在，只消耗一张卷轴。";
            case "farmer" -> "对准一块耕地，按住右键 1.6 秒。这块地以后不会干，也踩不坏。沃土耕地仍能让作物长得更快。";
            case "rancher" -> "对准方块，按住右键 1.6 秒，在你指的地方随机召来一只可以繁殖的动物。种类不受当地环境限制。";
            case "fisher" -> "按住右键 1.6 秒。接下来 10 分钟，每次钓上东西都能多拿一份相同的渔获，钓鱼经验不变。";
            case "tourist" -> "按住右键 1.6 秒。以你使用卷轴的地方为中心，前后、左右、上下各 32 格内的宝箱会亮起轮廓，隔着墙也能看见，持续 5 分钟。只显示已加载区域里的宝箱。";
            case "merchant" -> "按住右键 1.6 秒。接下来 10 分钟，你在村民那里的声望提高 100 点。";
            case "chef" -> "按住右键 1.6 秒，随机得到一种大餐，一共 3 份。背包装不下的会掉在脚边。";
            case "mage" -> "按住右键 1.6 秒。你学会但还没练满的法术中，随机一个增加 50 点熟练度，最多练到满级。没有这样的法术也会用掉卷轴。";
            default -> "";
        };
    }

    /** 按中文句号分段，句内超过 24 字时在逗号处换行。 */
    public static List<String> lines(String identity) {
        ArrayList<String> lines = new ArrayList<>();
        for (String sentence : description(identity).split("(?<=。)")) {
            StringBuilder line = new StringBuilder();
            for (String clause : sentence.split("(?<=，)")) {
                if (!line.isEmpty() && line.length() + clause.length() > 24) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(clause);
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
        }
        lines.add(identity.equals("scholar") ? "谁都能用。" : "谁都能用。用一次消耗一张。");
        return List.copyOf(lines);
    }

    private BenefitDescriptions() {}
}
