/*
 * Builds dialog view trees entirely in code, and provides helpers that set layout params,
 * background, padding, margins and text style on a view. createConfirmDialog stacks four things
 * inside a card background: a title, a hidden divider image, a message, and a row of two buttons
 * split by a vertical line. createMessageLayout wraps one centered white text in a translucent
 * box. Views get fixed ids so callers can find the text views and buttons and fill in text or
 * listeners. createMarginLayoutParams is the common entry: it builds MarginLayoutParams and passes
 * them to applyMarginBackgroundPadding.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;

/**
 * 对话框布局工厂，布局全部在代码中生成。
 */
public final class DialogLayoutFactory {
	public static final class DialogIds {
		public static int primaryId = 268435465;
		public static int secondaryId = 268435465;
		public static int tertiaryId = 268435466;
		public static int quaternaryId = 268435467;
		/**
		 * Set on the confirm dialog's title view.
		 */
		public static int titleId = 268435468;
	}

	/**
	 * Returns a vertical card layout whose message text is empty and whose buttons have no
	 * listeners, so the caller finds them by id to complete it. Left and right padding of
	 * SPACING_LARGE insets every child from the card edges.
	 */
	public static LinearLayout createConfirmDialog(final Context context) {
		// The same top and bottom padding is applied to both buttons.
		final int quaternaryPadding = Dimens.BUTTON_PADDING;
		final float weight = 1F;
		final LinearLayout ll = new LinearLayout(context);
		createMarginLayoutParams(ll, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Color.TRANSPARENT, new int[] {
						Dimens.SPACING_LARGE, 0, Dimens.SPACING_LARGE, 0 }, null);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundDrawable(ThemeColors.createCardBackground());

		// 设置标题
		final TextView titleTextView = new TextView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Centers the title view in the card; setGravity below centers the text inside the view
		// itself.
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Padding is SPACING_LARGE on top and SPACING_XXS below, with no margins.
		applyMarginBackgroundPadding(titleTextView, layoutParams,
				Color.TRANSPARENT, new int[] {
						0, 
						Dimens.SPACING_LARGE, 0,
						Dimens.SPACING_XXS}, null);
		applyTextStyle(titleTextView, "提示", ThemeColors.TITLE_TEXT,
		        Dimens.TEXT_SIZE_SUBTITLE, true);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setId(DialogIds.titleId);
		ll.addView(titleTextView);
		
		// 设置分隔线
		final ImageView igs = new ImageView(context);
		// A TITLE_LINE-colored line, TITLE_LINE_HEIGHT tall with SPACING_XXS below it, created
		// GONE so it takes no space until a caller shows it.
		createMarginLayoutParams(igs, LayoutParams.MATCH_PARENT,
				Dimens.TITLE_LINE_HEIGHT, ThemeColors.TITLE_LINE, null, new int[]{
				0, 0, 0, Dimens.SPACING_XXS});
		igs.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1003));
		igs.setVisibility(View.GONE);
		igs.setId(268435458);
		ll.addView(igs);

		// 设置消息内容
		final TextView msgTextView = new TextView(context);
		createMarginLayoutParams(msgTextView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Color.TRANSPARENT, new int[] {
						Dimens.SPACING_LARGE, 
						0, Dimens.SPACING_LARGE,
						Dimens.SPACING_XS}, null);
		msgTextView.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.CENTER_HORIZONTAL);
		msgTextView.setSingleLine(false);
		// Null text leaves the message empty, GAP_SMALL is used as the text size, and no bold is
		// applied.
		applyTextStyle(msgTextView, null, ThemeColors.GRAY_STROKE,
		        Dimens.GAP_SMALL, false);
		msgTextView.setId(268435459);
		ll.addView(msgTextView);
		
		final LinearLayout ll_line_button = new LinearLayout(context);
		// Holds the top divider and the button row; its SPACING_LARGE top margin separates the
		// buttons from the message.
		createMarginLayoutParams(ll_line_button, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Color.TRANSPARENT, null, new int[]{
					0, Dimens.SPACING_LARGE,
					0, 0});
		ll_line_button.setOrientation(LinearLayout.VERTICAL);
		ll.addView(ll_line_button);
		
		// 上边分割线
		final View line_top = new View(context);
		// Full-width horizontal line, DIVIDER_THICKNESS tall, drawn only by its background color.
		createMarginLayoutParams(line_top, LayoutParams.MATCH_PARENT,
				Dimens.DIVIDER_THICKNESS, ThemeColors.GRAY_LIGHTER, null, null);
		ll_line_button.addView(line_top);
		
		final LinearLayout ll_button = new LinearLayout(context);
		createMarginLayoutParams(ll_button, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Color.TRANSPARENT, null, new int[]{
					0, Dimens.SPACING_LARGE,
					0, 0});
		ll_button.setOrientation(LinearLayout.HORIZONTAL);
		ll_button.setGravity(Gravity.CENTER);
		ll_line_button.addView(ll_button);

		final Button rightButton = new Button(context);
		layoutParams = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Both buttons carry weight 1, so the row splits its width evenly between them around the
		// divider.
		layoutParams.weight = weight;
		rightButton.setLayoutParams(layoutParams);
		rightButton.setBackgroundColor(ThemeColors.BUTTON_BACKGROUND);
		rightButton.setPadding(0, quaternaryPadding, 0, quaternaryPadding);
		// Added first, so in a left-to-right layout it sits at the start of the row even though it
		// is named rightButton.
		applyTextStyle(rightButton, "取消", ThemeColors.BLUE_BRIGHT,
				Dimens.TEXT_SIZE_SUBTITLE, false);
		rightButton.setId(268435462);
		ll_button.addView(rightButton);
		
		// 分割线
		final View line_middle = new View(context);
		// Vertical divider, DIVIDER_THICKNESS wide and as tall as the row, placed between the two
		// buttons.
		createMarginLayoutParams(line_middle, Dimens.DIVIDER_THICKNESS, LayoutParams.MATCH_PARENT,
				ThemeColors.GRAY_LIGHTER, null, null);
		ll_button.addView(line_middle);

		final Button leftButton = new Button(context);
		layoutParams = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = weight;
		leftButton.setLayoutParams(layoutParams);
		leftButton.setBackgroundColor(ThemeColors.BUTTON_BACKGROUND);
		leftButton.setPadding(0, quaternaryPadding, 0, quaternaryPadding);
		// Added last, so it sits at the end of the row.
		applyTextStyle(leftButton, "确定", ThemeColors.BLUE_BRIGHT,
				Dimens.TEXT_SIZE_SUBTITLE, false);
		leftButton.setId(268435461);
		ll_button.addView(leftButton);
		

		return ll;
	}

	/**
	 * Sets the params and a solid background color. Padding is applied only for an array of at
	 * least four entries, read as left, top, right, bottom; null or a shorter array keeps the
	 * current padding.
	 */
	public static void applyBackgroundAndPadding(final View view,
	        final LayoutParams layoutParams, final int color, final int[] padding) {
		view.setLayoutParams(layoutParams);
		view.setBackgroundColor(color);
		if (padding != null && padding.length >= 4) {
			view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
	}

	/**
	 * Margins are written only for a non-null array of at least four entries (left, top, right,
	 * bottom), and padding follows the same rule. The params are attached last, after the margins
	 * are in them.
	 */
	public static void applyMarginBackgroundPadding(final View view,
	        final MarginLayoutParams marginLayoutParams, final int color,
	        final int[] padding, final int[] margin) {
		if (margin != null && margin.length >= 4) {
			marginLayoutParams.setMargins(margin[0], margin[1], margin[2],
			        margin[3]);
		}
		view.setBackgroundColor(color);
		if (padding != null && padding.length >= 4) {
			view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
		view.setLayoutParams(marginLayoutParams);
	}

	/**
	 * Null text keeps the current text, and a size of zero or less keeps the current size; a
	 * positive size goes to setTextSize, which reads it as scaled pixels. Passing false does not
	 * clear fake bold set earlier.
	 */
	public static void applyTextStyle(final TextView textView, final String text,
	        final int color, final int size, final boolean boldText) {
		if (text != null) {
			textView.setText(text);
		}
		textView.setTextColor(color);
		if (size > 0) {
			textView.setTextSize(size);
		}
		if (boldText) {
			textView.getPaint().setFakeBoldText(true);
		}
	}

	/**
	 * Wrap-content vertical box holding one centered text view; its text is null here, so callers
	 * set it through the view's id.
	 */
	public static LinearLayout createMessageLayout(final Context context) {
		final LinearLayout ll = new LinearLayout(context);
		createMarginLayoutParams(ll, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Color.TRANSPARENT, null, null);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundDrawable(ThemeColors.createTranslucentBackground());

		final TextView textView = new TextView(context);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		textView.setLayoutParams(layoutParams);
		// SPACING_MEDIUM left and right and SPACING_XS top and bottom, so the translucent
		// background extends past the text.
		textView.setPadding(Dimens.SPACING_MEDIUM, Dimens.SPACING_XS,
				Dimens.SPACING_MEDIUM, Dimens.SPACING_XS);
		applyTextStyle(textView, null, Color.WHITE, 
		        Dimens.TEXT_SIZE_CAPTION, false);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(false);
		textView.setId(268435463);
		ll.addView(textView);

		return ll;
	}



	/**
	 * Creates params of the given width and height and applies them with color, padding and
	 * margin. It returns the same object now attached to the view.
	 */
	public static MarginLayoutParams createMarginLayoutParams(View view, 
	        int width, int height, int color, int[] padding, int[] margin) {
		final MarginLayoutParams marginLayoutParams = new MarginLayoutParams(
		        width, height);
		applyMarginBackgroundPadding(view, marginLayoutParams, 
		        color, padding, margin);
		return marginLayoutParams;
	}

}
