/*
 * Drives the app end to end under Robolectric. Each test starts the home screen through AppHarness
 * and clicks a listed stub row to open an article, video, gallery or tweet screen. It then asserts
 * on what that screen renders, stores or sends. Article pages are read through the
 * RecordingWebView shadow set on the class: its recorded urls are polled by loaded for the script
 * that fills a page element. Asynchronous work is waited on with idleUntil rather than fixed
 * delays, and read state is checked straight in the editorial database.
 */
package com.velvotro.android.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.github.droidfu.widgets.WebImageView;
import com.google.ads.GoogleAdView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.editorial.activities.PMArticleActivity;
import com.velvotro.android.phoenix.editorial.activities.PMPhotoGalleryActivity;
import com.velvotro.android.phoenix.editorial.activities.PMPhotoGalleryGridActivity;
import com.velvotro.android.phoenix.editorial.activities.PMVideoPlayerActivity;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterActivity;
import com.velvotro.android.phoenix.utility.PMConstants.twitterPrefs;
import com.velvotro.android.phoenix.views.PMGallery;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The content screens a stub opens (JOBS.md J13-J17): article, video player, gallery, tweet and
 * its actions, each started by clicking the stub row the app lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class ContentScreensJobsTest {

	/**
	 * Runs after every test so content one test replaced through serve, such as an altered feed or
	 * article, is not served to the next test.
	 */
	@After
	public void restore() throws Exception {
		AppHarness.serve(null, null);
	}

	// J13: template, body (html with inline image), primary image, share, a link asks before leaving.
	@Test
	public void articleStubOpensArticleWithBodyPrimaryImageShareAndNavAway() {
		PMHomeActivity home = AppHarness.startHome();
		// clickRow matches a substring of the row's joined texts, so the leading words of a title
		// are enough to pick its row.
		clickRow(AppHarness.find(home, ListView.class), "Spring shows open");
		PMArticleActivity article = AppHarness.next(home, PMArticleActivity.class);

		WebView page = shownPage(article);
		// The template is loaded as data with a base URL, so the last such call carries title,
		// author, date and summary. Body and primary image reach the page later as separate
		// scripts.
		String template = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The expected date is built with the same pattern in the JVM's default time zone, so the
		// check follows whatever zone the test runs in instead of a fixed string.
		String date = DateFormat.format("EEE, MMMM. dd, yyyy h:mm:ss a",
			Date.from(Instant.parse("2012-10-02T18:00:00Z"))).toString();
		assertTrue(template, template.contains("<div class=\"title\">Spring shows open with a packed front row</div>"));
		assertTrue(template, template.contains("<div class=\"author\">Claire Morel</div>"));
		assertTrue(template, template.contains(date));
		assertTrue(template, template.contains("The week starts with three houses on the first day."));

		// loaded waits until the script that sets the content element has been sent, then returns
		// that script, so the checks below are on the HTML it injects.
		String body = loaded(page, "content");
		assertTrue(body, body.contains("Three houses opened the week to a full room."));
		// The inline image URL is matched only up to its w= parameter, leaving the requested width
		// open.
		assertTrue(body, body.contains(
			"<img class=\"phoenix-inline-image\" src=\"http://imageserver.example/images/news/news-1-inline.png?w="));
		String primary = loaded(page, "primaryImage");
		assertTrue(primary, primary.contains("src=\"http://imageserver.example/images/news/news-1-primary.png?w="));
		assertTrue(primary, primary.contains("<div class=\"imgcaption\">The first look of the week.</div>"));

		// The menu is built by hand on a RoboMenu because the share item's visibility is decided
		// in onCreateOptionsMenu, called directly here.
		Menu menu = new RoboMenu(article);
		article.onCreateOptionsMenu(menu);
		assertTrue("the section enables sharing", menu.findItem(R.id.menuitem_share).isVisible());
		shadowOf(article).clickMenuItem(R.id.menuitem_share);
		// Sharing starts a chooser; the SEND intent itself is wrapped inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(article).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the title, an ellipsis, then the article's public URL.
		assertEquals("Spring shows open with a packed front row... http://content.example/articles/news-1.html",
			send.getStringExtra(Intent.EXTRA_TEXT));

		String link = "http://content.example/links/about.html";
		// Calling the WebViewClient directly stands in for tapping a link. Returning true means
		// the page does not load the link, and a confirmation dialog is shown instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		AlertDialog navAway = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(article.getString(R.string.nav_away_title), shadowOf(navAway).getTitle().toString());
		navAway.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The browser intent is started asynchronously after the positive button, so the test
		// idles until one is queued before taking it.
		AppHarness.idleUntil("browser", () -> shadowOf(article).peekNextStartedActivity() != null);
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}

	// J13: next / previous flip through the section (plain body, image with caption) and mark each article read.
	@Test
	public void nextAndPreviousFlipArticlesAndMarkThemRead() {
		PMHomeActivity home = AppHarness.startHome();
		clickRow(AppHarness.find(home, ListView.class), "Spring shows open");
		PMArticleActivity article = AppHarness.next(home, PMArticleActivity.class);
		// Waiting for the first page's image first means the second article has not been opened
		// yet, so its read flag is still 0.
		loaded(shownPage(article), "primaryImage");
		assertEquals(0, readFlag("article", "/articles/news-2.json"));

		// Next shows the section's following article in the flipper and sets its read flag to 1.
		shadowOf(article).clickMenuItem(R.id.menuitem_nextArticle);
		WebView page = shownPage(article);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Backstage at the finale"));
		assertTrue(loaded(page, "content").contains("Models waited in line while the last fittings were made."));
		assertEquals(1, readFlag("article", "/articles/news-2.json"));

		// The third article has a plain body with a separate photo and caption, both injected into
		// the content element.
		shadowOf(article).clickMenuItem(R.id.menuitem_nextArticle);
		String body = loaded(shownPage(article), "content");
		assertTrue(body, body.contains("Green was everywhere on the second day."));
		assertTrue(body, body.contains("news-3-photo.png"));
		assertTrue(body, body.contains("<div class=\"imgcaption\">A deep green coat closed the show.</div>"));

		// Previous steps back one page, to the second article.
		shadowOf(article).clickMenuItem(R.id.menuitem_prevArticle);
		assertTrue(shadowOf(shownPage(article)).getLastLoadDataWithBaseURL().data.contains("Backstage at the finale"));
	}

	// J13: markup in a feed's summary is cleaned like title and author; a plain body is escaped.
	@Test
	public void feedMarkupInSummaryIsCleanedAndPlainBodyIsEscaped() throws Exception {
		// The feed is altered before home starts, so the summary the list and the article template
		// use carries the added markup.
		AppHarness.serve("content/feeds/news.json", AppHarness.read("content/feeds/news.json")
			.replace("Calm before the last walk of the night.", "<h1>Calm</h1> before the <i>last</i> walk."));
		PMHomeActivity home = AppHarness.startHome();
		// The article file is replaced only after home has started, just before its row is
		// clicked.
		AppHarness.serve("content/articles/news-2.json", AppHarness.read("content/articles/news-2.json")
			.replace("Models waited in line while the last fittings were made.", "Sizes 36 < 38 < 40 & up."));
		clickRow(AppHarness.find(home, ListView.class), "Backstage at the finale");
		WebView page = shownPage(AppHarness.next(home, PMArticleActivity.class));

		String template = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The h1 wrapper is dropped while the inline i tags stay, and the summary is followed by a
		// br inside the content div.
		assertTrue(template, template.contains("<div id=\"content\" class=\"maintext\">Calm before the <i>last</i> walk.<br>"));
		// A plain body has its less-than and ampersand signs turned into entities, so the text
		// cannot be read as markup.
		assertTrue(loaded(page, "content").contains("Sizes 36 &lt; 38 &lt; 40 &amp; up."));
	}

	// J13: the article's ad belongs to the article screen, even after another screen made its own ads.
	@Test
	public void articleAdUsesItsOwnScreen() {
		PMHomeActivity home = AppHarness.startHome();
		clickRow(AppHarness.find(home, ListView.class), "Spring shows open");
		PMArticleActivity article = AppHarness.next(home, PMArticleActivity.class);
		PMAdContainer ad = AppHarness.find(article, PMAdContainer.class);
		// The banner loads asynchronously; its first WebImageView is kept to tell it apart from
		// the refreshed one.
		AppHarness.idleUntil("article ad", () -> AppHarness.find(ad, WebImageView.class) != null);
		WebImageView shown = AppHarness.find(ad, WebImageView.class);

		// Building a second article activity from the same intent creates another screen that
		// makes its own ads.
		Robolectric.buildActivity(PMArticleActivity.class, article.getIntent()).setup();
		ad.refreshAd();
		// Waits for a different WebImageView instance, which shows the refresh replaced the
		// banner.
		AppHarness.idleUntil("refreshed ad", () -> AppHarness.find(ad, WebImageView.class) != shown);
		// The new banner must be created with the first article as its context, not the activity
		// built afterwards.
		assertSame(article, AppHarness.find(ad, WebImageView.class).getContext());
	}

	// J14: a video stub plays its mediaHref; a stub without one shows the network error dialog.
	@Test
	public void videoStubPlaysMediaHrefAndNoMediaHrefShowsNetworkError() {
		PMHomeActivity home = AppHarness.startHome();
		clickRow(AppHarness.openTab(home, "Video", ListView.class), "Opening show in two minutes");
		PMVideoPlayerActivity player = AppHarness.next(home, PMVideoPlayerActivity.class);
		VideoView video = (VideoView) player.findViewById(R.id.video_player);
		// The shadow VideoView records the URI set on it, which must be the stub's mediaHref.
		assertEquals("http://content.example/media/video-1.mp4", shadowOf(video).getVideoURIString());
		// Opening the video sets its read flag in the editorial video table.
		assertEquals(1, readFlag("video", "/videos/video-1.json"));
		ListView list = AppHarness.find(home, ListView.class);
		// Refresh rebuilds the list, so a new ListView instance signals the reload is done before
		// the flag is read again.
		shadowOf(home).clickMenuItem(R.id.menuitem_refresh);
		AppHarness.idleUntil("refreshed videos", () -> AppHarness.find(home, ListView.class) != list);
		assertEquals("a refreshed feed keeps the read state", 1, readFlag("video", "/videos/video-1.json"));

		// A viewTag with a video id and section but no media reference opens the player for a stub
		// without mediaHref; it shows the network error dialog instead of playing.
		HashMap<String, String> tag = new HashMap<String, String>();
		tag.put("videoId", "video-1");
		tag.put("sectionId", "200");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PMVideoPlayerActivity.class)
			.putExtra("viewTag", tag);
		Activity noMedia = Robolectric.buildActivity(PMVideoPlayerActivity.class, intent).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(noMedia.getString(R.string.network_error_title), shadowOf(error).getTitle().toString());
	}

	// J15: grid of thumbnails; a cell opens the full gallery at that image; a tap toggles the caption.
	@Test
	public void galleryGridOpensImageWithCaptionAndTapTogglesCaption() {
		PMHomeActivity home = AppHarness.startHome();
		clickRow(AppHarness.openTab(home, "Photos", ListView.class), "Front row, day one");
		PMPhotoGalleryGridActivity grid = AppHarness.next(home, PMPhotoGalleryGridActivity.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		// The grid fills its adapter asynchronously; the gallery has three images.
		AppHarness.idleUntil("grid", () -> cells.getAdapter() != null);
		assertEquals(3, cells.getAdapter().getCount());
		// Waiting until all three cells exist and the last holds a decoded bitmap makes sure
		// thumbnails have loaded before a cell is clicked.
		AppHarness.idleUntil("thumbnail", () -> cells.getChildCount() == 3
			&& ((ImageView) cells.getChildAt(2)).getDrawable() instanceof BitmapDrawable);

		// Clicks position 1, the second cell, so the gallery must open on image 2 of 3.
		cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 0);
		PMPhotoGalleryActivity gallery = AppHarness.next(grid, PMPhotoGalleryActivity.class);
		View caption = gallery.findViewById(R.id.caption_container);
		AppHarness.idleUntil("second image",
			() -> caption.getVisibility() == View.VISIBLE && AppHarness.texts(caption).startsWith("2 "));
		// texts joins the caption's texts with a bar: position, the word of, count, title, caption
		// and credit.
		assertEquals("2 | of | 3 | Front row | Editors in the front row. | Photo desk", AppHarness.texts(caption));

		PMGallery images = (PMGallery) gallery.findViewById(R.id.gallery_view);
		// A tap on the selected image hides the caption; a second tap shows it again.
		images.performItemClick(images.getSelectedView(), 1, 0);
		assertEquals(View.INVISIBLE, caption.getVisibility());
		images.performItemClick(images.getSelectedView(), 1, 0);
		assertEquals(View.VISIBLE, caption.getVisibility());
	}

	// J16: a tweet stub of the Newsroom list opens the tweet with user, name, date, text, thumb and the section's ad.
	@Test
	public void tweetStubOpensTweetWithUserTextThumbAndAd() {
		PMTwitterActivity tweet = openTweet();
		assertEquals("velvotronews", text(tweet, R.id.twitterview_user));
		assertEquals("Velvotro Newsroom", text(tweet, R.id.twitterview_name));
		assertEquals("Our critic's notes from the last day of shows are up", text(tweet, R.id.twitterview_text));
		// The tweet is old enough that its created-at field shows the over-a-year string instead
		// of a relative count.
		assertEquals(tweet.getString(R.string.over_year_ago), text(tweet, R.id.twitterview_created_at));
		ImageView thumb = (ImageView) tweet.findViewById(R.id.twitterview_thumb);
		AppHarness.idleUntil("thumb", () -> thumb.getDrawable() instanceof BitmapDrawable);
		// The section's top ad slot is visible at once; its GoogleAdView turns visible only after
		// the ad loads, hence the wait.
		View topAd = tweet.findViewById(R.id.tweet_top_ad);
		assertEquals(View.VISIBLE, topAd.getVisibility());
		GoogleAdView ad = AppHarness.find(topAd, GoogleAdView.class);
		AppHarness.idleUntil("ad", () -> ad.getVisibility() == View.VISIBLE);
	}

	// J17: retweet, retweet with edit and reply post through the stand-in; saved sign-in; duplicate refused.
	@Test
	public void tweetActionsPostSaveSignInAndRefuseDuplicates() {
		// Clears the server's record of posted tweets so the list checked below holds only this
		// test's posts.
		AppHarness.server().tweetsPosted.clear();
		PMTwitterActivity tweet = openTweet();
		String text = "Our critic's notes from the last day of shows are up";

		SharedPreferences saved = tweet.getSharedPreferences(twitterPrefs.TWITTER_PREFS, Activity.MODE_PRIVATE);
		// The first retweet is posted without saving sign-in, so no user name is stored
		// afterwards.
		post(tweet, R.id.twittermenu_retweet, false);
		assertEquals(tweet.getString(R.string.twitter_post_successful), ShadowToast.getTextOfLatestToast());
		assertNull(saved.getString(twitterPrefs.TWITTER_USER_NAME_KEY, null));
		// This post saves sign-in, which stores the user name and access token in the Twitter
		// preferences.
		post(tweet, R.id.twittermenu_retweetedit, true);
		assertEquals(tweet.getString(R.string.twitter_post_successful), ShadowToast.getTextOfLatestToast());
		// A plain retweet is recorded as RT plus the tweet's id; the edited retweet is recorded as
		// the tweet's text.
		assertEquals(List.of("RT 230000000000000203", text), AppHarness.server().tweetsPosted);

		assertEquals("reader", saved.getString(twitterPrefs.TWITTER_USER_NAME_KEY, null));
		assertEquals("1-standin", saved.getString(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY, null));

		// The reply gets the duplicate-tweet toast and adds nothing to the server's record, so the
		// count stays at 2.
		post(tweet, R.id.twittermenu_reply, true);
		assertEquals(tweet.getString(R.string.error_duplicate_tweet), ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppHarness.server().tweetsPosted.size());
	}

	/**
	 * Newsroom is a sub-tab of Insider, so Insider is opened first. The tweet list is then polled
	 * until the tweet has loaded before its row is clicked.
	 */
	private static PMTwitterActivity openTweet() {
		PMHomeActivity home = AppHarness.startHome();
		AppHarness.openTab(home, "Insider", ListView.class);
		ListView tweets = AppHarness.openTab(home, "Newsroom", ListView.class);
		AppHarness.idleUntil("tweets", () -> AppHarness.rows(tweets).toString().contains("Our critic's notes"));
		clickRow(tweets, "Our critic's notes");
		return AppHarness.next(home, PMTwitterActivity.class);
	}

	/** Opens the dialog of a tweet menu item, signs in as "reader" and posts; waits for the result toast. */
	private static void post(PMTwitterActivity tweet, int menuItem, boolean save) {
		// Toasts are reset first so the wait below sees only this post's result, not a toast from
		// an earlier call.
		ShadowToast.reset();
		shadowOf(tweet).clickMenuItem(menuItem);
		// The menu item opens a sign-in dialog, taken here as the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etxtUserNameShare)).setText("reader");
		((EditText) dialog.findViewById(R.id.etxtPasswordShare)).setText("secret");
		((CheckBox) dialog.findViewById(R.id.chxSaveShare)).setChecked(save);
		dialog.findViewById(R.id.btnPostShare).performClick();
		AppHarness.idleUntil("post result", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Builds each row from the adapter and clicks the first whose texts contain the title. The
	 * views are made fresh with a null convertView, not taken from the screen. When no row
	 * matches, it fails and lists the rows.
	 */
	private static void clickRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (AppHarness.texts(row).contains(title)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title + " in " + AppHarness.rows(list));
	}

	/** The WebView of the article page the flipper shows. */
	private static WebView shownPage(PMArticleActivity article) {
		// Only the flipper's current child is searched, so after next or previous the page found
		// is the one now shown.
		return AppHarness.find(((ViewFlipper) article.findViewById(R.id.article_flipper)).getCurrentView(), WebView.class);
	}

	/** Waits until the page was sent the script that fills the element with this id; returns it unescaped. */
	private static String loaded(WebView page, String elementId) {
		// The RecordingWebView shadow keeps every URL loaded into this page, including the scripts
		// that fill elements.
		List<String> urls = ((AppHarness.RecordingWebView) Shadow.extract(page)).urls;
		String marker = "document.getElementById(\"" + elementId + "\").innerHTML";
		AppHarness.idleUntil(elementId, () -> urls.stream().anyMatch(u -> u.contains(marker)));
		// Returns the first matching script, so if an element were filled twice the earlier
		// content is what gets checked.
		return urls.stream().filter(u -> u.contains(marker)).findFirst().get();
	}

	/**
	 * Returns the read column, 0 or 1 in these tests, for the href in the editorial table named
	 * after the content type.
	 */
	private static int readFlag(String table, String href) {
		Cursor c = PolarEditorialEngine.getInstance().getDBAdapter()
			.query("SELECT read FROM 'editorial::" + table + "' WHERE href = ?", new String[] { href });
		assertNotNull(c);
		int read = c.getInt(0);
		c.close();
		return read;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
