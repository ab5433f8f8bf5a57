/*
 * Checks the home screen under Robolectric: its root sections shown as tabs and what each kind of
 * section lists. That covers article, video, gallery, container, link and Twitter sections, plus
 * refresh, failed downloads and section ads. Each test may replace served files through serve,
 * then starts home and waits on asynchronous loads with idleUntil. Rows are compared as joined
 * text, and stored state is read back from the editorial and Twitter databases using the app's own
 * SQL resources. The default time zone is set to UTC before each test and restored after it,
 * together with served content, so row dates match fixed strings.
 */
package com.velvotro.android.phoenix;

import static com.velvotro.android.phoenix.AppHarness.find;
import static com.velvotro.android.phoenix.AppHarness.findAll;
import static com.velvotro.android.phoenix.AppHarness.idleUntil;
import static com.velvotro.android.phoenix.AppHarness.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.droidfu.widgets.WebImageView;
import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.views.PMSectionHeader;
import com.velvotro.android.phoenix.views.PMTabButton;
import com.velvotro.android.phoenix.views.PMTabButtonBar;
import com.velvotro.android.phoenix.views.PMViewMoreFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J5-J12: the home screen's tabs and the sections they show, from the splash screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionsJobsTest {

	/**
	 * Date text of rows published on the feeds' main day as formatted in UTC; rows from other days
	 * spell out their own dates.
	 */
	private static final String DATE = "Tuesday, October. 02, 2012";

	/**
	 * Default zone found before a test, kept so restore can put it back.
	 */
	private TimeZone _zone;

	/** The stand-in's dates are in UTC; the rows show them in the default zone. */
	@Before
	public void useUtc() {
		_zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restore() throws Exception {
		TimeZone.setDefault(_zone);
		// Resets content replaced through serve so it does not carry into the next test.
		AppHarness.serve(null, null);
	}

	@Test
	public void homeShowsRootSectionsAsTabsWithTheFirstLoaded() {
		PMHomeActivity home = AppHarness.startHome();

		List<PMTabButton> tabs = findAll(home.getWindow().getDecorView(), PMTabButton.class);
		List<String> names = new ArrayList<String>();
		for (PMTabButton tab : tabs) {
			names.add(tab.getText().toString());
		}
		// Tab names must come out in the sitemap's root order, with only the first tab selected
		// after start.
		assertEquals(Arrays.asList("News", "Video", "Photos", "Digest", "Insider", "About"), names);
		assertTrue(tabs.get(0).isSelected());
		assertFalse(tabs.get(1).isSelected());
		assertTrue(AppHarness.rows(find(home, ListView.class)).contains("Spring shows open with a packed front row | " + DATE));
	}

	@Test
	public void articleFeedIsStoredAndListedWithThumbsAndAMoreFooter() {
		PMHomeActivity home = AppHarness.startHome();

		// All five articles of the feed are stored, though the list shows only three of them.
		assertEquals(Arrays.asList("Spring shows open with a packed front row", "Backstage at the finale",
				"The colour of the season", "Schedule changes for day two", "Street style, first morning"),
				storedArticles(home, "/feeds/news.json"));

		ListView list = find(home, ListView.class);
		// Three rows plus a footer: five stored articles minus three shown leaves 2 more.
		assertEquals(Arrays.asList("Spring shows open with a packed front row | " + DATE,
				"Backstage at the finale | " + DATE, "The colour of the season | " + DATE, "2 more"), AppHarness.rows(list));

		// Row 0 is the top ad. The thumb is the stored 32x32 image, resized by the image server to the
		// 200x200 asked for.
		final WebImageView thumb = (WebImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.article_thumb);
		// The thumb's image loads asynchronously; bitmap returns null until a BitmapDrawable is
		// set.
		idleUntil("thumb", () -> bitmap(thumb) != null);
		assertEquals(200, bitmap(thumb).getWidth());
		assertEquals(200, bitmap(thumb).getHeight());

		// The footer toggles: one click lists the two hidden articles and turns into Show fewer,
		// the next click collapses back.
		PMViewMoreFooter footer = item(list, PMViewMoreFooter.class);
		footer.performClick();
		assertEquals(Arrays.asList("Spring shows open with a packed front row | " + DATE,
				"Backstage at the finale | " + DATE, "The colour of the season | " + DATE,
				"Schedule changes for day two | Monday, October. 01, 2012",
				"Street style, first morning | Monday, October. 01, 2012", "Show fewer"), AppHarness.rows(list));
		footer.performClick();
		// Four rows again: the three articles plus the 2 more footer.
		assertEquals(4, AppHarness.rows(list).size());
		assertEquals("2 more", AppHarness.rows(list).get(3));
	}

	@Test
	public void videoAndGalleryTabsListTheirStubs() {
		PMHomeActivity home = AppHarness.startHome();

		List<String> videos = AppHarness.rows(openTab(home, "Video", ListView.class));
		assertTrue(videos.toString(), videos.contains("Opening show in two minutes | " + DATE));
		assertTrue(videos.toString(), videos.contains("Backstage interview | Monday, October. 01, 2012"));

		List<String> galleries = AppHarness.rows(openTab(home, "Photos", ListView.class));
		// Only the start of the first gallery row is checked, since more text follows its date.
		assertTrue(galleries.toString(), galleries.get(0).startsWith("Front row, day one | " + DATE));
	}

	@Test
	public void containerSectionsStackChildrenOrShowSubTabs() {
		PMHomeActivity home = AppHarness.startHome();

		// Digest stacks its child sections in one list, each headed by a PMSectionHeader item:
		// Headlines with two articles, then #pfw with its tweets, six rows in all.
		ListView digest = openTab(home, "Digest", ListView.class);
		List<String> rows = AppHarness.rows(digest);
		assertEquals(rows.toString(), 6, rows.size());
		assertTrue(digest.getAdapter().getItem(0) instanceof PMSectionHeader);
		assertEquals("Headlines", rows.get(0));
		assertEquals("Week in numbers | " + DATE, rows.get(1));
		assertEquals("Venues announced | Friday, September. 28, 2012", rows.get(2));
		assertTrue(digest.getAdapter().getItem(3) instanceof PMSectionHeader);
		assertEquals("#pfw", rows.get(3));
		assertTrue(rows.get(4), rows.get(4).startsWith("runwaynotes | Front row at the spring shows tonight #PFW"));

		// Insider shows a sub-tab bar instead of a list; Newsroom, the first sub-tab, starts
		// selected, and Features lists its one article.
		PMTabButtonBar insider = openTab(home, "Insider", PMTabButtonBar.class);
		List<PMTabButton> subTabs = findAll(insider, PMTabButton.class);
		assertEquals(2, subTabs.size());
		assertEquals("Newsroom", subTabs.get(0).getText().toString());
		assertEquals("Features", subTabs.get(1).getText().toString());
		assertTrue(subTabs.get(0).isSelected());
		assertEquals(Arrays.asList("A day with a show producer | Sunday, September. 30, 2012"),
				AppHarness.rows(openTab(home, "Features", ListView.class)));
	}

	@Test
	public void aLinearContainerReportsAFailedChildAndLoadsWithoutChildren() throws Exception {
		// Breaking one child feed of Digest makes the whole tab show the not-available text after
		// a network error dialog.
		AppHarness.serve("content/feeds/headlines.json", "not a feed");
		PMHomeActivity home = AppHarness.startHome();
		openTab(home, "Digest", View.class);
		idleUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(home.getString(R.string.network_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(home.getString(R.string.not_available_text), AppHarness.texts(home.findViewById(R.id.tabcontent)));

		// The sitemap is then rewritten so the fourth root section, Digest, has an empty sections
		// array; a fresh home must load it as an empty list rather than an error.
		JSONObject sitemap = new JSONObject(AppHarness.read("config/pfwinsiderlite/sitemap.json"));
		sitemap.getJSONArray("sections").getJSONObject(3).put("sections", new JSONArray());
		AppHarness.serve("config/pfwinsiderlite/sitemap.json", sitemap.toString());
		ListView digest = openTab(AppHarness.startHome(), "Digest", ListView.class);
		assertEquals(List.of(), AppHarness.rows(digest));
	}

	@Test
	@Config(shadows = AppHarness.RecordingWebView.class)
	public void linkSectionShowsAWebViewOfTheDriversUrl() {
		PMHomeActivity home = AppHarness.startHome();
		// Cleared so the check below sees only the WebView this tab creates.
		AppHarness.RecordingWebView.lastLoaded = null;

		LinearLayout holder = openTab(home, "About", LinearLayout.class);
		WebView web = AppHarness.RecordingWebView.lastLoaded;
		assertNotNull(web);
		assertEquals("http://content.example/links/about.html", shadowOf(web).getLastLoadedUrl());
		// The WebView has loaded the section's URL but is not yet in the holder.
		assertNull(find(holder, WebView.class));

		// Calling onPageFinished by hand, as the page finishing would, adds the WebView as the
		// holder's only child.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://content.example/links/about.html");
		assertEquals(1, holder.getChildCount());
		assertSame(web, holder.getChildAt(0));
	}

	@Test
	public void twitterSectionsStoreAndListTweetsAndDropThoseGoneFromTheFeed() throws Exception {
		// Tweet times are set relative to now, so the rows read 10 minutes ago, 3 hours ago and,
		// for 30 hours back, yesterday.
		long now = System.currentTimeMillis();
		String tweetA = tweet(101, "Doors open #pfw", now - 10 * 60000L, "ann");
		String tweetB = tweet(102, "Second look #pfw", now - 3 * 3600000L, "bob");
		String tweetC = tweet(103, "Late review #pfw", now - 30 * 3600000L, "cat");
		AppHarness.serve("twitter/search.json", "{\"results\":[" + tweetA + "," + tweetB + "," + tweetC + "]}");
		PMHomeActivity home = AppHarness.startHome();

		List<String> rows = AppHarness.rows(openTab(home, "Digest", ListView.class));
		// Rows 3 to 6 are the #pfw header and its three tweets, following the Headlines header and
		// its two articles.
		assertEquals(rows.toString(), Arrays.asList("#pfw", "ann | Doors open #pfw | 10 minutes ago",
				"bob | Second look #pfw | 3 hours ago", "cat | Late review #pfw | yesterday"), rows.subList(3, 7));
		assertEquals(3, storedTweets(home, "/sections/digest/pfw"));

		// Serving the search without tweet 102 and refreshing deletes it from storage, 3 down to
		// 2, and drops its row from the list.
		AppHarness.serve("twitter/search.json", "{\"results\":[" + tweetA + "," + tweetC + "]}");
		shadowOf(home).clickMenuItem(R.id.menuitem_refresh);
		idleUntil("tweet 102 deleted", () -> storedTweets(home, "/sections/digest/pfw") == 2);
		idleUntil("refreshed list", () -> !AppHarness.rows(find(home, ListView.class)).contains("bob | Second look #pfw | 3 hours ago"));

		PMTabButtonBar insider = openTab(home, "Insider", PMTabButtonBar.class);
		idleUntil("newsroom", () -> find(insider, ListView.class) != null);
		// The Newsroom tweets come from their own feed; its old tweet shows as over a year ago,
		// and three are stored for that section.
		assertTrue(AppHarness.rows(find(insider, ListView.class)).contains(
				"velvotronews | Our critic's notes from the last day of shows are up | over a year ago"));
		assertEquals(3, storedTweets(home, "/sections/insider/newsroom"));
	}

	@Test
	public void refreshReloadsTheCurrentSection() throws Exception {
		PMHomeActivity home = AppHarness.startHome();

		// A new article on top; the last one is gone from the feed.
		String feed = AppHarness.read("content/feeds/news.json");
		String late = "{\"type\": \"article\", \"id\": \"news-6\", \"href\": \"/articles/news-6.json\", \"title\": \"Late news\","
				+ " \"summary\": \"s\", \"author\": \"a\", \"pubDate\": \"2012-10-03T12:00:00Z\", \"ut\": \"2012-10-03T12:00:00Z\"},";
		// Puts the new article right after the array's opening bracket and removes the line
		// holding news-5, so the feed still has five articles.
		feed = feed.replaceFirst("\\[", "[" + late).replaceFirst(",\\s*\\{[^\\n]*news-5[^\\n]*\\}", "");
		AppHarness.serve("content/feeds/news.json", feed);

		shadowOf(home).clickMenuItem(R.id.menuitem_refresh);
		idleUntil("refreshed news", () -> AppHarness.rows(find(home, ListView.class)).get(0).startsWith("Late news"));
		// After refresh the newest article leads and the list still shows three rows plus 2 more.
		assertEquals(Arrays.asList("Late news | Wednesday, October. 03, 2012",
				"Spring shows open with a packed front row | " + DATE, "Backstage at the finale | " + DATE, "2 more"),
				AppHarness.rows(find(home, ListView.class)));
		assertFalse(storedArticles(home, "/feeds/news.json").contains("Street style, first morning"));
	}

	@Test
	public void aFailedSectionDownloadShowsTheNetworkErrorAndKeepsShownContent() throws Exception {
		PMHomeActivity home = AppHarness.startHome();

		// A broken feed on refresh shows the error dialog but leaves the four rows already shown.
		AppHarness.serve("content/feeds/news.json", "not a feed");
		shadowOf(home).clickMenuItem(R.id.menuitem_refresh);
		idleUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.network_error_title), shadowOf(first).getTitle().toString());
		assertEquals(4, AppHarness.rows(find(home, ListView.class)).size());
		first.dismiss();

		// A tab whose first load fails shows the not-available text in the tab content instead.
		AppHarness.serve("content/feeds/video.json", "not a feed");
		openTab(home, "Video", View.class);
		idleUntil("second error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertEquals(home.getString(R.string.not_available_text), AppHarness.texts(home.findViewById(R.id.tabcontent)));

		// A tab left before its load fails keeps showing the tab chosen since.
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		openTab(home, "Photos", ListView.class);
		// The Video click starts another failing load; Photos is chosen again before its error
		// dialog appears.
		AppHarness.tab(home, "Video").performClick();
		AppHarness.tab(home, "Photos").performClick();
		idleUntil("third error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != second);
		// Once that dialog is up, the tab content must still be the Photos list.
		ListView photos = find(home.findViewById(R.id.tabcontent), ListView.class);
		assertNotNull(photos);
		assertTrue(AppHarness.rows(photos).get(0).startsWith("Front row, day one"));
	}

	@Test
	public void sectionAdsShowAndAMOceanClickOpensTheBrowserAndIsRecorded() throws Exception {
		PMHomeActivity home = AppHarness.startHome();

		// The top ad is an item of the section list's adapter, not a separate view.
		final PMAdContainer top = item(find(home, ListView.class), PMAdContainer.class);
		idleUntil("MOcean banner", () -> top.getVisibility() == View.VISIBLE && find(top, WebImageView.class) != null
				&& bitmap(find(top, WebImageView.class)) != null);
		Bitmap banner = bitmap(find(top, WebImageView.class));
		assertEquals(96, banner.getWidth()); // images/ads/18000-100001.png
		assertEquals(15, banner.getHeight());

		top.performClick();
		// Clicking the banner opens its landing page in the browser.
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://content.example/promo/landing.html?site=18000&zone=100001", browser.getDataString());
		// Clears recorded analytics packets, then sends what is pending so the click event is
		// found among the new packets.
		AppHarness.server().analyticsPackets.clear();
		assertTrue(PMAnalyticsEngine.getInstance().sendAnalytics());
		JSONObject click = AppHarness.event(AppHarness.server().analyticsPackets, "adInteraction");
		assertEquals("click", click.getString("type"));
		assertEquals("top", click.getString("adLocation"));

		// The Video section's ad holds a Google AdView; the Newsroom's below holds a GoogleAdView.
		final PMAdContainer google = item(openTab(home, "Video", ListView.class), PMAdContainer.class);
		idleUntil("Google banner", () -> google.getVisibility() == View.VISIBLE);
		assertNotNull(find(google, AdView.class));

		PMTabButtonBar insider = openTab(home, "Insider", PMTabButtonBar.class);
		idleUntil("newsroom", () -> find(insider, ListView.class) != null);
		final PMAdContainer dart = item(find(insider, ListView.class), PMAdContainer.class);
		idleUntil("DART banner", () -> dart.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, find(dart, GoogleAdView.class).getVisibility());

		// After a refresh rebuilds the Newsroom list, the same ad container must hold exactly one
		// GoogleAdView, not one per load.
		ListView before = find(insider, ListView.class);
		shadowOf(home).clickMenuItem(R.id.menuitem_refresh);
		idleUntil("refreshed newsroom", () -> find(insider, ListView.class) != before);
		assertEquals(1, findAll(dart, GoogleAdView.class).size());
	}

	/**
	 * Returns the first adapter item of the type, such as an ad container or footer; when there is
	 * none, it fails and lists the rows.
	 */
	private static <T> T item(ListView list, Class<T> type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (type.isInstance(list.getAdapter().getItem(i))) {
				return type.cast(list.getAdapter().getItem(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + AppHarness.rows(list));
	}

	private static Bitmap bitmap(WebImageView view) {
		Drawable d = view.getDrawable();
		// Null until the view holds a BitmapDrawable, which lets callers poll for a loaded image.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * Lists stored article titles for a feed href in cursor order, using the app's own section
	 * query; the list is empty when no cursor comes back.
	 */
	private static List<String> storedArticles(PMHomeActivity home, String feed) {
		List<String> titles = new ArrayList<String>();
		Cursor c = PolarEditorialEngine.getInstance().getDBAdapter().query(
				home.getString(R.sqlquery.EditorialSelectAllArticlesBySectionNoLimit), new String[] { feed });
		for (int i = 0; c != null && i < c.getCount(); i++, c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		if (c != null) {
			c.close();
		}
		return titles;
	}

	/**
	 * Counts stored tweets for a section href with the app's own query; 0 when no cursor comes
	 * back.
	 */
	private static int storedTweets(PMHomeActivity home, String sectionHref) {
		Cursor c = PMTwitterDatabase.getInstance().readModels(
				home.getString(R.sqlquery.TwitterSelectAllTweetsForSectionNoLimit), new String[] { sectionHref });
		int count = c == null ? 0 : c.getCount();
		if (c != null) {
			c.close();
		}
		return count;
	}

	private static String tweet(long id, String text, long time, String user) {
		// The date is formatted in US locale in the default zone, which is UTC during these tests.
		// Text and user are inserted without escaping, so they must not contain quotes.
		String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(time);
		return "{\"id\":" + id + ",\"text\":\"" + text + "\",\"created_at\":\"" + date + "\",\"from_user\":\"" + user
				+ "\",\"profile_image_url\":\"http://imageserver.example/images/avatar1.png\"}";
	}
}
