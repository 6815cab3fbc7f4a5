/*
 * Checks a web control. An HTML string, plain data and a file are each loaded through
 * loadDataWithBaseURL, with a MIME type made from the given extension. Each successful load is
 * reported to the engine as started, then complete, and a missing file gives false. Following a
 * link goes to the engine through NativeOnLoadStarting.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UIWebTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void loadsPagesAndReportsLoadingAndLinks() throws Exception {
		UIWeb web = mRun.place((UIWeb)UIWeb.create(60), 0, 0, 300, 300);
		ShadowWebView shadow = shadowOf(web);
		web.loadHTMLString("<p>Hello</p>");
		assertEquals("<p>Hello</p>", shadow.getLastLoadDataWithBaseURL().data);
		// A page loaded from a string is reported with about:blank as its URL.
		assertEquals("[UIWeb.NativeOnLoadStarted(60, about:blank), UIWeb.NativeOnLoadComplete(60, about:blank)]",
				NativeEngine.callsTo("UIWeb.").toString());

		web.loadData("plain words", "txt");
		// The extension "txt" becomes text/plain and "xml" becomes text/xml.
		assertEquals("text/plain", shadow.getLastLoadDataWithBaseURL().mimeType);
		File page = mFolder.newFile("page.xml");
		Files.write(page.toPath(), "<a>page</a>".getBytes("UTF-8"));
		assertTrue(web.loadFile(page.getPath(), "xml"));
		assertEquals("<a>page</a>", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals("text/xml", shadow.getLastLoadDataWithBaseURL().mimeType);
		assertFalse(web.loadFile(new File(mFolder.getRoot(), "none.html").getPath(), "html"));
		// With a started and a complete record for each successful load, six means the three loads
		// that succeeded were reported and the missing file was not.
		assertEquals(6, NativeEngine.callsTo("UIWeb.").size());

		// Following a link leaves the decision to the engine.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/next"));
		assertEquals("UIWeb.NativeOnLoadStarting(60, https://example.org/next)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));

		// The page takes the background colour, not only the view behind it.
		web.setBackgroundColor(0x00336699);
		// The alpha of 0 makes the colour fully transparent, and the shadow shows it reached the
		// web view.
		assertEquals(0x00336699, shadow.getBackgroundColor());
	}
}
