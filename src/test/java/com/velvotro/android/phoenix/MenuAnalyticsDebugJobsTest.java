/*
 * Drives the app from its splash start through AppHarness against a StubServer, then checks the
 * analytics upload alarm, the home options menu, the rate-app prompt and the options of the debug
 * screen. Each test begins with start() or startAndLeaveHome(), which clear what the server
 * recorded and wait out the activation packet, so later assertions see only what the test caused.
 * Analytics are checked by firing the scheduled alarm with fireUploadAlarm() and reading the first
 * recorded packet with nextPacket(). Static settings that tests change are put back after each
 * test by restoreStatics().
 */
package com.velvotro.android.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.debug.activities.PMDebugActivity;
import com.velvotro.android.phoenix.debug.activities.PMSearchDatabasesActivity;
import com.velvotro.android.phoenix.debug.activities.PMViewLogsActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.PMTabButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StubServer;

/**
 * Jobs J18-J25: the analytics upload alarm, the home menu, the rate-app prompt and the debug
 * screen, each from the start of the app against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAnalyticsDebugJobsTest {

	/**
	 * Captured when the class loads, so restoreStatics can put back the hostname that
	 * failedUploadKeepsEventsQueuedForTheNextUpload overwrites.
	 */
	private static final String HOSTNAME = PMConfigConstants.HOSTNAME;
	private static final String SHORT_NAME = PMAppConfig.APP_SHORT_NAME;
	/**
	 * Base URL used when uploads must not reach the StubServer; while it is set the tests expect
	 * nothing recorded there and home to show no tabs.
	 */
	private static final String DEAD_SERVER = "http://127.0.0.1:9";

	/**
	 * Runs after each test so that a hostname, short name or logging flag set by one test does not
	 * reach the next test that shares these static fields.
	 */
	@After
	public void restoreStatics() {
		PMConfigConstants.HOSTNAME = HOSTNAME;
		PMAppConfig.APP_SHORT_NAME = SHORT_NAME;
		PMLog.DEVICE_LOGGING_ENABLED = false;
	}

	@Test
	public void uploadAlarmPostsQueuedEventsAndRearms() throws Exception {
		// Event timestamps are whole seconds, so the bounds are taken in seconds around the moment
		// home is left and appBackground is queued; the stamp must fall between them.
		long before = System.currentTimeMillis() / 1000;
		startAndLeaveHome();
		// An id with accented letters and a dash checks that non-ASCII text survives queueing, the
		// saved file and the upload unchanged.
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeGalleryInteractionEvent("défilé–1", "next"));
		long after = System.currentTimeMillis() / 1000;

		fireUploadAlarm();

		String sent = nextPacket();
		JSONObject packet = new JSONObject(sent);
		assertTrue(eventTypes(packet).contains("appBackground"));
		JSONObject background = AppHarness.event(List.of(sent), "appBackground");
		long stamp = Long.parseLong(background.getString("timestamp"));
		assertTrue(before + " <= " + stamp + " <= " + after, before <= stamp && stamp <= after);
		assertEquals("défilé–1", AppHarness.event(List.of(sent), "galleryInteraction").getString("galleryID"));
		assertEquals("pfwinsiderlite", packet.getString("publication"));
		// The userhash must be the uid stored in configPrefs at activation.
		assertEquals(uid(), packet.getString("userhash"));
		// After a successful upload the event must be gone from the saved queue file, so a send
		// clears what it sent.
		assertFalse(savedQueue().contains("appBackground"));
	}

	@Test
	public void failedUploadKeepsEventsQueuedForTheNextUpload() throws Exception {
		startAndLeaveHome();
		// Set only after start, so activation still reaches the server and just the alarm's upload
		// fails.
		PMConfigConstants.HOSTNAME = DEAD_SERVER;

		fireUploadAlarm();

		// Nothing recorded and the event still in the saved file: a failed upload leaves the queue
		// as it was.
		assertTrue(server().analyticsPackets.isEmpty());
		assertTrue(savedQueue().contains("appBackground"));

		// Restored here, not only in restoreStatics, so the second alarm reaches the server;
		// fireUploadAlarm waited for the re-armed alarm, so there is one to fire again.
		PMConfigConstants.HOSTNAME = HOSTNAME;
		fireUploadAlarm();
		assertTrue(eventTypes(new JSONObject(nextPacket())).contains("appBackground"));
	}

	@Test
	public void homeMenuSharesAppSendsFeedbackAndShowsAbout() throws Exception {
		// setup() takes the activity through create, start and resume before the menu is built.
		PMHomeActivity home = Robolectric.buildActivity(PMHomeActivity.class, start()).setup().get();
		// A RoboMenu is passed to onCreateOptionsMenu by hand so item visibility can be checked
		// before the items are clicked.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		for (int item : new int[] {R.id.menuitem_share_app, R.id.menuitem_send_feedback, R.id.menuitem_about}) {
			assertTrue(menu.findItem(item).isVisible());
		}

		// Each email action starts a chooser; chosenEmail takes it from the started activities and
		// checks the wrapped email intent.
		shadowOf(home).clickMenuItem(R.id.menuitem_share_app);
		Intent share = chosenEmail(home);
		assertEquals("A news app for you", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Have a look at this news app: market://details?id=com.velvotro.android.pfwinsiderlite",
			share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(home).clickMenuItem(R.id.menuitem_send_feedback);
		Intent feedback = chosenEmail(home);
		assertArrayEquals(new String[] {"feedback@velvotro.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback on Velvotro News", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(home).clickMenuItem(R.id.menuitem_about);
		Dialog about = ShadowDialog.getLatestDialog();
		String html = shadowOf((WebView) about.findViewById(R.id.about_webview)).getLastLoadData().data;
		assertTrue(html, html.contains("Velvotro News") && html.contains("v1.0.0"));
		about.dismiss();

		// The three menu actions are expected to have queued one event each, and a single upload
		// carries all three.
		fireUploadAlarm();
		List<String> types = eventTypes(new JSONObject(nextPacket()));
		assertTrue(types.toString(), types.containsAll(List.of("sendAppToFriend", "sendAppFeedback", "about")));
	}

	@Test
	public void ratePromptAfterConfiguredOpensThenLaterThenRate() {
		// The sitemap sets initialOpens to 3. Trace: two returns show nothing and the third shows
		// the first phrase; after Later, one return shows nothing and the second shows the
		// laterPhrase text.
		ActivityController<PMHomeActivity> home = Robolectric.buildActivity(PMHomeActivity.class, start()).setup();

		reopen(home, 2);
		assertNull(prompt());
		reopen(home, 1);
		assertEquals("Enjoying the app? Please rate it.", prompt());
		// Neutral is Later: it postpones the prompt rather than ending it.
		click(DialogInterface.BUTTON_NEUTRAL);

		reopen(home, 1);
		assertNull(prompt());
		reopen(home, 1);
		assertEquals("Still enjoying the app? A rating helps us.", prompt());
		// Positive opens the store page with ACTION_VIEW.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.velvotro.android.pfwinsiderlite"), store.getData());

		// After rating, four more returns bring no prompt.
		reopen(home, 4);
		assertNull(prompt());
	}

	@Test
	public void ratePromptNoThanksEndsThePrompts() {
		ActivityController<PMHomeActivity> home = Robolectric.buildActivity(PMHomeActivity.class, start()).setup();
		reopen(home, 3);
		assertEquals("Enjoying the app? Please rate it.", prompt());
		// Negative ends the prompts: four returns, more than the two that brought it back after
		// Later, show nothing and start no activity.
		click(DialogInterface.BUTTON_NEGATIVE);

		reopen(home, 4);
		assertNull(prompt());
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void debugViewLogsShowsTheInAppLogAsHtml() {
		// Turned on before start so the startup's own lines, such as the sitemap message, reach
		// the in-app log; restoreStatics turns it off again.
		PMLog.DEVICE_LOGGING_ENABLED = true;
		start();
		// Characters such as # and % are expected to reach the HTML page unaltered.
		PMLog.i("Look #3 of 40 at 100% of the runway");
		PMDebugActivity debug = debug();

		choose(debug, "View logs");
		PMViewLogsActivity logs = AppHarness.next(debug, PMViewLogsActivity.class);

		// The page also carries a header with the short name and subscription hash, checked below.
		String html = shadowOf((WebView) logs.findViewById(R.id.log_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Look #3 of 40 at 100% of the runway"));
		assertTrue(html, html.contains("SHORTNAME: pfwinsiderlite"));
		assertTrue(html, html.contains("SUBSCRIPTION HASH: " + uid()));
		assertTrue(html, html.contains("Sitemap downloaded successful!"));
	}

	@Test
	public void debugSearchDatabasesShowsTheTableRowsAsJson() throws Exception {
		start();
		PMDebugActivity debug = debug();
		choose(debug, "Search databases");
		PMSearchDatabasesActivity search = AppHarness.next(debug, PMSearchDatabasesActivity.class);

		// select fails the test if the text is not among the spinner's items, rather than leaving
		// the default selected.
		select((Spinner) search.findViewById(R.id.databaseSpinner), "Config");
		select((Spinner) search.findViewById(R.id.tableSpinner), "config::section");
		search.findViewById(R.id.searchButton).performClick();

		WebView viewer = (WebView) search.findViewById(R.id.json_webview);
		// The result arrives after the click, so the test waits until the db_dump JavaScript
		// interface is added, then reads the rows from it rather than from the page.
		AppHarness.idleUntil("search result", () -> shadowOf(viewer).getJavascriptInterface("db_dump") != null);
		assertEquals("file:///android_asset/json_view_template.html", shadowOf(viewer).getLastLoadedUrl());
		String json = ((PMSearchDatabasesActivity.JSONViewerJavascriptInterface)
			shadowOf(viewer).getJavascriptInterface("db_dump")).getData();
		// Each row of config::section is one JSON object; the names include nested sections such
		// as #pfw and Newsroom, not just the top-level tabs.
		List<String> names = new ArrayList<String>();
		JSONArray rows = new JSONArray(json);
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("name"));
		}
		assertTrue(names.toString(), names.containsAll(List.of("News", "Video", "Photos", "Digest", "Headlines", "#pfw",
			"Insider", "Newsroom", "Features", "About")));
	}

	@Test
	public void debugEmailsDatabaseDumpAndLogsToTheMailLog() throws Exception {
		start();
		PMDebugActivity debug = debug();

		// email() sends to a fixed address and returns the single mail post the server got.
		Map<String, String> dump = email(debug, "Email database");
		assertEquals("Android - pfwinsiderlite - Database Dump", dump.get("subject"));
		assertEquals("pfwinsiderlite_db_dump.json", dump.get("attachment_file_name"));
		JSONObject db = new JSONObject(dump.get("log"));
		// The dump is grouped by database, then by table; News is the first section row.
		JSONArray sections = db.getJSONObject("config_db").getJSONArray("config::section");
		assertEquals("News", sections.getJSONObject(0).getString("name"));

		Map<String, String> logs = email(debug, "Email logs");
		assertEquals("Android - pfwinsiderlite - Debug Logs", logs.get("subject"));
		assertEquals("pfwinsiderlite_debugLog.html", logs.get("attachment_file_name"));
		assertTrue(logs.get("log"), logs.get("log").contains("SUBSCRIPTION HASH: " + uid()));
	}

	@Test
	public void debugChangedServerUrlAndShortnameApplyToTheNextStart() {
		start();
		// The URL is stored in the runtimeStore preferences and takes effect only at the next
		// start.
		change(debug(), "Change server URL", R.id.serverUrl, DEAD_SERVER);
		assertEquals("Server URL changed. Restart the app to use it.", prompt());
		assertEquals(DEAD_SERVER, prefs("runtimeStore").getString("configHostname", null));
		// No uid is stored after the change, and with the server unreachable the next start shows
		// no tabs and records no activation.
		assertNull(uid());
		assertEquals(List.of(), restart());
		assertTrue(server().activations.isEmpty());

		// With a URL the StubServer answers, the restart activates once and home shows the six
		// top-level sections as tabs.
		change(debug(), "Change server URL", R.id.serverUrl, "http://127.0.0.1");
		assertEquals(List.of("News", "Video", "Photos", "Digest", "Insider", "About"), restart());
		assertEquals(1, server().activations.size());

		// With a short name the server has no config for, the restart gives no tabs and no
		// activation.
		change(debug(), "Change shortname", R.id.shortname, "nosuchpub");
		assertEquals("Shortname changed. Restart the app to use it.", prompt());
		assertEquals(List.of(), restart());
		assertTrue(server().activations.isEmpty());
	}

	@Test
	public void debugForceAnalyticsUploadsTheQueue() throws Exception {
		startAndLeaveHome();

		// Uploads at once, so the packet arrives without firing the alarm.
		choose(debug(), "Force analytics");

		assertTrue(eventTypes(new JSONObject(nextPacket())).contains("appBackground"));
	}

	// --- the start and the screens

	private static StubServer server() {
		return AppHarness.server();
	}

	/** Starts from the splash; returns the intent for home once the activation packet is uploaded. */
	private static Intent start() {
		// Waiting for the activation packet before returning stops nextPacket from taking it for
		// the test's own upload.
		server().activations.clear();
		server().analyticsPackets.clear();
		Intent home = AppHarness.startFromSplash();
		AppHarness.idleUntil("activation packet", () -> !server().analyticsPackets.isEmpty());
		server().analyticsPackets.clear();
		return home;
	}

	/** Starts, opens home and leaves it, which queues an "appBackground" event. */
	private static void startAndLeaveHome() {
		// Pausing and stopping home is what queues appBackground; the activity is not destroyed.
		Robolectric.buildActivity(PMHomeActivity.class, start()).setup().pause().stop();
	}

	/** Starts again from the splash (after a debug change); returns the tabs home shows. */
	private static List<String> restart() {
		server().activations.clear();
		PMHomeActivity home = Robolectric.buildActivity(PMHomeActivity.class, AppHarness.startFromSplash()).setup().get();
		// A fixed wait, since no condition can be polled when zero tabs is a valid result.
		AppHarness.idleFor(500);
		List<String> tabs = new ArrayList<String>();
		for (PMTabButton tab : AppHarness.findAll(home.getWindow().getDecorView(), PMTabButton.class)) {
			tabs.add(tab.getText().toString());
		}
		return tabs;
	}

	/** The debug screen, which nothing in the app opens. */
	private static PMDebugActivity debug() {
		return Robolectric.buildActivity(PMDebugActivity.class).setup().get();
	}

	private static void choose(PMDebugActivity debug, String option) {
		ListView list = debug.getListView();
		// Clicks the first row whose text contains the option, then idles so any dialog or started
		// work can run.
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(option));
		AppHarness.idleFor(100);
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				AppHarness.idleFor(100);
				return;
			}
		}
		throw new AssertionError("no " + item + " in the spinner");
	}

	/** Sends the email of that option to an address; returns what the mail-log stand-in got. */
	private static Map<String, String> email(PMDebugActivity debug, String option) {
		// Cleared so the single post asserted below is the one this send produced.
		server().mailPosts.clear();
		choose(debug, option);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailAddress)).setText("dev@velvotro.example");
		dialog.findViewById(R.id.sendButton).performClick();
		// Waits on the success message; the send dialog is expected to be closed by then.
		AppHarness.idleUntil("email result", () -> "Email was sent successfully!".equals(prompt()));
		assertFalse(dialog.isShowing());
		assertEquals(1, server().mailPosts.size());
		Map<String, String> post = server().mailPosts.get(0);
		assertEquals("dev@velvotro.example", post.get("address"));
		// Dismissing the success prompt matters: otherwise a second email() call would find the
		// old message still showing and return before its own send finished.
		click(DialogInterface.BUTTON_POSITIVE);
		return post;
	}

	/** Enters a value in the dialog of that option and confirms it. */
	private static void change(PMDebugActivity debug, String option, int field, String value) {
		choose(debug, option);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(value);
		dialog.findViewById(R.id.okay_button).performClick();
		AppHarness.idleFor(100);
	}

	/** Leaves home and comes back to it, n times. */
	private static void reopen(ActivityController<PMHomeActivity> home, int n) {
		for (int i = 0; i < n; i++) {
			// One full leave-and-return cycle on the same activity instance; the idle below runs
			// once, after all n cycles.
			home.pause().stop().restart().start().resume();
		}
		AppHarness.idleFor(100);
	}

	/** The message of the alert dialog on screen, or null. */
	private static String prompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog stays recorded after it is dismissed, so isShowing decides
		// whether a prompt is on screen.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHarness.idleFor(100);
	}

	/** The email intent the chooser started by the menu wraps. */
	private static Intent chosenEmail(PMHomeActivity home) {
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send email with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		return email;
	}

	// --- analytics

	/** Fires the upload alarm as the alarm manager does; returns once the receiver has re-armed it. */
	private static void fireUploadAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The peeked alarm stays scheduled; the action check makes sure the alarm fired is the
		// analytics one.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("no upload alarm set", alarm);
		assertEquals("com.velvotro.android.pfwinsiderlite.sendAnalytics",
			shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms.fireAlarm(alarm);
		// A later call to this method depends on the re-armed alarm being there.
		AppHarness.idleUntil("upload alarm re-armed", () -> alarms.peekNextScheduledAlarm() != null);
	}

	private static String nextPacket() {
		AppHarness.idleUntil("analytics packet", () -> !server().analyticsPackets.isEmpty());
		// Only the first recorded packet is returned; tests expecting one upload rely on start()
		// having cleared the list.
		return server().analyticsPackets.get(0);
	}

	/** The "type" of each event in the packet, or its "event" if it has no type. */
	private static List<String> eventTypes(JSONObject packet) throws Exception {
		List<String> types = new ArrayList<String>();
		JSONArray events = packet.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			// The fallback to the "event" field lists entries such as activation that carry their
			// name there.
			types.add(event.optString("type", event.getString("event")));
		}
		return types;
	}

	/** The queue as saved in the app's analytics file. */
	private static String savedQueue() throws Exception {
		File file = app().getFileStreamPath(PMAnalyticsEngine.ANALYTICS_FILE);
		// The raw queue file is read as UTF-8 text, so a substring check finds a queued event
		// type.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String uid() {
		// Null means no uid is stored, as before activation or after a server change.
		return prefs("configPrefs").getString("uid", null);
	}
}
