/*
 * Holds the crosshair's fixed geometry and animation curves as static helpers over a 15x15 pixel
 * canvas whose central 3x3 hole spans pixels 6 to 9.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 准星素材与动效参数。 */
public final class TargetCrosshairStyle {
    private TargetCrosshairStyle() {
    }

    public static final int SIZE = 15;
    public static final int TEXTURE_SIZE = 15;
    public static final String TEXTURE =
            "textures/gui/hud/target_crosshair.png";
    public static final int ARM = 3;
    public static final int THICKNESS = 1;
    public static final int OPEN_INSET = 3;
    public static final float RESPONSE_TICKS = 3.2F;
    public static final String BASE_SPRITE = "hud/crosshair";
    public static final int BASE_HOLE_SIZE = 3;
    public static final int BASE_HOLE_START = (SIZE - BASE_HOLE_SIZE) / 2;
    public static final int BASE_HOLE_END = BASE_HOLE_START + BASE_HOLE_SIZE;
    public static final int MELEE_COLOR = 0xFFFF5050;
    public static final float MELEE_RESPONSE_TICKS = 2.0F;

    // 返回各角在 15x15 画布中的左上坐标。
    public static int[] bracketRegion(int corner) {
        // Corners are indexed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; far is 12,
        // so each ARM-wide corner ends flush with the canvas edge.
        int far = SIZE - ARM;
        return switch (corner) {
            case 0 -> new int[] {0, 0};
            case 1 -> new int[] {far, 0};
            case 2 -> new int[] {0, far};
            case 3 -> new int[] {far, far};
            default -> throw new IllegalArgumentException("准星角下标越界：" + corner);
        };
    }

    public static float clampOpen(float open) {
        return Math.max(0.0F, Math.min(1.0F, open));
    }

    // 原版准星绕开中心空洞拆成四块：上、下、左、右。
    public static int baseX(int piece) {
        // Only piece 3 (right) starts at column 9; the other pieces start at column 0.
        return piece == 3 ? BASE_HOLE_END : 0;
    }

    public static int baseY(int piece) {
        // Piece 0 starts at row 0, piece 1 at row 9, and pieces 2 and 3 at row 6.
        return piece == 0 ? 0 : piece == 1 ? BASE_HOLE_END : BASE_HOLE_START;
    }

    public static int baseWidth(int piece) {
        // The top and bottom pieces are full-width strips of height 6; the side pieces are 6 wide
        // and 3 high.
        return piece < 2 ? SIZE : BASE_HOLE_START;
    }

    public static int baseHeight(int piece) {
        return piece < 2 ? BASE_HOLE_START : BASE_HOLE_SIZE;
    }

    public static float bracketOpacity(float open) {
        // 四角在展开进度的前 45% 内以平滑曲线淡入。
        float t = clampOpen(open / 0.45F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static float[] cornerShift(int corner, float open) {
        // Closed corners are pulled OPEN_INSET pixels toward the centre: at open 0, corner 0
        // shifts (+3,+3) and corner 3 shifts (-3,-3); at open 1 there is no shift.
        float shift = OPEN_INSET * (1.0F - clampOpen(open));
        float x = corner == 1 || corner == 3 ? -shift : shift;
        float y = corner >= 2 ? -shift : shift;
        return new float[] {x, y};
    }
}
