package com.velvotro.android.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.core.activities.PMSplashActivity;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.views.PMTabButton;
import com.velvotro.android.phoenix.views.PMTabButtonBar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import standin.StubServer;

/**
 * Starts the app as the device would (the launcher activity, then whatever it opens) against the
 * server stand-in, and finds what the screens show.
 */
public final class AppHarness {

	/**
	 * The path is relative to the working directory of the test run.
	 */
	public static final Path DATA = Paths.get("stubs/data");

	private static StubServer server;

	private AppHarness() {
	}

	/** The server stand-in, serving stubs/data unless a test asked for other data. */
	public static synchronized StubServer server() {
		// The server starts on first use and is then shared by every test in the JVM.
		if (server == null) {
			server = StubServer.start(DATA);
		}
		return server;
	}

	/** Serves a copy of stubs/data in which one file is replaced; null restores stubs/data. */
	public static synchronized StubServer serve(String file, String content) throws IOException {
		// A null file serves stubs/data itself, with no copy.
		Path dir = DATA;
		if (file != null) {
			dir = Files.createTempDirectory("standin-data");
			// The copy is modified, so stubs/data itself never changes.
			copy(DATA, dir);
			Files.write(dir.resolve(file), content.getBytes("UTF-8"));
		}
		if (server != null) {
			// Only one server runs at a time; the old one stops before the new one starts.
			server.stop();
		}
		server = StubServer.start(dir);
		return server;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before its files are copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	public static String read(String file) throws IOException {
		return new String(Files.readAllBytes(DATA.resolve(file)), "UTF-8");
	}

	/** Idles the main looper until the condition holds, for at most 30 seconds. */
	public static void idleUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// idle runs the queued main-looper tasks, and the sleep gives background threads time
			// to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs the tasks posted by the work that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a while, letting background work land. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is on wall-clock time, so the looper runs for at least millis.
		idleUntil("time", () -> System.currentTimeMillis() >= end);
	}

	/** Launches the splash screen and waits until it has started the next activity. */
	public static Intent startFromSplash() {
		server();
		ActivityController<PMSplashActivity> splash = Robolectric.buildActivity(PMSplashActivity.class).setup();
		Activity activity = splash.get();
		// peek leaves the intent in place; getNextStartedActivity below takes it.
		idleUntil("splash to open home", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Splash, then the home screen it opens, with its first tab loaded. */
	public static PMHomeActivity startHome() {
		Intent next = startFromSplash();
		// Home is built from the splash's own intent, so its extras arrive as on a device.
		PMHomeActivity home = Robolectric.buildActivity(PMHomeActivity.class, next).setup().get();
		idleUntil("first tab", () -> find(home, ListView.class) != null);
		return home;
	}

	/** Clicks the tab with that name and waits until its bar shows a view of the given type. */
	public static <T extends View> T openTab(Activity activity, String name, Class<T> shows) {
		PMTabButton tab = tab(activity, name);
		tab.performClick();
		View bar = tab;
		// The tab must sit inside a PMTabButtonBar; otherwise getParent eventually returns null
		// and the cast loop fails.
		while (!(bar instanceof PMTabButtonBar)) {
			bar = (View) bar.getParent();
		}
		// The search is limited to this bar's content, so views of other bars do not match.
		View content = bar.findViewById(R.id.tabcontent);
		idleUntil("tab " + name, () -> find(content, shows) != null);
		return find(content, shows);
	}

	/** The tab button with that name. */
	public static PMTabButton tab(Activity activity, String name) {
		for (PMTabButton tab : findAll(activity.getWindow().getDecorView(), PMTabButton.class)) {
			// The text must match exactly, and the first matching tab wins.
			if (tab.getText().toString().equals(name)) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** The next activity that this one started, built and set up. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// This takes the intent, so each call returns the next activity that was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends View> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	public static <T extends View> T find(View root, Class<T> type) {
		List<T> all = findAll(root, type);
		// The first match is in depth-first order, and the root itself counts.
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	/** The rows a list shows, ads left out, each as the texts of its text views joined by " | ". */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Ads are skipped by item type. getView with a null convertView builds a fresh row.
			if (!(list.getAdapter().getItem(i) instanceof PMAdContainer)) {
				rows.add(texts(list.getAdapter().getView(i, null, list)));
			}
		}
		return rows;
	}

	/**
	 * Keeps every URL a WebView is asked to load, unescaped, and the WebView loaded last:
	 * Robolectric runs no page, so neither the scripts nor onPageFinished happen by themselves.
	 * Like the platform, it refuses a client set off the UI thread.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static WebView lastLoaded;
		public final List<String> urls = new ArrayList<String>();

		@RealObject
		private WebView _real;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// URLs are kept unescaped, so tests can compare them with plain text.
			urls.add(StringEscapeUtils.unescapeJavaScript(url));
			super.loadUrl(url);
			// This is set after the load, so it names the WebView whose URL was just recorded.
			lastLoaded = _real;
		}

		@Implementation
		@Override
		protected void setWebViewClient(WebViewClient client) {
			// A call from any other looper throws, as on a device.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
			}
			super.setWebViewClient(client);
		}
	}

	/** The first event of that name in the analytics packets. */
	public static JSONObject event(List<String> packets, String name) throws JSONException {
		// Packets are searched in order, and within a packet events are searched in order.
		for (String packet : packets) {
			JSONArray events = new JSONObject(packet).getJSONArray(PMConstants.analytics.EVENTS);
			for (int i = 0; i < events.length(); i++) {
				if (name.equals(events.getJSONObject(i).optString("event"))) {
					return events.getJSONObject(i);
				}
			}
		}
		throw new AssertionError("no " + name + " event in " + packets);
	}

	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		for (TextView t : findAll(view, TextView.class)) {
			// Only visible, non-empty texts count. For example, "Title" and "Author" give "Title |
			// Author".
			if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(t.getText());
			}
		}
		return sb.toString();
	}
}
