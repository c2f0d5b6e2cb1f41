package com.garbenor.library.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Export the screen as JSON, from the float button's screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationExporterTest {

	@Test
	public void exportWritesTheScreenToAFileAndTheClipboardOnlyWhenEnabled() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		DebugExportFloatButton button = new DebugExportFloatButton();
		button.show(a);
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		View added = content.getChildAt(content.getChildCount() - 1);
		assertEquals("导出", ((android.widget.TextView) added).getText().toString());

		File dir = new File(a.getExternalFilesDir(null), "exports");
		NavigationExporter.setExportEnabled(false);
		NavigationExporter.exportCurrentScreen(a);
		assertTrue(!dir.exists() || dir.list().length == 0);

		NavigationExporter.setExportEnabled(true);
		NavigationExporter.init(a);
		NavigationExporter.exportCurrentScreen(a);
		assertEquals(1, dir.list().length);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		JSONObject json = new JSONObject(cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertNotNull(json.optJSONObject("_meta"));
		assertNotNull(json.optJSONObject("current_screen"));

		button.remove();
		assertEquals(null, added.getParent());
		NavigationExporter.setExportEnabled(false);
	}
}
