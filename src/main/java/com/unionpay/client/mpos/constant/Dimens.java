/*
 * Keeps the app's layout sizes as public static ints that start as raw device-independent numbers.
 * initDimens rewrites most of them in place to pixel values through DisplayUtil.dip2px, and also
 * records the rounded display density and the screen width and height, with width never above
 * height. Code reads the fields directly, so initDimens has to run with a Context before any
 * layout or drawable reads a converted field; until then each field holds its raw number. The
 * fields are not final, so any class can overwrite one, and the value stays for the life of the
 * process. ThemeColors builds its drawables from several of these fields at the moment it is
 * called.
 */
package com.unionpay.client.mpos.constant;

import android.content.Context;
import com.unionpay.client.mpos.util.DisplayUtil;

/**
 * UI 尺寸统一管理类
 * 
 * 部分默认值在 initDimens 时通过 DisplayUtil.dip2px() 换算为当前设备像素值。
 * 
 * 使用方式: Dimens.INPUT_HEIGHT
 */
public final class Dimens {

    // ==================== 边距(Margin) ====================

    /** 超小边距 */
    public static int MARGIN_TINY = 8;

    /** 小边距 */
    public static int MARGIN_SMALL = 12;

    /** 中等边距 */
    public static int MARGIN_MEDIUM = 12;

    /** 极小边距 */
    public static int MARGIN_XXS = 4;

    /** 极小边距 */
    public static int MARGIN_XS = 8;

    // ==================== 内边距(Padding) ====================

    /** 默认内边距 */
    public static int PADDING_DEFAULT = 12;

    /** 极小内边距 */
    public static int PADDING_TINY = 8;

    /** 极小内边距 */
    public static int PADDING_XXS = 4;

    /** 小内边距 */
    public static int PADDING_XS = 8;

    /** R按钮预留内边距 */
    public static int RESERVED_R = 48;

    // ==================== 间距(Spacing) ====================

    /** 极小间距 */
    public static int SPACING_XXS = 4;

    /** 小间距 */
    public static int SPACING_XS = 8;

    /** 小间距 */
    public static int SPACING_SMALL = 12;

    /** 中等间距 */
    public static int SPACING_MEDIUM = 16;

    /** 大间距 */
    public static int SPACING_LARGE = 24;

    /** 超大间距 */
    public static int SPACING_XL = 32;

    // ==================== 内间距(Inset) ====================

    /** 小内间距 */
    public static int INSET_SMALL = 8;

    /** 小内间距 */
    public static int INSET_TINY = 2;

    /** 中等内间距 */
    public static int INSET_MEDIUM = 16;

    // ==================== 尺寸(Size) ====================

    /** 输入框高度 */
    public static int INPUT_HEIGHT = 52;

    /** 输入框高度(变体) */
    public static int FIELD_HEIGHT = 52;

    /** 按钮高度 */
    public static int BUTTON_HEIGHT = 40;

    /** 图片宽度 */
    public static int IMAGE_WIDTH = 120;

    /** 列表项高度(大) */
    public static int ITEM_HEIGHT_LARGE = 70;

    /** 列表项高度(中) */
    public static int ITEM_HEIGHT_MEDIUM = 50;

    /** 列表项高度(小) */
    public static int ITEM_HEIGHT_SMALL = 49;

    /** Tab/工具栏高度 */
    public static int TAB_HEIGHT = 44;

    /** 工具栏高度 */
    public static int TOOLBAR_HEIGHT = 35;

    /** 列表项高度(默认) */
    public static int LIST_ITEM_HEIGHT = 40;

    /** 卡片高度 */
    public static int CARD_HEIGHT = 54;

    /** 行间距 */
    public static int LINE_SPACING = 10;

    /** 标题栏高度 */
    public static int TITLE_BAR_HEIGHT = 28;

    /** 导航栏高度 */
    public static int NAV_BAR_HEIGHT = 30;

    /** 间隔高度 */
    public static int GAP_HEIGHT = 22;

    /** 输入框中等高度 */
    public static int INPUT_MEDIUM_HEIGHT = 20;

    /** 提示文字大小 */
    public static int HINT_TEXT_SIZE = 22;

    /** 底部提交按钮高度 */
    public static int SUBMIT_BUTTON_HEIGHT = 46;

    /** 底部栏高度 */
    public static int BOTTOM_BAR_HEIGHT = 40;

    /** 标签宽度 */
    public static int LABEL_WIDTH = 45;

    /** 分割线高度 */
    public static int DIVIDER_HEIGHT = 6;

    /** 分割线宽度 */
    public static int DIVIDER_WIDTH = 1;

