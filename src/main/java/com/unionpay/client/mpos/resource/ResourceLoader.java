package com.unionpay.client.mpos.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

/**
 * Images of the SDK's views, by numeric id. The original art is not available, so each id gives
 * a plain placeholder: a solid shape in a colour that tells its role apart (normal, pressed and
 * disabled buttons, connected and unconnected devices, lines, icons, animation frames). A new
 * drawable is built on every call, so views never share one.
 */
public final class ResourceLoader {

	private static ResourceLoader instance;

	private final Context context;

	/** id to {colour, width dp, height dp, oval 1/0}; a size of 0 leaves the drawable unsized. */
	private static final SparseArray<int[]> SHAPES = new SparseArray<int[]>();

	static {
		// Button backgrounds: disabled, normal, pressed or focused.
		SHAPES.put(1000, new int[] { 0xFFCCCCCC, 0, 0, 0 });
		SHAPES.put(1001, new int[] { 0xFF47AEEB, 0, 0, 0 });
		SHAPES.put(1002, new int[] { 0xFF1F6FA8, 0, 0, 0 });
		// Lines: dialog title line, result line, receipt bottom edge, dashed separator.
		SHAPES.put(1003, new int[] { 0xFFEC7003, 240, 2, 0 });
		SHAPES.put(1004, new int[] { 0xFFDDDDDD, 240, 1, 0 });
		SHAPES.put(1005, new int[] { 0xFFE0E0E0, 240, 6, 0 });
		SHAPES.put(1030, new int[] { 0xFFCCCCCC, 240, 1, 0 });
		SHAPES.put(1044, new int[] { 0xFF8CCBF2, 240, 8, 0 });
		// Pictures and icons.
		SHAPES.put(1006, new int[] { 0xFFBFE3F8, 200, 120, 0 });
		SHAPES.put(1007, new int[] { 0xFFFF6000, 6, 6, 1 });
		SHAPES.put(1008, new int[] { 0xFFFF9A3C, 48, 48, 0 });
		SHAPES.put(1009, new int[] { 0xFF999999, 12, 12, 0 });
		SHAPES.put(1011, new int[] { 0xFFAAAAAA, 24, 24, 1 });
		SHAPES.put(1014, new int[] { 0xFF19A7FC, 24, 24, 1 });
		SHAPES.put(1012, new int[] { 0xFF2EB85C, 24, 24, 1 });
		SHAPES.put(1027, new int[] { 0xFFBBBBBB, 24, 24, 1 });
		SHAPES.put(1016, new int[] { 0xFFF5A623, 24, 24, 1 });
		SHAPES.put(1020, new int[] { 0xFFF55B4B, 24, 24, 1 });
		SHAPES.put(1023, new int[] { 0xFF3A89C4, 40, 40, 0 });
		SHAPES.put(1024, new int[] { 0xFFF5A623, 80, 80, 1 });
		SHAPES.put(1025, new int[] { 0xFF239FE9, 32, 32, 0 });
		SHAPES.put(1026, new int[] { 0xFF3A89C4, 40, 26, 0 });
		SHAPES.put(1028, new int[] { 0xFF47AEEB, 24, 24, 1 });
		SHAPES.put(1031, new int[] { 0xFFE6F3FB, 120, 24, 0 });
		// Frames of the card reader animation, in steps of shade.
		SHAPES.put(1036, new int[] { 0xFFDCEEFB, 160, 120, 0 });
		SHAPES.put(1037, new int[] { 0xFFBFE3F8, 160, 120, 0 });
		SHAPES.put(1038, new int[] { 0xFFA2D6F5, 160, 120, 0 });
		SHAPES.put(1039, new int[] { 0xFF85C9F2, 160, 120, 0 });
		SHAPES.put(1040, new int[] { 0xFF68BCEF, 160, 120, 0 });
		SHAPES.put(1041, new int[] { 0xFF47AEEB, 160, 120, 0 });
	}

	private ResourceLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ResourceLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceLoader(context);
		}
		return instance;
	}

	/** An id without a picture gives null. */
	public Drawable getDrawable(int id) {
		int[] shape = SHAPES.get(id);
		if (shape == null) {
			return null;
		}
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(shape[3] == 1 ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
		drawable.setColor(shape[0]);
		if (shape[1] > 0 && shape[2] > 0) {
			float density = context.getResources().getDisplayMetrics().density;
			drawable.setSize((int) (shape[1] * density + 0.5f), (int) (shape[2] * density + 0.5f));
		}
		return drawable;
	}
}
