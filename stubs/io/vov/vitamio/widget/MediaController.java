/*
 * Stand-in for Vitamio's MediaController: Android's own MediaController does the work.
 */
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
