// Stand-in for the Google ads SDK's DoubleClickSpec: an AdSpec naming a DoubleClick ad unit key.
package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DoubleClickSpec implements AdSpec {

	private final String _keyName;

	public DoubleClickSpec(String keyName) {
		_keyName = keyName;
	}

	public List<Parameter> generateParameters(Context context) {
		List<Parameter> parameters = new ArrayList<Parameter>();
		parameters.add(new Parameter("k", _keyName));
		return parameters;
	}
}