    /** 小头像 */
    public static int AVATAR_SMALL = 32;

    /** 指示点大小 */
    public static int DOT_SIZE = 25;

    /** 缩略图大小 */
    public static int THUMBNAIL_SIZE = 95;

    /** CheckBox/RadioButton 尺寸 */
    public static int CHECKBOX_SIZE = 5;

    /** 大按钮宽度 */
    public static int BUTTON_WIDTH_LARGE = 60;

    // ==================== 圆角(Radius) ====================

    /** 标准圆角 */
    public static int CORNER_RADIUS = 5;

    /** 最小圆角 */
    public static int RADIUS_MINIMAL = 3;

    /** 细圆角 */
    public static int CORNER_RADIUS_THIN = 4;

    /** 小圆角 */
    public static int CORNER_RADIUS_SMALL = 15;

    /** 中等圆角 */
    public static int CORNER_RADIUS_MEDIUM = 12;

    /** 超小圆角 */
    public static int CORNER_RADIUS_XS = 10;

    // ==================== 描边宽度(Stroke) ====================

    /** 标准描边 */
    public static int STROKE_WIDTH = 1;

    /** 轻描边 */
    public static int STROKE_WIDTH_HAIR = 2;

    /** 精细描边 */
    public static int STROKE_WIDTH_THIN = 2;

    // ==================== 对话框(Dialog) ====================

    /** 对话框宽度 */
    public static int DIALOG_WIDTH = 320;

    /** 对话框内边距 */
    public static int DIALOG_PADDING = 32;

    // ==================== 数字键盘(Keypad) ====================

    /** 键盘按键高度 */
    public static int KEYPAD_KEY_HEIGHT = 54;

    /** 键盘行高度 */
    public static int KEYPAD_ROW_HEIGHT = 45;

    /** 签名板高度 */
    public static int SIGN_PAD_HEIGHT = KEYPAD_KEY_HEIGHT;

    // ==================== 字体大小(TextSize) ====================

    /** 超小字号 */
    public static int TEXT_SIZE_XS = 10;

    /** 小字号 */
    public static int TEXT_SIZE_SMALL = 11;

    /** 正文字号 */
    public static int TEXT_SIZE_BODY = 13;

    /** 副标题字号 */
    public static int TEXT_SIZE_SUBTITLE = 18;

    /** 常规字号 */
    public static int TEXT_SIZE_REGULAR = 16;

    /** 标签字号 */
    public static int TEXT_SIZE_CAPTION = 14;

    /** 标准字号 */
    public static int TEXT_SIZE_MEDIUM = 17;

    /** 大字号 */
    public static int TEXT_SIZE_LARGE = 20;

    /** 超小字号 */
    public static int TEXT_SIZE_TINY = 9;

    /** 标题字号 */
    public static int TEXT_SIZE_TITLE = 22;

    // ==================== 状态指示器 ====================

    /** 指示器大小 */
    public static int INDICATOR_SIZE = 25;

    /** 角标大小 */
    public static int BADGE_SIZE = 25;

    // ==================== 图标尺寸(Icon) ====================

    /** 标准图标尺寸 */
    public static int ICON_SIZE = 32;
    /**
     * Large icon size, 36 against ICON_SIZE's 32 in raw units.
     */
    public static int ICON_SIZE_LARGE = 36;

    /** 小图标尺寸 */
    public static int ICON_SIZE_SMALL = 24;

    /** 超小图标尺寸 */
    public static int ICON_SIZE_TINY = 20;

    /** 中等图标尺寸 */
    public static int ICON_SIZE_MEDIUM = 24;
    
    // ==================== 补充尺寸 ====================

    /** 小号文字(用作字号) */
    public static int GAP_SMALL = 16;

    /** 中号文字(用作字号) */
    public static int GAP_MEDIUM = 18;

    /** 大号金额文字(用作字号) */
    public static int ROW_HEIGHT = 30;

    /** 最小字号 */
    public static int TEXT_SIZE_MIN = 12;

    /** 列表内边距(中) */
    public static int DEEPING_MEDIUM = 16;

    /** 列表内边距(大) */
    public static int DEEPING_LARGE = 24;

    /** 分割线粗细 */
    public static int DIVIDER_THICKNESS = 1;

    /** 按钮上下内边距 */
    public static int BUTTON_PADDING = 12;

    /** 按钮左边距 */
    public static int BUTTON_PADDING_LEFT = 8;

    /** 小圆角(标题栏左右边距) */
    public static int RADIUS_SMALL = 4;

    /** 签名页预留高度 */
    public static int SIGN_RESERVED_HEIGHT = 120;

