package com.unionpay.client.mpos.constant;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * UI 颜色统一管理类
 * 
 * 使用方式: ThemeColors.BLUE_PRIMARY
 */
public final class ThemeColors {

    // ==================== 蓝色系 ====================

    /** 品牌主蓝色 */
    public static final int BLUE_PRIMARY = Color.argb(0XFF, 0X47, 0XAE, 0XEB);

    /** 品牌蓝色(变体) */
    public static final int BLUE_MAIN = Color.argb(0XFF, 0X3A, 0X89, 0XC4);

    /** 亮蓝色 */
    public static final int BLUE_BRIGHT = Color.argb(0XFF, 0X19, 0XA7, 0XFC);

    /** 强调蓝色 */
    public static final int BLUE_ACCENT = Color.argb(0XFF, 0X23, 0X9F, 0XE9);

    /** 深蓝色 */
    public static final int MENU_QUITQUERY = Color.argb(0XFF, 0X15, 0X7F, 0XF6);

    /** 灰蓝色 */
    public static final int SWITCH_BLUE = Color.argb(0XFF, 0X47, 0X9C, 0XCF);

    // ==================== 文字颜色 ====================

    /** 深色文字 */
    public static final int TEXT_DARK = Color.argb(0XFF, 0X4D, 0X4D, 0X4D);

    /** 深灰色文字 */
    public static final int TEXT_GRAY_DARK = Color.argb(0XFF, 0X5C, 0X5C, 0X5C);

    /** 灰色 */
    public static final int TEXT_GRAY = Color.argb(0XFF, 0X95, 0X95, 0X95);

    /** 次级灰色文字 */
    public static final int TEXT_GRAY_LIGHT = Color.argb(0XFF, 0XBF, 0XBF, 0XBF);

    /** 中灰色 */
    public static final int GRAY_MEDIUM = Color.argb(0XFF, 0X88, 0X88, 0X88);

    /** 黑色 */
    public static final int BLACK = Color.argb(0XFF, 0X1B, 0X1B, 0X1B);

    // ==================== 背景颜色 ====================

    /** 白色背景 */
    public static final int BG_WHITE = Color.argb(0XFF, 0XFD, 0XFD, 0XFD);

    /** 灰色背景 */
    public static final int BG_GRAY = Color.argb(0XFF, 0XF0, 0XF0, 0XF0);

    /** 浅灰色背景 */
    public static final int BG_LIGHT = Color.argb(0XFF, 0XEC, 0XEC, 0XEC);

    /** 浅蓝色背景 */
    public static final int BG_LIGHT_BLUE = Color.argb(0XFF, 0XEC, 0XF7, 0XFD);

    /** 半透明遮罩色 */
    public static final int BG_PITCH = Color.argb(0X77, 0X1E, 0X1E, 0X1E);

    /** 半透明阴影色 */
    public static final int IMG_SHADOW = Color.argb(0X7F, 0X04, 0X00, 0X08);

    /** 透明色 */
    public static final int TRANSPARENT = Color.argb(0X00, 0X00, 0X00, 0X00);

    // ==================== 其他颜色 ====================

    /** 橙色 */
    public static final int MENU_BACK = Color.argb(0XFF, 0XEC, 0X70, 0X03);

    /** 绿色 */
    public static final int MIDDLEBAR_SUCCEED = Color.argb(0XFF, 0X66, 0XFF, 0X00);

    /** 橙红色 */
    public static final int MIDDLEBAR_FAILED = Color.argb(0XFF, 0XFF, 0X60, 0X00);

    /** 浅灰色 */
    public static final int SIGN_QUALITY_NONE = Color.argb(0XFF, 0X9D, 0X9D, 0X9D);

    // ==================== 分割线 ====================

    /** 深色分割线 */
    public static final int DIVIDING_DARK = Color.argb(0XFF, 0XEA, 0XEA, 0XEA);

    /** 列表头部 */
    public static final int LIST_HEAD = Color.argb(0X0F, 0X4D, 0X4D, 0X4D);

    // ==================== 背景样式工厂方法 ====================

    /**
     * 创建卡片背景样式（白色填充 + 圆角 + 边框）
     * 
     * @return 卡片背景 GradientDrawable
     */
    public static GradientDrawable createCardBackground() {
        // Builds a new drawable on every call, so a caller can change its bounds or colors without
        // affecting other views. Corner radius, stroke width and size are read from Dimens at call
        // time. Before Dimens.initDimens runs, they are the raw defaults (5, 1, 120 by 32), not
        // converted values.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(ThemeColors.BG_WHITE);
        bg.setCornerRadius(Dimens.CORNER_RADIUS);
        bg.setStroke(Dimens.STROKE_WIDTH, ThemeColors.TEXT_GRAY);
        // Sets the intrinsic size, which is used when no bounds are imposed, to IMAGE_WIDTH by
        // ICON_SIZE.
        bg.setSize(Dimens.IMAGE_WIDTH, Dimens.ICON_SIZE);
        return bg;
    }

    /**
     * 创建半透明遮罩背景
     * 
     * @return 半透明背景 GradientDrawable
     */
    public static GradientDrawable createTranslucentBackground() {
        GradientDrawable bg = new GradientDrawable();
        // The fill alpha is 0x77, which is 119 of 255, or about 47 percent opaque.
        bg.setColor(ThemeColors.BG_PITCH);
        // Uses CORNER_RADIUS_SMALL, whose default of 15 is larger than CORNER_RADIUS.
        bg.setCornerRadius(Dimens.CORNER_RADIUS_SMALL);
        // The stroke reuses the fill color rather than a contrasting border color.
        bg.setStroke(Dimens.STROKE_WIDTH, ThemeColors.BG_PITCH);
        return bg;
    }
}
