package jp.elbeza.mylittledoll.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Sizes and places a view in pixels. The type names the parent's layout, so the view keeps (or
 * gets) layout params of that kind, with its gravity and weight left as they are.
 */
public class LayoutUtil {

	public enum LayoutType {
		LINEAR,
		FRAME
	}

	private static ViewGroup.MarginLayoutParams getParams(LayoutType type, View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (type == LayoutType.LINEAR) {
			// Params of another kind are replaced by fresh ones, which drops their old margins,
			// gravity and weight. Only params of the matching kind keep them.
			return (params instanceof LinearLayout.LayoutParams) ? (LinearLayout.LayoutParams) params : new LinearLayout.LayoutParams(0, 0);
		}
		return (params instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) params : new FrameLayout.LayoutParams(0, 0);
	}

	public static void setSize(LayoutType type, View view, int width, int height) {
		ViewGroup.MarginLayoutParams params = getParams(type, view);
		params.width = width;
		params.height = height;
		// Needed even when the params object was edited in place, because this call is what
		// requests the new layout.
		view.setLayoutParams(params);
	}

	public static void setPositionAndSize(LayoutType type, View view, int x, int y, int width, int height) {
		ViewGroup.MarginLayoutParams params = getParams(type, view);
		// Position is set as left and top margins only. The right and bottom margins keep their
		// previous values.
		params.leftMargin = x;
		params.topMargin = y;
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setMarginAndSize(LayoutType type, View view, int left, int top, int right, int bottom, int width, int height) {
		ViewGroup.MarginLayoutParams params = getParams(type, view);
		// Unlike setPositionAndSize, this overwrites all four margins.
		params.setMargins(left, top, right, bottom);
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}
}
