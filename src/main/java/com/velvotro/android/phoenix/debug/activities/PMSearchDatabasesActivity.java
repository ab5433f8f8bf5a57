/*
 * Debug screen that dumps one table from either the editorial or the config database as JSON into
 * a WebView. Choosing a database in the first spinner fills the second spinner with that
 * database's table names. Choosing a table records its name. The search button then starts a
 * background task that reads the chosen table and hands the JSON to the page through a JavaScript
 * bridge. The listeners and the task share only the two selection fields, so a search uses
 * whatever was last selected.
 */
package com.velvotro.android.phoenix.debug.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.config.PMConfigDBConfig;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PMEditorialDBConfig;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class PMSearchDatabasesActivity extends Activity {

    private WebView _jsonViewer = null;
    private String _databaseSelection = "";
    private String _tableSelection = "";
    private Context _context = null;
    /**
     * These labels must match the "Config" and "Editorial" string checks in the listener and the
     * search task, or a choice maps to the wrong database.
     */
    private final String[] database_names = new String[]{"Editorial", "Config"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_dump_layout);

        // Kept so the inner listener can build an ArrayAdapter, since inside the listener "this"
        // refers to the listener, not the activity.
        _context = this;

        populateChoiceContent();

        _jsonViewer = (WebView) findViewById(R.id.json_webview);
        // JavaScript must be on for the loaded template page to call the bridge added in
        // onPostExecute.
        _jsonViewer.getSettings().setJavaScriptEnabled(true);
    }

    private void populateChoiceContent() {
        Spinner databaseSpinner = (Spinner) findViewById(R.id.databaseSpinner);
        ArrayAdapter<String> databaseAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, database_names);
        databaseSpinner.setAdapter(databaseAdapter);

        databaseSpinner.setOnItemSelectedListener(new DatabaseOnItemSelectedListener());

        Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new SearchClickListener());
    }

    public class JSONViewerJavascriptInterface {

        private String _json = "";

        JSONViewerJavascriptInterface(String json) {
            _json = json;
        }

        /**
         * Without this annotation, page JavaScript cannot call the method on Android 4.2 and
         * later.
         */
        @JavascriptInterface
        public String getData() {
            return _json;
        }
    }

    public class DatabaseSearchTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The choice is made on the background thread from the field as it stands when the
            // task runs.
            PMDatabaseAdapter db = _databaseSelection.equals("Config")
                    ? PolarConfigEngine.getInstance().getDBAdapter() : PolarEditorialEngine.getInstance().getDBAdapter();
            JSONArray rows = db.getJSONFromTable(_tableSelection);
            // A null result becomes "[]", so the page always receives a JSON array string.
            return rows == null ? "[]" : rows.toString();
        }

        @Override
        protected void onPostExecute(String json) {
            // The bridge is added before loadUrl because an added interface only shows up in pages
            // loaded after the call.
            _jsonViewer.addJavascriptInterface(new JSONViewerJavascriptInterface(json), "db_dump");
            _jsonViewer.loadUrl("file:///android_asset/json_view_template.html");
        }
    }

    public class DatabaseOnItemSelectedListener implements OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View v,
                                   int pos, long row) {
            _databaseSelection = parent.getItemAtPosition(pos).toString();

            ArrayList<String> tableNames = null;

            if (_databaseSelection.equals("Config"))
                tableNames = PMConfigDBConfig.tableNames;
            else if (_databaseSelection.equals("Editorial"))
                tableNames = PMEditorialDBConfig.tableNames;

            String[] tableNamesArray = tableNames.toArray(new String[tableNames.size()]);

            Spinner tableSpinner = (Spinner) findViewById(R.id.tableSpinner);
            ArrayAdapter<String> tableAdapter = new ArrayAdapter<String>(_context,
                    android.R.layout.simple_spinner_item, tableNamesArray);
            tableSpinner.setAdapter(tableAdapter);

            // A fresh table listener is attached each time the table list is rebuilt for a newly
            // chosen database.
            tableSpinner.setOnItemSelectedListener(new TableOnItemSelectedListener());
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    public class TableOnItemSelectedListener implements OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View v,
                                   int pos, long row) {
            _tableSelection = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    public class SearchClickListener implements OnClickListener {
        public void onClick(View v) {
            // A new task is made per click because an AsyncTask instance can be executed only
            // once.
            new DatabaseSearchTask().execute();
        }
    }
}
