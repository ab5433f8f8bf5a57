package com.velvotro.android.phoenix.sdk.image;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.phoenix.utility.PMLog;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This is the implementation of the PolarImageEngine class - these are convenience methods 
 * for grabbing an image resource by leveraging the PMImageConstants.HOSTNAME parameter to build
 * the URL to the RESTful image resizing server. 
 * 
 *
 */
public class PolarImageEngine {
	/**
	 * The single instance of this class
	 */
	private static PolarImageEngine _instance = null;
	
	/**
	 * Get the singleton
	 * @return the shared PolarImageEngine
	 */
	public static  PolarImageEngine getInstance() {
		if (_instance == null) {
			_instance = new PolarImageEngine();
		}
		
		return _instance;
	}
	

	
	/**
	 * Build the image resizing resource URL that will handle returning the correctly sized image.
	 * 
	 * Note: the resource URL has to be a valid URI per RFC2396; otherwise null is returned.
	 * @param resourceURL
	 */
	public String buildImageURL(String resourceURL, int width, int height) {
		StringBuffer urlBuffer = new StringBuffer(PMImageConstants.HOSTNAME); 
		
		//Make sure the URI is based on the RFC2396 rules
		URI resourceURI;
		try {
			resourceURI = new URI(resourceURL);
		} catch (URISyntaxException e) {
			PMLog.e("PolarImageEngine/buildImageURL: Malformed image resource URL. Should match RFC 2396 standard -> " + resourceURL);
			e.printStackTrace();
			return null;
		}
		
		//Gotta get the request format right...
		urlBuffer.append(resourceURI.toString());
		
		// A query already present means the width has to be joined with & rather than starting a
		// new query with ?.
		if (resourceURI.getQuery() != null) {
			urlBuffer.append("&w=" + Integer.toString(width));
		}
		else {
			urlBuffer.append("?w=" + Integer.toString(width));
		}
		urlBuffer.append("&h=" + Integer.toString(height));
		
		return urlBuffer.toString();
	}
	
	/**
	 * Build the image resizing resource, and then grab that image into a given WebImageView. The WebImageView widget
	 * will handle asynchronously downloading the image and placing it into the view when downloaded.
	 * @param resourceURL The ready-to-go resource URL for the desired image.
	 */
	public void getImage(String resourceURL, WebImageView imageView, int width, int height) {
		//Image resizing URL
		String url = buildImageURL(resourceURL,width,height);
		
		//Put the URL in the view
		imageView.setImageUrl(url);
		
		//Start the asynchronous load
		imageView.loadImage();
	}
}
