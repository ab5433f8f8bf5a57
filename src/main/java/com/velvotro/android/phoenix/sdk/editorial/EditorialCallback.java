/*
 * Receives the resource URL of each finished editorial download, with separate calls for success
 * and failure.
 */
package com.velvotro.android.phoenix.sdk.editorial;

public interface EditorialCallback {
  public void onSuccessfulDownload (String resourceUrl);
  public void onFailedDownload (String resourceUrl);
}
