package com.velvotro.android.phoenix.views.utility;

import android.text.format.DateFormat;

import com.velvotro.android.phoenix.models.PMContentObject;
import com.velvotro.android.phoenix.models.PMEmbed;
import com.velvotro.android.phoenix.models.PMImage;
import com.velvotro.android.phoenix.sdk.image.PolarImageEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.restlet.engine.util.InternetDateFormat;

/**
 * Utility functions for generating html content that can be more easily consumed
 * by a web view.
 */
public class PMHtmlGenerator {

	/**
	 * Inject supplied CSS into global CSS HEAD script block
	 */
	public static String injectCSStoHtml(final String htmlBase, final CharSequence cssInject) {
		// The 6 is the length of "<head>", so the style block opens just after that tag. The match
		// is case-sensitive, so htmlBase must contain a lowercase "<head>".
		int startIndex = htmlBase.indexOf("<head>") + 6;
		String preCSS = htmlBase.substring(0, startIndex);
		String postCSS = htmlBase.substring(startIndex);
		// Order matters here: the style tag is inserted at 0 first, then preCSS is inserted at 0
		// ahead of it. For "<html><head></head>" the split is at 12, giving "<html><head><style
		// type=\"text/css\">css</style></head>".
		StringBuffer inlinecss = new StringBuffer(cssInject.toString());
		inlinecss.insert(0, "<style type=\"text/css\">");
		inlinecss.insert(0, preCSS);
		inlinecss.append("</style>");
		inlinecss.append(postCSS);
		return inlinecss.toString();
	}

	/**
	 * Return html string with various item values populated
	 */
	public static String insertStubIntoTemplate(final HashMap<String, String> stubObj, final InputStream templateObj) {
		// Opens the html, body and wrapper div; the matching closing tags are appended after the
		// loop.
		StringBuffer contents = new StringBuffer("<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" /></head><body><div class=\"wrapper\">");
		String delimited_tpl = PMStringHelper.GetText(templateObj);

		// The template is a "::"-separated list of field names, and output follows template order.
		// Unknown names add nothing, and a repeated name is emitted again.
		String[] tplItems = delimited_tpl.split("::");

		for (int i = 0; i < tplItems.length; i++) {
			String property = tplItems[i];
			// A missing stub key gives a null value, which cleanMarkup passes through;
			// StringBuffer then appends the text "null".
			if (property.equals("title")) {
				String titleFace = stubObj.get("title");
				contents.append(createTitleDiv(titleFace));
			} else if (property.equals("author")) {
				String authorFace = stubObj.get("author");
				contents.append(createAuthorDiv(authorFace));
			} else if (property.equals("publishTime")) {
				// The publishTime template field reads the stub key "pubDate", not "publishTime".
				InternetDateFormat pubDate = new InternetDateFormat(stubObj.get("pubDate"));
				contents.append(createPublishTimeDiv(pubDate));
			} else if (property.equals("summary")) {
				contents.append(createSummaryDiv(stubObj.get("summary")));
			} else if (property.equals("primaryImage")) {
				// No stub value is read here; only an empty placeholder with the id "primaryImage"
				// is written.
				contents.append(createEmptyImageDiv("primaryImage"));
			}
		}

		contents.append("</div></body></html>");

		return contents.toString();
	}

	/**
	 * Generate the HTML code for the article summary
	 */
	public static String createSummaryDiv(final String summary) {
		StringBuffer summaryDiv = new StringBuffer();
		// Add node opening
		summaryDiv.insert(0, "<div id=\"content\" class=\"maintext\">");
		// Add summary
		summaryDiv.append(cleanMarkup(summary));
		// Add node closing
		summaryDiv.append("<br><br></div>");
		return summaryDiv.toString();
	}

	/**
	 * Generate the HTML code for the article title
	 */
	public static String createTitleDiv(final String title) {
		StringBuffer titleDiv = new StringBuffer();
		// Add node opening
		titleDiv.insert(0, "<div class=\"title\">");
		// Add title
		titleDiv.append(cleanMarkup(title));
		// Add node closing
		titleDiv.append("</div>");
		return titleDiv.toString();
	}

	/**
	 * Generate the HTML code for the article author
	 */
	public static String createAuthorDiv(final String author) {
		StringBuffer authorDiv = new StringBuffer();
		// Add node opening
		authorDiv.insert(0, "<div class=\"author\">");
		// Add author
		authorDiv.append(cleanMarkup(author));
		// Add node closing
		authorDiv.append("</div>");
		return authorDiv.toString();
	}

	/**
	 * Generate the HTML code for the publish time. The output has an abbreviated weekday, the full
	 * month name followed by a period, a two-digit day, a four-digit year and a 12-hour time with
	 * AM/PM.
	 */
	public static String createPublishTimeDiv(final InternetDateFormat pubDate) {
		StringBuffer publishTimeDiv = new StringBuffer();
		// Add node opening
		publishTimeDiv.insert(0, "<div class=\"date\"><br>");
		// Add publish time
		publishTimeDiv.append(DateFormat.format("EEE, MMMM. dd, yyyy h:mm:ss a", pubDate.getDate()));
		// Add node closing
		publishTimeDiv.append("<br></div>");
		return publishTimeDiv.toString();
	}

