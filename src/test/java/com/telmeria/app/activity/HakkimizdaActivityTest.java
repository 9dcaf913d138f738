/*
 * Checks that the about screen shows the about text.
 */
package com.telmeria.app.activity;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmeria.app.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HakkimizdaActivityTest {

	@Test
	public void showsItsText() {
		Activity a = Robolectric.buildActivity(HakkimizdaActivity.class).setup().get();
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// The text view is expected as the first child of the content root's first child, so a
		// layout that wraps it differently fails this test.
		assertEquals(string(R.string.hakkimizda_metin), ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
	}
}
