/*
 * Checks the reports ReportUtil sends to the server. It covers the ids and fields of the start
 * report, whether field values survive encoding, and how many reports may be in flight at once.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.Host;

public class ReportUtilTest extends AppTest {

	@Test
	public void launchReportsStartAndLaterReportsReuseItsIds() throws Exception {
		launch();
		Map<String, String> start = report("200");
		assertEquals("1008", start.get("aid"));
		assertEquals("2001", start.get("f"));
		assertEquals("3001", start.get("appid"));
		assertEquals("000000000000000", start.get("peerid"));
		assertEquals("1", start.get("click"));
		assertNull(start.get("suffix"));
		// push is on by default, so the first page load reports 219
		Map<String, String> push = report("219");
		for (String key : new String[] { "f", "appid", "peerid" }) {
			assertEquals(start.get(key), push.get(key));
		}
	}

	@Test
	public void fieldWithSpaceAndAmpersandArrivesWhole() throws Exception {
		// The space and the & must be encoded on the way, or the server would read the value as
		// more than one field.
		ReportUtil.getInstance().ReportSureDownloadXunlei("mkv?tag=a b&c=d");
		assertEquals("mkv?tag=a b&c=d", report("202").get("suffix"));
	}

	@Test
	public void atMostThreeRunAtOnceAndTheRestFollowInOrder() throws Exception {
		// The server holds each report 300 ms, so the seven below overlap and the limit shows.
		server.reportDelayMillis = 300;
		for (int i = 1; i <= 7; i++) {
			ReportUtil.getInstance().ReportDefault("90" + i);
		}
		final List<String> ids = new ArrayList<String>();
		// The ids are rebuilt on each poll, under the lock on server.reports, in the order the
		// server recorded them.
		Host.waitFor(() -> {
			ids.clear();
			synchronized (server.reports) {
				for (Map<String, String> report : server.reports) {
					if (report.get("id").startsWith("90")) {
						ids.add(report.get("id"));
					}
				}
			}
			return ids.size() == 7;
		});
		assertEquals(3, server.maxReportsRunning);
		// three start at once; each later one waits for a slot, in the order they came
		assertEquals(new HashSet<String>(Arrays.asList("901", "902", "903")), new HashSet<String>(ids.subList(0, 3)));
		assertEquals(new HashSet<String>(Arrays.asList("904", "905", "906")), new HashSet<String>(ids.subList(3, 6)));
		assertEquals("907", ids.get(6));
	}
}
