package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 沿 Y 轴寻找离起始高度最近且被接受的落点。 */
public final class PhasingClearance {
    private static final double EPSILON = 1.0e-5;

    private PhasingClearance() {}

    /** 把身体包围盒竖直扩展到覆盖准星上下各一个身高。 */
    public static AABB searchBox(AABB bodyAtPoint, Vec3 aim) {
        // With a body 1.8 tall and an aim height of 64, the box spans at least 62.2 to 65.8.
        return bodyAtPoint.setMinY(Math.min(bodyAtPoint.minY, aim.y - bodyAtPoint.getYsize()))
                .setMaxY(Math.max(bodyAtPoint.maxY, aim.y + bodyAtPoint.getYsize()));
    }

    /** collisions 为搜索范围内的碰撞箱；候选高度只沿 Y 轴尝试。 */
    public static Vec3 fit(Vec3 start, Vec3 aim, AABB bodyAtPoint, List<AABB> collisions,
                           Predicate<Vec3> accepts) {
        // Candidate feet heights lie strictly between aim.y − height and aim.y, so the body always
        // spans the aim height. With height 1.8 and aim 64, the range runs from about 62.2 to 64.
        double height = bodyAtPoint.getYsize();
        double minimum = aim.y - height + EPSILON;
        double maximum = aim.y - EPSILON;
        List<Double> heights = new ArrayList<>();
        // 只考虑与身体水平范围重叠的碰撞箱；候选高度贴合其顶面或让头顶贴合其底面。
        for (AABB shape : collisions) {
            if (shape.maxX <= bodyAtPoint.minX || shape.minX >= bodyAtPoint.maxX
                    || shape.maxZ <= bodyAtPoint.minZ || shape.minZ >= bodyAtPoint.maxZ)
                continue;
            addHeight(heights, shape.maxY + EPSILON, minimum, maximum);
            // The offset is the body top's height above start.y, so this candidate puts the head
            // just under the collision box's bottom.
            addHeight(heights, shape.minY - (bodyAtPoint.maxY - start.y) - EPSILON, minimum, maximum);
        }
        // 离起始高度近者优先。
        heights.sort(Comparator.comparingDouble(y -> Math.abs(y - start.y)));
        for (double y : heights) {
            Vec3 candidate = new Vec3(start.x, y, start.z);
            if (accepts.test(candidate)) return candidate;
        }
        return null;
    }

    private static void addHeight(List<Double> heights, double y, double minimum, double maximum) {
        // Skips non-finite heights, heights outside the range, and exact duplicates.
        if (Double.isFinite(y) && y >= minimum && y <= maximum && !heights.contains(y))
            heights.add(y);
    }
}
