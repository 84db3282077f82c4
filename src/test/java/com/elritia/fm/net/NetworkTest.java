/*
 * Checks the network layer against the local test server that AppTestCase provides, reached by
 * reflection through server(). The first test counts the server's fetches of the station directory
 * to show it is downloaded once and then read from the file kept on the device; the second checks
 * how Parser classifies replies and which toast it shows; the third stops the server to check that
 * HttpCon returns null, and then restarts it.
 */
package com.elritia.fm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Toast;

import com.elritia.danke.R;
import com.elritia.fm.AppTestCase;
import com.elritia.fm.FmApp;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.util.DownLoadFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NetworkTest extends AppTestCase {

	/**
	 * Empties the FmApp directory maps so that a later read has to fill them again.
	 */
	static void clearDirectory() {
		FmApp.radio_list = null;
		FmApp.radio_url_list = null;
		FmApp.cat_list = null;
		FmApp.cat_radio_list = null;
		FmApp.tag_radio_list = null;
	}

	/**
	 * server() gives a class whose static hits method counts the requests made for a path; here
	 * the directory file.
	 */
	int directoryFetches() throws Exception {
		return (Integer) server().getMethod("hits", String.class).invoke(null, "/data/radio_3.json");
	}

	@Test
	public void checkDataFillsTheDirectoryAndASecondStartReadsTheKeptFile() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// A baseline, since the server and its counter outlive this test, so only the difference
		// is asserted.
		int fetches = directoryFetches();
		LoadLocal.loadCheckData(app);
		// downLoadURL being set marks the end of the check; until then the directory maps may
		// still be filling.
		waitFor(() -> FmApp.downLoadURL != null);
		assertEquals(fetches + 1, directoryFetches());
		assertTrue(FmApp.cat_list.get(49L).size() > 0);
		long sub = FmApp.cat_list.get(49L).get(0).getI();
		assertTrue(FmApp.cat_radio_list.get(sub).size() > 0);
		assertTrue(FmApp.tag_radio_list.get("音乐").size() > 0);
		assertTrue(FmApp.radio_url_list.get(101L).size() > 1);

		clearDirectory();
		// readLocal fills the maps again from the file the first run kept.
		assertTrue(DownLoadFile.readLocal(app));
		assertTrue(FmApp.radio_list.containsKey(101L));
		// Cleared so that the wait below sees the second run finish and not the first.
		FmApp.downLoadURL = null;
		LoadLocal.loadCheckData(app);
		waitFor(() -> FmApp.downLoadURL != null);
		// The count is still one more than the baseline: the second start read the kept file and
		// fetched nothing.
		assertEquals(fetches + 1, directoryFetches());
	}

	@Test
	public void parserTellsSuccessFailureAndUnreadableReplies() {
		Application app = RuntimeEnvironment.getApplication();
		// State 0 gives 0, getRe then holds the data array as JSON text, and success shows no
		// toast.
		assertEquals(0, Parser.getResult(app, "{\"state\":0,\"tip\":\"ok\",\"data\":[{\"id\":\"1\"}]}"));
		assertEquals("[{\"id\":\"1\"}]", Parser.getRe());
		assertNull(ShadowToast.getLatestToast());

		// A non-zero state is returned as is, getRe becomes null and the reply's tip is shown as a
		// toast.
		assertEquals(1, Parser.getResult(app, "{\"state\":1,\"tip\":\"no such station\",\"data\":null}"));
		assertNull(Parser.getRe());
		assertEquals("no such station", ShadowToast.getTextOfLatestToast());

		// A reply that is not JSON gives NO_RESULT and the generic no_get_data toast.
		assertEquals(Parser.NO_RESULT, Parser.getResult(app, "<html>busy</html>"));
		assertEquals(app.getString(R.string.no_get_data), ShadowToast.getTextOfLatestToast());
		assertEquals(Parser.NO_RESULT, Parser.getResultNoTip(app, null));
	}

	@Test
	public void httpConAnswersNullWhenTheServerIsDown() throws Exception {
		HttpCon con = new HttpCon();
		String local = con.getHttpPostReponse("http://bagradio.example/br.do?m=getLocal");
		// getResultNoTip accepts a null context here, because it shows no toast.
		assertEquals(0, Parser.getResultNoTip(null, local));
		// Stops the shared server; the finally block always restarts it so later tests still have
		// it.
		server().getMethod("stop").invoke(null);
		try {
			// With the server down the call returns null rather than throwing.
			assertNull(con.getHttpPostReponse("http://bagradio.example/br.do?m=getLocal",
					new Parmas("v", "x")));
		} finally {
			startServer();
		}
	}
}
