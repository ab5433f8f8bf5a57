/*
 * Runs the splash screen's startup work against the StubServer and checks what it leaves behind:
 * the activation and uid, the sitemap tree in the config database, the minimum client version gate
 * and the ad network tables. Results are read straight from the config database through cell(),
 * placement() and keywords(), which wrap PolarConfigEngine's database adapter. Several tests serve
 * an altered file with AppHarness.serve and start again to see how stored rows are replaced or
 * removed; tearDown resets what is served and the subscription hash.
 */
package com.velvotro.android.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.core.activities.PMSplashActivity;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StubServer;

/**
 * The launcher screen's jobs: first-run activation, the sitemap, the client version check and the
 * ad network config (JOBS.md J1-J4).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

	/**
	 * Paths of the served config files that tests read and serve again in altered form.
	 */
	private static final String SITEMAP = "config/pfwinsiderlite/sitemap.json";
	private static final String ADS = "config/pfwinsiderlite/ads-mocean.json";

	/**
	 * Saved per instance so tearDown can put back the static hash that firstStartActivates blanks.
	 */
	private final String subHash = PMLog.SUB_HASH;

	@After
	public void tearDown() throws Exception {
		PMLog.SUB_HASH = subHash;
		AppHarness.serve(null, null);
	}

	/** J1: the first start activates, stores the uid, sends the activation event and arms the upload alarm. */
	@Test
	public void firstStartActivates() throws Exception {
		StubServer server = AppHarness.server();
		server.activations.clear();
		server.analyticsPackets.clear();
		// Blanked so the test can see the start set it to the new uid.
		PMLog.SUB_HASH = "";

		AppHarness.startFromSplash();

		// Exactly one activation request, with a device object in its body.
		assertEquals(1, server.activations.size());
		assertTrue(server.activations.get(0).contains("\"device\""));
		String uid = PolarConfigEngine.getInstance().getPreferences().getString("uid", "");
		assertFalse(uid.isEmpty());
		assertEquals(uid, PMLog.SUB_HASH);

		// The activation event travels in an analytics packet that can arrive after
		// startFromSplash returns, so the test polls for it.
		AppHarness.idleUntil("activation analytics", () -> activationPacket(server) != null);
		assertEquals(uid, activationPacket(server).getString("userhash"));

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals("com.velvotro.android.pfwinsiderlite.sendAnalytics",
				shadowOf(alarm.operation).getSavedIntent().getAction());

		// A device with a uid does not activate again.
		AppHarness.startFromSplash();
		assertEquals(1, server.activations.size());
		assertEquals(uid, PolarConfigEngine.getInstance().getPreferences().getString("uid", ""));
	}

	/** J2: the sitemap is stored as a tree with its values; a section it drops goes with its content. */
	@Test
	public void sitemapStoredAndDroppedSectionCulled() throws Exception {
		PMHomeActivity home = AppHarness.startHome();

		// _parent and _ordinal are joined with '|' into one cell; top-level sections have parent
		// 0, and News at 0 through About at 5 give the six tabs home shows.
		assertEquals("0|0", cell("SELECT _parent || '|' || _ordinal FROM 'config::section' WHERE name = ?", "News"));
		assertEquals("0|5", cell("SELECT _parent || '|' || _ordinal FROM 'config::section' WHERE name = ?", "About"));
		// Nested sections carry their parent's _id: #pfw is second under 400, Newsroom first under
		// 500.
		assertEquals("400|1", cell("SELECT _parent || '|' || _ordinal FROM 'config::section' WHERE name = ?", "#pfw"));
		assertEquals("500|0", cell("SELECT _parent || '|' || _ordinal FROM 'config::section' WHERE name = ?", "Newsroom"));
		// Driver rows are looked up by the same _id as their section, as 420 for #pfw's Twitter
		// driver and 200 for Video.
		assertEquals("TwitterDriver #pfw", cell("SELECT type || ' ' || source_param FROM 'config::driver' WHERE _id = ?", "420"));
		assertEquals("/feeds/video.json", cell("SELECT contentHref FROM 'config::driver' WHERE _id = ?", "200"));
		SharedPreferences prefs = PolarConfigEngine.getInstance().getPreferences();
		// Sitemap values kept in preferences: the version gate, the upgrade link, the opens before
		// the rate prompt and the phrase shown after Later.
		assertEquals("v1.0.0", prefs.getString("minClientVersion", null));
		assertEquals("market://details?id=com.velvotro.android.pfwinsiderlite", prefs.getString("upgradeClientUrl", null));
		assertEquals(3, prefs.getInt("initialOpens", 0));
		assertEquals("Still enjoying the app? A rating helps us.", prefs.getString("laterPhrase", null));

		// Opening the Video tab fills editorial::video, so there is content for the later cull to
		// remove.
		AppHarness.openTab(home, "Video", ListView.class);
		PMDatabaseAdapter editorial = PolarEditorialEngine.getInstance().getDBAdapter();
		assertNotNull(editorial.query("SELECT * FROM 'editorial::video'", null));

		String sitemap = AppHarness.read(SITEMAP);
		// With (?s) the non-greedy match runs from the section with id 200 to the first "}}," and
		// the whitespace after it, removing that one section entry.
		AppHarness.serve(SITEMAP, sitemap.replaceFirst("(?s)\\{\"id\": 200.*?\\}\\},\\s*", ""));
		AppHarness.startFromSplash();

		assertNull(cell("SELECT name FROM 'config::section' WHERE _id = ?", "200"));
		assertNull(cell("SELECT type FROM 'config::driver' WHERE _id = ?", "200"));
		// With Video gone, Photos moves up to ordinal 1.
		assertEquals("0|1", cell("SELECT _parent || '|' || _ordinal FROM 'config::section' WHERE name = ?", "Photos"));
		// The dropped section's content is culled after the start returns, so the test polls; the
		// articles of other sections stay.
		AppHarness.idleUntil("videos culled",
				() -> PolarEditorialEngine.getInstance().getDBAdapter().query("SELECT * FROM 'editorial::video'", null) == null);
		assertNotNull(PolarEditorialEngine.getInstance().getDBAdapter().query("SELECT * FROM 'editorial::article'", null));
	}

	/** A sitemap that cannot be read keeps the stored sections, and home still opens with them. */
	@Test
	public void brokenSitemapOpensHomeWithStoredSections() throws Exception {
		AppHarness.startFromSplash();
		// The first start stored the sections; this truncated JSON cannot be parsed on the second
		// start.
		AppHarness.serve(SITEMAP, "{\"sections\": [");

		Intent next = AppHarness.startFromSplash();

		assertEquals(PMHomeActivity.class.getName(), next.getComponent().getClassName());
		// Section 200 is still Video, as stored by the first start.
		assertEquals("Video", cell("SELECT name FROM 'config::section' WHERE _id = ?", "200"));
	}

	/** J3: a newer minimum version shows the upgrade dialog, whose button opens the market; home stays closed. */
	@Test
	public void newerMinimumVersionAsksToUpgrade() throws Exception {
		// Home opens with v1.0.0, so v1.1.0 is a newer minimum.
		AppHarness.serve(SITEMAP, AppHarness.read(SITEMAP).replace("\"minClientVersion\": \"v1.0.0\"", "\"minClientVersion\": \"v1.1.0\""));
		PMSplashActivity splash = Robolectric.buildActivity(PMSplashActivity.class).setup().get();

		AppHarness.idleUntil("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.client_upgrade_available), shadowOf(dialog).getTitle().toString());
		// Waits out the rest of the splash downloads so the check that nothing started is not made
		// too early.
		waitForAds();
		assertNull(shadowOf(splash).getNextStartedActivity());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idleUntil("market opened", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.velvotro.android.pfwinsiderlite", market.getDataString());
	}

	/** J3 rule: a minimum version that cannot be parsed keeps home closed; an older one opens home. */
	@Test
	public void unparseableMinimumBlocksOlderOpensHome() throws Exception {
		String sitemap = AppHarness.read(SITEMAP);
		// v1.x cannot be parsed: it is still stored, but neither the dialog nor home appears.
		AppHarness.serve(SITEMAP, sitemap.replace("\"minClientVersion\": \"v1.0.0\"", "\"minClientVersion\": \"v1.x\""));
		PMSplashActivity splash = Robolectric.buildActivity(PMSplashActivity.class).setup().get();
		waitForAds();
		assertEquals("v1.x", PolarConfigEngine.getInstance().getPreferences().getString("minClientVersion", null));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// v0.9.9 is older, so home opens.
		AppHarness.serve(SITEMAP, sitemap.replace("\"minClientVersion\": \"v1.0.0\"", "\"minClientVersion\": \"v0.9.9\""));
		Intent next = AppHarness.startFromSplash();
		assertEquals(PMHomeActivity.class.getName(), next.getComponent().getClassName());
	}

	/** J4: placements, ad drivers and keywords are stored; those a later config drops are removed. */
	@Test
	public void adNetworkStoredAndStaleRemoved() throws Exception {
		AppHarness.startFromSplash();

		// The splash placement joins to its driver for type, site and zone.
		assertEquals("MOceanAdDriver 18000 100003", cell("SELECT d.type || ' ' || d.site || ' ' || d.zone FROM 'config::ad::specialPlacements' AS p"
				+ " JOIN 'config::ad::driver' AS d ON d._id = p.driverId WHERE p.name = ?", "splash"));
		// Section placements are keyed by section id and location; the column checked depends on
		// the driver type: zone, key or adUnitId.
		assertEquals("MOceanAdDriver 100002", placement("100", "bottom", "d.type || ' ' || d.zone"));
		assertEquals("DartAdDriver pfwinsider.newsroom/top", placement("510", "top", "d.type || ' ' || d.key"));
		assertEquals("GoogleAdDriver a14f2b0c9d8e7f6", placement("200", "top", "d.type || ' ' || d.adUnitId"));
		// keywords() sorts, so the order is fixed.
		assertEquals("[fashion week, runway]", keywords("200"));
		assertEquals("5", cell("SELECT COUNT(*) FROM 'config::ad::driver'"));

		String ads = AppHarness.read(ADS);
		// Three edits: drop the specialPlacements object with its comma, drop the first bottom
		// placement, and drop one keyword.
		ads = ads.replaceFirst("\"specialPlacements\": \\{[^}]*\\}\\s*\\},\\s*", "")
				.replaceFirst(",\\s*\"bottom\": \\{[^}]*\\}", "")
				.replace("[\"fashion week\", \"runway\"]", "[\"runway\"]");
		AppHarness.serve(ADS, ads);
		AppHarness.startFromSplash();

		assertNull(cell("SELECT name FROM 'config::ad::specialPlacements'"));
		assertNull(placement("100", "bottom", "d.type"));
		assertEquals("MOceanAdDriver 100001", placement("100", "top", "d.type || ' ' || d.zone"));
		assertEquals("[runway]", keywords("200"));
		// Five drivers become three once the splash and bottom placements' drivers are removed.
		assertEquals("3", cell("SELECT COUNT(*) FROM 'config::ad::driver'"));
	}

	/** The ad network config is the splash's last download: on a fresh app, done once the splash placement is stored. */
	private static void waitForAds() {
		AppHarness.idleUntil("ad network config", () -> cell("SELECT name FROM 'config::ad::specialPlacements'") != null);
		// The extra half second lets the splash finish after its last download is stored.
		AppHarness.idleFor(500);
	}

	private static String placement(String sectionId, String location, String columns) {
		// The caller's column expression is spliced into the SQL; the ids stay bound arguments.
		return cell("SELECT " + columns + " FROM 'config::ad::sectionPlacements' AS p JOIN 'config::ad::driver' AS d ON d._id = p.driverId"
				+ " WHERE p.sectionId = ? AND p.location = ?", sectionId, location);
	}

	private static String keywords(String sectionId) {
		Cursor c = PolarConfigEngine.getInstance().getDBAdapter().query("SELECT k.keyword FROM 'config::ad::keyword' AS k"
				+ " JOIN 'config::ad::sectionPlacements' AS p ON p.driverId = k.driverId WHERE p.sectionId = ? ORDER BY k.keyword", new String[] {sectionId});
		List<String> words = new ArrayList<String>();
		// query returns null for no rows and otherwise a cursor already on its first row, so the
		// loop reads before it moves.
		if (c != null) {
			do {
				words.add(c.getString(0));
			} while (c.moveToNext());
			c.close();
		}
		return words.toString();
	}

	/** The first column of the first row in the config database, or null for no rows. */
	private static String cell(String sql, String... args) {
		Cursor c = PolarConfigEngine.getInstance().getDBAdapter().query(sql, args);
		if (c == null) {
			return null;
		}
		// Read without moving, since a non-null cursor is already on its first row.
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static JSONObject activationPacket(StubServer server) {
		try {
			for (String body : server.analyticsPackets) {
				JSONObject packet = new JSONObject(body);
				JSONArray events = packet.getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					if ("activation".equals(events.getJSONObject(i).optString("event"))) {
						return packet;
					}
				}
			}
		} catch (Exception e) {
			// A packet body that is not valid JSON fails the test instead of being skipped.
			throw new AssertionError(e);
		}
		return null;
	}
}