    /** 签名区外边距 */
    public static int SPACING_XS_S = 6;

    /** 标题栏高度 */
    public static int TITLE_HEIGHT = 44;

    /** 标题分割线高度 */
    public static int TITLE_LINE_HEIGHT = 2;

    /** 标题上内边距 */
    public static int TITLE_PADDING_TOP = 20;

    // ==================== 初始化 ====================

    private static boolean initialized = false;

    /** 显示密度 */
    public static int DISPLAY_DENSITY = 1;

    /** 屏幕宽度（像素）*/
    public static int SCREEN_WIDTH = 0;

    /** 屏幕高度（像素）*/
    public static int SCREEN_HEIGHT = 0;

    /**
     * Starts at 0, and no statement in this class assigns it, so it reads 0 unless some other
     * class writes to it.
     */
    public static int RESERVED_A = 0;

    /**
     * Like RESERVED_A, it holds 0 from class load, and initDimens leaves it alone.
     */
    public static int RESERVED_B = 0;

    /**
     * 将可换算的尺寸值换算为当前设备像素，并缓存显示密度和屏幕尺寸；只执行一次
     * 
     * @param context 上下文
     */
    public static final void initDimens(Context context) {
        // The flag is needed because each line converts the field's current value, so a second
        // pass would convert values that are already converted. Only the first call has any
        // effect, and the density and screen size reflect the context and orientation of that
        // call. Density is rounded by adding 0.5 before truncating, so 1.5 gives 2, 2.625 gives 3
        // and 0.75 gives 1. MARGIN_TINY, MARGIN_MEDIUM, GAP_HEIGHT, INPUT_MEDIUM_HEIGHT,
        // BUTTON_WIDTH_LARGE, STROKE_WIDTH_THIN, DIALOG_WIDTH, ICON_SIZE_LARGE, ICON_SIZE_MEDIUM
        // and TEXT_SIZE_SUBTITLE, REGULAR, CAPTION, TITLE and MIN, and GAP_SMALL, GAP_MEDIUM and
        // ROW_HEIGHT (used as text sizes) are not in the list and keep their raw numbers. Any
        // reader that runs before this call sees raw numbers for every field.
        if (!initialized) {
            // Each line reads the field's current value and writes the converted value back into
            // the same field, so a field means raw units before this block and pixels after it,
            // and nothing in the value itself records which. The order of these lines does not
            // matter, since every line reads and writes only its own field.
            MARGIN_SMALL = DisplayUtil.dip2px(context, MARGIN_SMALL);
            INPUT_HEIGHT = DisplayUtil.dip2px(context, INPUT_HEIGHT);
            IMAGE_WIDTH = DisplayUtil.dip2px(context, IMAGE_WIDTH);
            ITEM_HEIGHT_LARGE = DisplayUtil.dip2px(context, ITEM_HEIGHT_LARGE);
            ITEM_HEIGHT_MEDIUM = DisplayUtil.dip2px(context, ITEM_HEIGHT_MEDIUM);
            ITEM_HEIGHT_SMALL = DisplayUtil.dip2px(context, ITEM_HEIGHT_SMALL);
            TAB_HEIGHT = DisplayUtil.dip2px(context, TAB_HEIGHT);
            // ICON_SIZE is also the height createCardBackground gives its drawable, so that card's
            // intrinsic height is in pixels only once this line has run.
            ICON_SIZE = DisplayUtil.dip2px(context, ICON_SIZE);
            ICON_SIZE_SMALL = DisplayUtil.dip2px(context, ICON_SIZE_SMALL);
            ICON_SIZE_TINY = DisplayUtil.dip2px(context, ICON_SIZE_TINY);
            // CORNER_RADIUS_SMALL is the radius createTranslucentBackground uses; before this line
            // it is the raw 15 and is applied as 15 pixels.
            CORNER_RADIUS_SMALL = DisplayUtil.dip2px(context, CORNER_RADIUS_SMALL);
            CORNER_RADIUS_MEDIUM = DisplayUtil.dip2px(context, CORNER_RADIUS_MEDIUM);
            CORNER_RADIUS_XS = DisplayUtil.dip2px(context, CORNER_RADIUS_XS);
            // CORNER_RADIUS, STROKE_WIDTH and IMAGE_WIDTH feed createCardBackground, which reads
            // them on every call. A card made before initDimens keeps the raw 5, 1 and 120 as
            // pixels even after this block runs, while cards made later get the converted values.
            CORNER_RADIUS = DisplayUtil.dip2px(context, CORNER_RADIUS);
            CORNER_RADIUS_THIN = DisplayUtil.dip2px(context, CORNER_RADIUS_THIN);
            RADIUS_MINIMAL = DisplayUtil.dip2px(context, RADIUS_MINIMAL);
            // STROKE_WIDTH_HAIR and STROKE_WIDTH_THIN both start at 2, but only HAIR is converted,
            // so after this block they are equal only if dip2px returns 2 for 2.
            STROKE_WIDTH_HAIR = DisplayUtil.dip2px(context, STROKE_WIDTH_HAIR);
            STROKE_WIDTH = DisplayUtil.dip2px(context, STROKE_WIDTH);
            SPACING_XXS = DisplayUtil.dip2px(context, SPACING_XXS);
            SPACING_XS = DisplayUtil.dip2px(context, SPACING_XS);
            SPACING_SMALL = DisplayUtil.dip2px(context, SPACING_SMALL);
            SPACING_MEDIUM = DisplayUtil.dip2px(context, SPACING_MEDIUM);
            SPACING_LARGE = DisplayUtil.dip2px(context, SPACING_LARGE);
            SPACING_XL = DisplayUtil.dip2px(context, SPACING_XL);
            BUTTON_HEIGHT = DisplayUtil.dip2px(context, BUTTON_HEIGHT);
            // Text sizes converted here hold pixel counts afterwards, so a caller handing them to
            // a TextView must state a pixel unit. The single-argument setTextSize treats its
            // number as scaled pixels and would scale it a second time.
            TEXT_SIZE_XS = DisplayUtil.dip2px(context, TEXT_SIZE_XS);
            TEXT_SIZE_LARGE = DisplayUtil.dip2px(context, TEXT_SIZE_LARGE);
            TEXT_SIZE_MEDIUM = DisplayUtil.dip2px(context, TEXT_SIZE_MEDIUM);
            TEXT_SIZE_BODY = DisplayUtil.dip2px(context, TEXT_SIZE_BODY);
            TEXT_SIZE_SMALL = DisplayUtil.dip2px(context, TEXT_SIZE_SMALL);
            TEXT_SIZE_TINY = DisplayUtil.dip2px(context, TEXT_SIZE_TINY);
            RESERVED_R = DisplayUtil.dip2px(context, RESERVED_R);
            PADDING_TINY = DisplayUtil.dip2px(context, PADDING_TINY);
            PADDING_XXS = DisplayUtil.dip2px(context, PADDING_XXS);
            PADDING_DEFAULT = DisplayUtil.dip2px(context, PADDING_DEFAULT);
            PADDING_XS = DisplayUtil.dip2px(context, PADDING_XS);
            // MARGIN_XS and MARGIN_TINY both start at 8, but only MARGIN_XS is converted, so the
            // two match before this block and afterwards only when dip2px maps 8 to 8.
            MARGIN_XS = DisplayUtil.dip2px(context, MARGIN_XS);
            MARGIN_XXS = DisplayUtil.dip2px(context, MARGIN_XXS);
            INSET_SMALL = DisplayUtil.dip2px(context, INSET_SMALL);
            INSET_TINY = DisplayUtil.dip2px(context, INSET_TINY);
            INSET_MEDIUM = DisplayUtil.dip2px(context, INSET_MEDIUM);
            // INPUT_HEIGHT and FIELD_HEIGHT both start at 52, and each is converted from that same
            // number by the same call with the same context, so they stay equal after
            // initialization.
            FIELD_HEIGHT = DisplayUtil.dip2px(context, FIELD_HEIGHT);
            DIALOG_PADDING = DisplayUtil.dip2px(context, DIALOG_PADDING);
            // SIGN_PAD_HEIGHT copied KEYPAD_KEY_HEIGHT's raw 54 when the class loaded and keeps no
            // link to it. Converting KEYPAD_KEY_HEIGHT here therefore leaves SIGN_PAD_HEIGHT raw
            // until its own line further down.
            KEYPAD_KEY_HEIGHT = DisplayUtil.dip2px(context, KEYPAD_KEY_HEIGHT);
            KEYPAD_ROW_HEIGHT = DisplayUtil.dip2px(context, KEYPAD_ROW_HEIGHT);
            TOOLBAR_HEIGHT = DisplayUtil.dip2px(context, TOOLBAR_HEIGHT);
            LIST_ITEM_HEIGHT = DisplayUtil.dip2px(context, LIST_ITEM_HEIGHT);
            CARD_HEIGHT = DisplayUtil.dip2px(context, CARD_HEIGHT);
            LINE_SPACING = DisplayUtil.dip2px(context, LINE_SPACING);
            TITLE_BAR_HEIGHT = DisplayUtil.dip2px(context, TITLE_BAR_HEIGHT);
            NAV_BAR_HEIGHT = DisplayUtil.dip2px(context, NAV_BAR_HEIGHT);
            HINT_TEXT_SIZE = DisplayUtil.dip2px(context, HINT_TEXT_SIZE);
            SUBMIT_BUTTON_HEIGHT = DisplayUtil.dip2px(context, SUBMIT_BUTTON_HEIGHT);
            BOTTOM_BAR_HEIGHT = DisplayUtil.dip2px(context, BOTTOM_BAR_HEIGHT);
            LABEL_WIDTH = DisplayUtil.dip2px(context, LABEL_WIDTH);
            // Converted from its own copy of 54, so it ends equal to the converted
            // KEYPAD_KEY_HEIGHT. Assigning it from KEYPAD_KEY_HEIGHT after that field's conversion
            // and then also converting it here would convert the value twice.
            SIGN_PAD_HEIGHT = DisplayUtil.dip2px(context, SIGN_PAD_HEIGHT);
            DIVIDER_HEIGHT = DisplayUtil.dip2px(context, DIVIDER_HEIGHT);
            AVATAR_SMALL = DisplayUtil.dip2px(context, AVATAR_SMALL);
            DOT_SIZE = DisplayUtil.dip2px(context, DOT_SIZE);
            THUMBNAIL_SIZE = DisplayUtil.dip2px(context, THUMBNAIL_SIZE);
            INDICATOR_SIZE = DisplayUtil.dip2px(context, INDICATOR_SIZE);
            BADGE_SIZE = DisplayUtil.dip2px(context, BADGE_SIZE);
            DIVIDER_WIDTH = DisplayUtil.dip2px(context, DIVIDER_WIDTH);
            DEEPING_MEDIUM = DisplayUtil.dip2px(context, DEEPING_MEDIUM);
            DEEPING_LARGE = DisplayUtil.dip2px(context, DEEPING_LARGE);
            // DIVIDER_THICKNESS and DIVIDER_WIDTH both start at 1 and are converted by the same
            // call on the same input, so they stay equal after this block.
            DIVIDER_THICKNESS = DisplayUtil.dip2px(context, DIVIDER_THICKNESS);
            BUTTON_PADDING = DisplayUtil.dip2px(context, BUTTON_PADDING);
            BUTTON_PADDING_LEFT = DisplayUtil.dip2px(context, BUTTON_PADDING_LEFT);
            RADIUS_SMALL = DisplayUtil.dip2px(context, RADIUS_SMALL);
            SIGN_RESERVED_HEIGHT = DisplayUtil.dip2px(context, SIGN_RESERVED_HEIGHT);
            SPACING_XS_S = DisplayUtil.dip2px(context, SPACING_XS_S);
            TITLE_HEIGHT = DisplayUtil.dip2px(context, TITLE_HEIGHT);
            TITLE_LINE_HEIGHT = DisplayUtil.dip2px(context, TITLE_LINE_HEIGHT);
            TITLE_PADDING_TOP = DisplayUtil.dip2px(context, TITLE_PADDING_TOP);

            // 缓存显示密度和屏幕尺寸
            DISPLAY_DENSITY = (int) (context.getResources().getDisplayMetrics().density + 0.5);
            // widthPixels and heightPixels follow the orientation the context has at this moment,
            // so in landscape the width is the larger number until the swap below puts the pair in
            // portrait order.
            SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
            SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;

            // 交换宽高，保证宽 <= 高（按竖屏记录）
            if (SCREEN_WIDTH > SCREEN_HEIGHT) {
                // Swaps the two values without a temporary. With width 1920 and height 1080, width
                // first becomes 3000, and then height becomes 3000 - 1080 = 1920.
                SCREEN_HEIGHT = (SCREEN_WIDTH += SCREEN_HEIGHT) - SCREEN_HEIGHT;
                // Width then becomes 3000 - 1920 = 1080. Java int arithmetic wraps on overflow, so
                // the swap still yields the right pair even if the intermediate sum passed the int
                // range.
                SCREEN_WIDTH -= SCREEN_HEIGHT;
            }

            // Reads and writes only CHECKBOX_SIZE, so converting it after the screen metrics
            // rather than with the other sizes changes nothing. It is still inside the guarded
            // block, so it is converted once.
            CHECKBOX_SIZE = DisplayUtil.dip2px(context, CHECKBOX_SIZE);

            // Set only after every conversion has completed. If a call throws partway, the flag
            // stays false, and a later call converts again the fields the failed call already
            // rewrote.
            initialized = true;
        }
    }
}
