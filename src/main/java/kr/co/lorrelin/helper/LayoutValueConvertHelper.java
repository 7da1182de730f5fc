/*
 * Converts a pixel length to density-independent pixels by dividing by the display density.
 */
package kr.co.lorrelin.helper;

import android.content.Context;

public class LayoutValueConvertHelper {

	public static float convertPixelToDP(float pixel, Context context){
        return pixel / context.getResources().getDisplayMetrics().density;
	}
}
