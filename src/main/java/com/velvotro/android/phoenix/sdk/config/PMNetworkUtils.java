/*
 * Wraps Apache HttpClient for the config SDK: JSON and image GETs share one redirect loop and JSON
 * POSTs have their own, both following redirects up to PMConstants.network.HTTP_REDIRECTS and
 * returning the response body, unzipped when the server marks it gzip. Every request gets the
 * X-Polar device headers from addPolarHeaders before it is sent. Any status other than 200 goes to
 * handleNetworkError, which logs it and returns a Location URI only for 301, 302 and 307; when it
 * returns null the POST path returns null while the GET path throws. sendDebugEmail stands apart,
 * posting a form to a fixed address and reporting only whether the reply was 200.
 */
package com.velvotro.android.phoenix.sdk.config;

import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class PMNetworkUtils {

    /**
     * Target type for Jackson when a 400 or 500 body is read; the setters map the JSON keys id,
     * code, message and resource onto the fields, and toString is used only for logging.
     */
    private static class NetworkError {
        /* JSON object mapper representation. */
        String _id;
        String _code;
        String _message;
        String _resource;

        public void setId(String id) {
            this._id = id;
        }

        public void setCode(String code) {
            this._code = code;
        }

        public void setMessage(String message) {
            this._message = message;
        }

        public void setResource(String resource) {
            this._resource = resource;
        }

        @Override
        public String toString() {
            return "id=" + _id + ", code=" + _code + ", message=" + _message + ", resource=" + _resource;
        }
    }

    public PMNetworkUtils() {
        super();
    }

    /**
     * Method used to perform a HTTP POST and return the content response.
     * @param resourcePath The well formed String URI used to give a particular response.
     * @param parameters The JSON body of the POST.
     * @return A InputStream representing the POST response.
     */
    public static InputStream networkPost(String resourcePath, JSONObject parameters) throws Exception {
        // Set back to true only by a redirect, so a 200 ends the loop after a single pass.
        boolean executeNetworkCall = true;
        String URI = resourcePath;
        HttpResponse response = null;
        HttpEntity entity;
        InputStream responseContent;
        int numOfRedirects = 0;
        Header contentEncoding = null;

        // Worked example: with a limit of 3, the third redirect raises numOfRedirects to 3, the
        // loop stops without requesting that location, and the check after the loop returns null.
        while (executeNetworkCall && (numOfRedirects < PMConstants.network.HTTP_REDIRECTS)) {
            PMLog.v("PMNetworkUtils/networkPost: HTTP POST -> " + URI);
            executeNetworkCall = false;
            // A new client and a new HttpPost are built on each pass, so headers are not carried
            // over between attempts and the JSON body is sent again to each new URI.
            DefaultHttpClient httpclient = new DefaultHttpClient();

            HttpPost post = new HttpPost(URI);
            // parameters must not be null; its toString text is sent as a UTF-8 body.
            StringEntity params = new StringEntity(parameters.toString(), "UTF-8");
            post.setEntity(params);
            post.addHeader("Accept", "application/json");
            // Asking for gzip in a header means DefaultHttpClient hands the body back still
            // compressed, which is why the code after the loop wraps it in a GZIPInputStream.
            post.addHeader("Accept-Encoding", "gzip");
            post.addHeader("Content-type", "application/json");

            // Plant header all x-polar headers with device information.
            addPolarHeaders(post);

            response = httpclient.execute(post);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            if (statusCode == 200) {
                PMLog.v("PMNetworkUtils/status: HTTP 200 OK -> " + resourcePath);
            } else {
                // Every non-200 code reaches here, 204 and 304 included; a null result ends the
                // call with null instead of trying again.
                String redirectURI = handleNetworkError(statusCode, response);
                // This attempt's response is done with, so its connection is released.
                httpclient.getConnectionManager().shutdown();
                if(redirectURI == null) {
                    return null;
                }

                URI = redirectURI;
                ++numOfRedirects;
                executeNetworkCall = true;
            }
        }

        if (numOfRedirects == PMConstants.network.HTTP_REDIRECTS) {
            PMLog.e("PMNetworkUtils: EXCEED NUMBER OF REDIRECTS!");
            responseContent = null;
        } else {
            // On success the client is not shut down, because the returned stream still reads from
            // its open connection; the caller has to read and close it.
            entity = response.getEntity();
            responseContent = entity.getContent();

            // Only a Content-Encoding of gzip, matched without regard to case, triggers unzipping;
            // any other encoding is returned as received.
            contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    responseContent = new GZIPInputStream(responseContent);
                }
            }
        }

        return responseContent;
    }

    /**
     * Helper method to quickly return an image for the given URI.
     */
    public static InputStream networkGetImage(String resourcePath) throws Exception {
        // Building a URI checks the string, so a malformed path throws URISyntaxException before
        // any request is made.
        HttpGet get = new HttpGet(new URI(resourcePath));
        get.addHeader("Accept", "image/*");
        get.addHeader("Accept-Encoding", "gzip");
        get.addHeader("Content-type", "image/*");

        return networkGet(resourcePath, get);
    }

    /**
     * Helper method to quickly return JSON data.
     */
    public static InputStream networkGetJSON(String resourcePath) throws Exception {
        HttpGet get = new HttpGet(new URI(resourcePath));
        get.addHeader("Accept", "application/json");
        get.addHeader("Accept-Encoding", "gzip");
        get.addHeader("Content-type", "application/json");
        return networkGet(resourcePath, get);
    }

    /**
     * Same loop as networkPost, but one HttpGet is reused and moved to each redirect target with
     * setURI, and every failure is thrown instead of returned as null, so callers such as
     * PMConfigSitemapTask see it as an exception.
     */
    private static InputStream networkGet(String resourcePath, HttpGet get) throws Exception{
        boolean executeNetworkCall = true;
        HttpResponse response = null;
        HttpEntity entity;
        InputStream responseContent;

        int numOfRedirects = 0;
        Header contentEncoding = null;

        while (executeNetworkCall && (numOfRedirects < PMConstants.network.HTTP_REDIRECTS)) {
            // Logs the original path on every pass, even after a redirect has moved the request to
            // another URI.
            PMLog.v("PMNetworkUtils/networkGet: HTTP GET -> " + resourcePath);
            executeNetworkCall = false;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Plant header all x-polar headers with device information.
            addPolarHeaders(get);
            response = httpclient.execute(get);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            if (statusCode == 200) {
                PMLog.v("PMNetworkUtils/status: HTTP 200 OK -> " + resourcePath);
            } else {
                String redirectURI = handleNetworkError(statusCode, response);
                // This attempt's response is done with, so its connection is released.
                httpclient.getConnectionManager().shutdown();
                if(redirectURI == null) {
                    throw new Exception("Failed to download content @ " + resourcePath);
                }

                get.setURI(new URI(redirectURI));
                ++numOfRedirects;
                executeNetworkCall = true;
            }
        }

        // Fail if there were too many redirects, otherwise return the payload.
        if (numOfRedirects == PMConstants.network.HTTP_REDIRECTS) {
            PMLog.e("PMNetworkUtils: EXCEED NUMBER OF REDIRECTS!");
            // Reached once the limit of redirects has been followed; with a limit of 3 the third
            // Location is never requested before this throws.
            throw new Exception("Failure to download content due to exceeded number of redirects @ " + resourcePath);
        } else {
            entity = response.getEntity();
            responseContent = entity.getContent();

            contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    responseContent = new GZIPInputStream(responseContent);
                }
            }
        }

        return responseContent;
    }



    /**
     * Error Handler for retrieving remote content given a specific HTTP response code.
     * @param statusCode The status code associated with the HTTP response.
     * @param response The HTTP response used to extract errors or various information aboutthe state of remote resource.
     * @return If applicable the new location of the resource e.g. Redirection (301, 302, 307).
     */
    private static String handleNetworkError(int statusCode, HttpResponse response) throws IllegalStateException, IOException {
        // Returns a URI only for 301, 302 and 307; every other code, listed or not (401, for
        // example), falls through to null, which the callers treat as failure.
        ObjectMapper mapper = new ObjectMapper();
        NetworkError errorJSON;
        HttpEntity entity;
        InputStream stream;
        Header[] locationHeaders;
        Header locationHeader;

        switch (statusCode) {

            case 204:
                PMLog.v("PMNetworkUtils/status: HTTP 204 NO CONTENT");
                break;

            case 301:
                // Grab the location header and proceed with the new location URI
                locationHeaders = response.getHeaders("Location");
                // Needs at least one Location header; with none, getHeaders gives an empty array,
                // the index throws, and the exception leaves the request method.
                locationHeader = locationHeaders[0];
                String URI = locationHeader.getValue();
                PMLog.v("PMNetworkUtils/status: HTTP 301 MOVED PERMANENTLY TO -> " + URI);
                return URI;

            case 302:
                // Grab the location header and proceed with the new location URI
                locationHeaders = response.getHeaders("Location");
                locationHeader = locationHeaders[0];
                URI = locationHeader.getValue();
                PMLog.v("PMNetworkUtils/status: HTTP 302 FOUND -> " + URI);
                return URI;

            case 304:
                PMLog.v("PMNetworkUtils/status: HTTP 304 NOT MODIFED");
                break;

            case 307:
                // Grab the location header and proceed with the new location URI
                locationHeaders = response.getHeaders("Location");
                locationHeader = locationHeaders[0];
                URI = locationHeader.getValue();
                PMLog.v("PMNetworkUtils/status: HTTP 307 TEMPORARY REDIRECT -> " + URI);
                return URI;

            case 400:
                PMLog.e("PMNetworkUtils/status: HTTP 400 BAD REQUEST");
                // The error body is read as JSON into NetworkError; an empty or non-JSON body
                // makes readValue throw an IOException, which goes up to the caller instead of the
                // null result.
                entity = response.getEntity();
                stream = entity.getContent();
                errorJSON = mapper.readValue(stream, NetworkError.class);
                PMLog.e("NetworkError: " + errorJSON.toString());
                break;

            case 403:
                PMLog.e("PMNetworkUtils/status: HTTP 403 FORBIDDEN");
                break;

            case 404:
                PMLog.e("PMNetworkUtils/status: HTTP 404 NOT FOUND");
                break;

            case 406:
                PMLog.e("PMNetworkUtils/status: HTTP 406 NOT ACCEPTABLE");
                break;

            case 408:
                PMLog.e("PMNetworkUtils/status: HTTP 408 REQUEST TIMEOUT");
                break;

            case 410:
                PMLog.e("PMNetworkUtils/status: HTTP 410 GONE");
                break;

            case 415:
                PMLog.e("PMNetworkUtils/status: HTTP 415 UNSUPPORTED MEDIA TYPE");
                break;

            case 500:
                PMLog.e("PMNetworkUtils/status: HTTP 500 INTERNAL SERVER ERROR");
                entity = response.getEntity();
                stream = entity.getContent();
                errorJSON = mapper.readValue(stream, NetworkError.class);
                PMLog.e("NetworkError: " + errorJSON.toString());
                break;

            case 501:
                PMLog.e("PMNetworkUtils/status: HTTP 501 NOT IMPLEMENTED");
                break;

            case 502:
                PMLog.e("PMNetworkUtils/status: HTTP 502 BAD GATEWAY");
                break;

            case 503:
                PMLog.e("PMNetworkUtils/status: HTTP 503 SERVICE UNAVAILABLE");
                break;

            case 504:
                PMLog.e("PMNetworkUtils/status: HTTP 504 GATEWAY TIMEOUT");
                break;
        }

        // If the error could not be resolved return null.
        return null;
    }


    /**
     * Method for adding Polar specific headers to all outgoing HTTP requests.
     * @param httpReq Plant the necessary headers onto this HttpRequestBase.
     */
    private static void addPolarHeaders(HttpRequestBase httpReq) {
        // A null request is skipped; each value is read from the PMAppInfo and PolarConfigEngine
        // singletons on every call, and the screen sizes are sent as decimal strings.
        if(httpReq != null) {
            httpReq.addHeader("X-Polar-App-Version", PMConfigConstants.CONFIG_VERSION);
            httpReq.addHeader("X-Polar-Device-Manufacturer", PMAppInfo.getInstance().getManufacturer());
            httpReq.addHeader("X-Polar-Device-OS-Version", PMAppInfo.getInstance().getOSVersion());
            httpReq.addHeader("X-Polar-Device-Model", PMAppInfo.getInstance().getDevice());
            httpReq.addHeader("X-Polar-Screen-Width", Integer.toString(PMAppInfo.getInstance().getDisplayWidth()));
            httpReq.addHeader("X-Polar-Screen-Height", Integer.toString(PMAppInfo.getInstance().getDisplayHeight()));
            httpReq.addHeader("X-Polar-User", PolarConfigEngine.getInstance().getUID());
            httpReq.addHeader("X-Polar-Carrier", PMAppInfo.getInstance().getCarrier());
        }
    }

    /**
     * Sends a URL-encoded form with the subject, attachment name, a fixed body text, the address
     * and the log contents; any exception, including a network failure, is swallowed and leaves
     * success false.
     */
    public static boolean sendDebugEmail(String emailAddress, String log, String fileName, String subject) {
        boolean success = false;
        try {

            DefaultHttpClient httpclient = new DefaultHttpClient();

            String postURLString = "http://maillog.example/dev/maillog/post.php";

            List<NameValuePair> nameValuePostBody = new ArrayList<NameValuePair>(1);
            nameValuePostBody.add(new BasicNameValuePair("subject",subject));
            nameValuePostBody.add(new BasicNameValuePair("attachment_file_name", fileName));
            nameValuePostBody.add(new BasicNameValuePair("body_text", "See file attached."));
            nameValuePostBody.add(new BasicNameValuePair("address",emailAddress));
            nameValuePostBody.add(new BasicNameValuePair("log",log));

            HttpPost post = new HttpPost(postURLString);

            post.setEntity(new UrlEncodedFormEntity(nameValuePostBody,"UTF-8"));
            HttpResponse response = httpclient.execute(post);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();
            // The connection is released as soon as the status is read, since the response body is
            // never used.
            httpclient.getConnectionManager().shutdown();
            // Only status 200 counts as sent; a redirect or error reply returns false without
            // being followed.
            if (statusCode == 200)
                success = true;

        } catch (Exception e) {

        }

        return success;
    }
}
