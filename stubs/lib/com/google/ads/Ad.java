// Stand-in for the Google ads SDK's Ad: what an AdListener is told about. Plain, no network.
package com.google.ads;

public interface Ad {
}
