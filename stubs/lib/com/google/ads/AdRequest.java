// Stand-in for the Google ads SDK's AdRequest: the keywords of one banner request.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR
	}

	private final Set<String> _keywords = new LinkedHashSet<String>();

	public AdRequest addKeyword(String keyword) {
		_keywords.add(keyword);
		return this;
	}
}
