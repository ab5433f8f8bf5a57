// Stand-in for the Google ads SDK's AdSpec: what a GoogleAdView request is made of, as name/value
// parameters.
package com.google.ads;

import android.content.Context;

import java.util.List;

public interface AdSpec {

	List<Parameter> generateParameters(Context context);

	public static class Parameter {
		public final String name;
		public final String value;

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
