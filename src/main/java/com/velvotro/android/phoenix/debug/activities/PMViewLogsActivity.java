package com.velvotro.android.phoenix.debug.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMHtmlGenerator;

import java.util.Vector;

public class PMViewLogsActivity extends PMActivity {

    private WebView _logViewer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_log_view);

        _logViewer = (WebView) findViewById(R.id.log_webview);

        Vector<String> logVec = PMLog.getEventLog();
        StringBuilder logs = new StringBuilder();

        // newest entries first
        for (int i = logVec.size() - 1; i >= 0; i--) {
            // Each entry gets its own newline, so the output reads one entry per line, newest at
            // the top.
            logs.append(logVec.get(i) + "\n");
        }

        // App information comes before the log entries inside the wrapper div.
        String html = "<html><head></head><body><div class=\"wrapper\">" + PMLog.getAppInformation() + logs.toString() + "</div></body></html>";

        // The stylesheet text is wrapped in an HTML comment before it is handed to the injector.
        CharSequence css = "<!-- " + getText(R.string.debug_css) + " -->";
        StringBuffer sbCSS = new StringBuffer(css);
        html = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);

        // The HTML is taken inline, so nothing is read from a file or the network; unlike loadData,
        // a '#' or '%' in the log does not cut or garble it.
        _logViewer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
