/*
 * Makes a rounded-corner copy of a bitmap. A rounded rectangle is drawn as a mask, and the source
 * is painted through it with SRC_IN. A null bitmap gives null.
 */
package com.talmevan.musicenglish.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class RoundCorners {

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, Context context) {
		if (bitmap == null)
			return null;
		// ARGB_8888 keeps an alpha channel, which the corners need in order to be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The radius is given in dp and scaled by screen density: 8 at density 2.0 gives 16 px
		// corners.
		final float roundPx = radius * context.getResources().getDisplayMetrics().density;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// SRC_IN uses only the mask's alpha, so this opaque color never shows in the result.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, leaving the
		// cleared corners transparent.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