	/**
	 * Generate the HTML code for a list of content items
	 */
	public static String createContentsDiv(final ArrayList<PMContentObject> content) {
		StringBuffer contentsDiv = new StringBuffer();
		// content must be non-null. Types are matched exactly and case-sensitively, and any type
		// not listed adds nothing.
		for (PMContentObject item : content)
		{
			if (item.getType().equals("html")) {
				// html items are not passed through cleanMarkup; only their inline image
				// placeholders are rewritten.
				contentsDiv.append(embeddify(item));
			} else if (item.getType().equals("plain")) {
				// Plain text is entity-escaped, so any markup characters show as literal text.
				contentsDiv.append(Entities.escape(item.getData()));
			} else if (item.getType().equals("image")) {
				PMImage imageMeta = item.getMeta();
				contentsDiv.append(createImageDiv(imageMeta));
			} else if (item.getType().equals("video")) {
			}
		}

		return contentsDiv.toString();
	}

	/**
	 * Generate the HTML code for the content image
	 */
	public static String createImageDiv(final PMImage imageObj) {
		StringBuffer	imageDiv = new StringBuffer();
		// Add node opening
		imageDiv.insert(0, "<div class=\"imagefield\"><br>");
		// Add image source
		int width = (int)(PMAppInfo.getInstance().getDisplayWidth() * 0.80);
		int height = (int)(PMAppInfo.getInstance().getDisplayHeight() * 0.80);
		String imageURL = PolarImageEngine.getInstance().buildImageURL(imageObj.getHref(), width, height);
		// The tag is built as a jsoup Element, so outerHtml escapes the URL when it writes the src
		// attribute.
		Element imageTag = new Element(Tag.valueOf("img"), "");
		imageTag.attr("src", imageURL);
		imageTag.attr("alt", "image");
		imageDiv.append(imageTag.outerHtml());
		// Add caption (if any)
		if (imageObj.getCaption() != null && imageObj.getCaption().length() > 0) {
			// Caption and attribution are written only when non-null and non-empty. Each is
			// limited to basic formatting markup, so images and scripts are removed from them.
			imageDiv.append("<div class=\"imgcaption\">");
			imageDiv.append(cleanMarkup(imageObj.getCaption()));
			imageDiv.append("</div>");
		}
		// Add attribution (if any)
		if (imageObj.getAttribution() != null && imageObj.getAttribution().length() > 0) {
			imageDiv.append("<div class=\"imgattribution\">");
			imageDiv.append(cleanMarkup(imageObj.getAttribution()));
			imageDiv.append("</div>");
		}
		// Add node closing
		imageDiv.append("<br></div>");
		return imageDiv.toString();
	}

	/**
	 * Generate an empty image placeholder with the given id
	 */
	public static String createEmptyImageDiv(final String id) {
		StringBuffer imageDiv = new StringBuffer();
		// Add node opening
		imageDiv.insert(0, "<div id=\"" + id + "\" class=\"imagefield\"><br>");
		// Add node closing
		imageDiv.append("<br></div>");
		return imageDiv.toString();
	}


	/**
	 * Limit a feed-supplied html fragment to basic text formatting markup
	 */
	private static String cleanMarkup(final String value) {
		// Null passes through as null. Otherwise only the basic whitelist of text tags and links
		// survives; images and scripts are dropped.
		return value == null ? null : Jsoup.clean(value, Whitelist.basic());
	}

	/**
	 * Replace inline image placeholders in the content's html with image tags
	 */
	private static String embeddify(PMContentObject contentItem)
	{
		// Create storage for output
		StringBuffer html = new StringBuffer();
		// Grab any inline embedded objects
		Hashtable<String, PMEmbed> embeddedObjects = contentItem.getEmbed();
		// If we dont have any inline objects, just output the raw html
		if (embeddedObjects == null) {
			// A null embed table emits the data exactly as supplied. An empty table still goes
			// through the parsed DOM and is re-serialized.
			html.append(contentItem.getData());

			// Otherwise we have inline objects we need to wire up
		} else {
			// Grab the parsed DOM for this content object
			Document doc = contentItem.getParsedDOM();
			// Find any inline placeholders
			Elements embedDivs = doc.select("div.phoenix-inline-image");
			// Go through the list
			for (Element inlineDiv : embedDivs) {
				// Grab a copy of this item's id in this HTML doc
				String embedId = inlineDiv.attr("id");
				// If we have embed id's
				if (embedId != null) {
					// See if it exists in lookup table
					PMEmbed currentEmbedObj = embeddedObjects.get(embedId);
					// If it exists (which it should, this is just a failsafe)
					if (currentEmbedObj != null) {
						// Grab a copy of the embedded object
						PMImage embedImage = currentEmbedObj.getImageObj();
						// Build the URL for this image
						int width = (int)(PMAppInfo.getInstance().getDisplayWidth() * 0.80);
						int height = (int)(PMAppInfo.getInstance().getDisplayHeight() * 0.80);
						// Inline images use the same 80% display sizing as createImageDiv. A
						// placeholder whose id is not in the table is left in place unchanged.
						String imageURL = PolarImageEngine.getInstance().buildImageURL(embedImage.getHref(), width, height);

						// Build HTML tag to input for placeholder
						Element newInlineDiv = new Element(Tag.valueOf("div"), "");
						// The replacement uses the same imagefield class as createImageDiv. The
						// selection is a list built before the loop, so replacing nodes does not
						// disturb the iteration.
						newInlineDiv.addClass("imagefield");
						Element inlineImg = new Element(Tag.valueOf("img"), "");
						// The img keeps the placeholder class, but it is an img, not a div, so it
						// no longer matches the div.phoenix-inline-image selector.
						inlineImg.addClass("phoenix-inline-image");
						inlineImg.attr("src", imageURL);
						newInlineDiv.appendChild(inlineImg);

						// Overwrite the placeholder
						inlineDiv.replaceWith(newInlineDiv);
					}
				}
			}

			// Output any regurgitated DOM content
			html.append(doc.toString());

		}

		// Return the text in the temp storage
		return html.toString();
	}
}
