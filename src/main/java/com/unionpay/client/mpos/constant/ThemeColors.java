/*
 * Defines the app's colors as packed ARGB ints built with Color.argb and fixed once the class
 * loads, plus two factories that combine some of these colors with Dimens fields into
 * GradientDrawable backgrounds. The factories read Dimens on each call, so their corner radius,
 * stroke and size depend on whether Dimens.initDimens has already run. Several constants share one
 * value under different names: blue matches BLUE_BRIGHT; blueTitleBackground and TITLE_LINE match
 * BLUE_PRIMARY; ORANGE matches MENU_BACK; ORANGE_RED matches MIDDLEBAR_FAILED; and TITLE_TEXT
 * matches BLACK_TEXT.
 */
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

    // ==================== 灰色系 ====================

    /** 浅灰色页面背景 */
    public static final int GRAY_LIGHT = Color.argb(0XFF, 0XF2, 0XF2, 0XF2);

    /** 浅灰色分割线 */
    public static final int GRAY_LIGHTER = Color.argb(0XFF, 0XDD, 0XDD, 0XDD);

    /** 淡灰色背景 */
    public static final int GRAY_PALE = Color.argb(0XFF, 0XF5, 0XF5, 0XF5);

    /** 柔和灰色背景 */
    public static final int GRAY_SOFT = Color.argb(0XFF, 0XE8, 0XE8, 0XE8);

    /** 提示文字灰色 */
    public static final int GRAY_MID = Color.argb(0XFF, 0XAA, 0XAA, 0XAA);

    /** 对话框正文灰色 */
    public static final int GRAY_STROKE = Color.argb(0XFF, 0X77, 0X77, 0X77);

    /** 深灰色文字 */
    public static final int GRAY_DARK = Color.argb(0XFF, 0X66, 0X66, 0X66);

    /** 黑色文字 */
    public static final int BLACK_TEXT = Color.argb(0XFF, 0X33, 0X33, 0X33);

    /** 较深文字 */
    public static final int DarkerTextColor = Color.argb(0XFF, 0X44, 0X44, 0X44);

    /** 纯黑文字 */
    public static final int black = Color.argb(0XFF, 0X00, 0X00, 0X00);

    /** 分组标题背景(半透明黑) */
    public static final int black9 = Color.argb(0X17, 0X00, 0X00, 0X00);

    /** 对话框标题文字 */
    public static final int TITLE_TEXT = Color.argb(0XFF, 0X33, 0X33, 0X33);

    // ==================== 蓝色系(补充) ====================

    /** 链接蓝色文字 */
    public static final int blue = Color.argb(0XFF, 0X19, 0XA7, 0XFC);

    /** 标题蓝色 */
    public static final int blueTitleBackground = Color.argb(0XFF, 0X47, 0XAE, 0XEB);

    /** 天蓝色文字 */
    public static final int BLUE_SKY = Color.argb(0XFF, 0X3D, 0XB4, 0XF2);

    /** 暗蓝色文字 */
    public static final int BLUE_MUTED = Color.argb(0XFF, 0X5B, 0X8D, 0XB8);

    /** 钢蓝色标题栏 */
    public static final int BLUE_STEEL = Color.argb(0XFF, 0X46, 0X82, 0XB4);

    /** 选中行浅蓝背景 */
    public static final int BLUE_TINT = Color.argb(0XFF, 0XDC, 0XEE, 0XFB);

    /** 对话框标题分割线 */
    public static final int TITLE_LINE = Color.argb(0XFF, 0X47, 0XAE, 0XEB);

    // ==================== 其他颜色(补充) ====================

    /** 纯白背景 */
    public static final int PLAIN_WHITE = Color.argb(0XFF, 0XFF, 0XFF, 0XFF);

    /** 对话框按钮背景，与卡片背景同色 */
    public static final int BUTTON_BACKGROUND = BG_WHITE;

    /** 深色半透明浮层 */
    public static final int DARK_OVERLAY = Color.argb(0XCC, 0X1E, 0X1E, 0X1E);

    /** 绿色文字 */
    public static final int GREEN = Color.argb(0XFF, 0X2E, 0XB8, 0X5C);

    /** 橙色线条 */
    public static final int ORANGE = Color.argb(0XFF, 0XEC, 0X70, 0X03);

    /** 橙红色金额 */
    public static final int ORANGE_RED = Color.argb(0XFF, 0XFF, 0X60, 0X00);

    /** 解绑文字 */
    public static final int unbindTextColor = Color.argb(0XFF, 0XF5, 0X5B, 0X4B);

    // ==================== 背景样式工厂方法 ====================

    /**
     * 创建卡片背景样式（白色填充 + 圆角 + 边框）
     * 
     * @return 卡片背景 GradientDrawable
     */
    public static GradientDrawable createCardBackground() {
        // Each call builds a new drawable, so a caller can change its bounds, color or state
        // without affecting drawables returned by other calls.
        GradientDrawable bg = new GradientDrawable();
        // GradientDrawable applies a corner radius only to the rectangle shape, which is why the
        // shape is set before the radius takes effect.
        bg.setShape(GradientDrawable.RECTANGLE);
        // BG_WHITE is the near-white 0xFFFDFDFD, not the pure white kept in PLAIN_WHITE.
        bg.setColor(ThemeColors.BG_WHITE);
        bg.setCornerRadius(Dimens.CORNER_RADIUS);
        bg.setStroke(Dimens.STROKE_WIDTH, ThemeColors.TEXT_GRAY);
        // Sets the intrinsic size that wrap_content views use: IMAGE_WIDTH by ICON_SIZE, which is
        // 120 by 32 pixels if initDimens has not yet run.
        bg.setSize(Dimens.IMAGE_WIDTH, Dimens.ICON_SIZE);
        return bg;
    }

    /**
     * 创建半透明遮罩背景
     * 
     * @return 半透明背景 GradientDrawable
     */
    public static GradientDrawable createTranslucentBackground() {
        // A new drawable on every call. No shape is set, so it keeps GradientDrawable's default
        // rectangle, and the corner radius below applies.
        GradientDrawable bg = new GradientDrawable();
        // BG_PITCH has alpha 0x77, which is 119 of 255, so the fill is about 47 percent opaque
        // over whatever lies behind it.
        bg.setColor(ThemeColors.BG_PITCH);
        bg.setCornerRadius(Dimens.CORNER_RADIUS_SMALL);
        // The stroke uses the same translucent color as the fill, so the border shows no separate
        // tint.
        bg.setStroke(Dimens.STROKE_WIDTH, ThemeColors.BG_PITCH);
        // No setSize call is made, so the drawable reports no intrinsic size and takes whatever
        // bounds the view gives it.
        return bg;
    }
}
