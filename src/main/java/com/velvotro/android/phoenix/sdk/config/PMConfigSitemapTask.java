/*
 * Runs a sitemap refresh off the main thread: it downloads sitemap JSON, records which section ids
 * the config database holds, maps the JSON to a PMConfigSitemapTree with Jackson and lets the tree
 * save itself, then deletes each id still in that set and broadcasts the content hrefs of the
 * deleted sections. The three-argument execute fills the fields that every later step reads and
 * only then starts the AsyncTask. The result reaches the ConfigCallback from onPostExecute, and
 * the database adapter comes from the PolarConfigEngine singleton when the task is started.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.config.models.PMConfigSitemapTree;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class PMConfigSitemapTask extends AsyncTask<Void, Void, Boolean> {
    private Context _context;
    private ConfigCallback _callback;
    private String _sitemapUrl;
    private PMDatabaseAdapter _db;


    /**
     * Use this overload rather than the inherited execute(), which would run with null fields; as
     * with any AsyncTask an instance can be started only once, so each refresh needs a new task.
     */
    public void execute(Context context, String sitemapUrl, ConfigCallback callback) {
        _context = context;
        _sitemapUrl = sitemapUrl;
        _callback = callback;
        _db = PolarConfigEngine.getInstance().getDBAdapter();

        execute(new Void[] {});
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The ids are read before the new sitemap is saved and the same set is handed to save, so
        // it reflects the database as it stood before this refresh; whatever ids remain in it
        // after save returns are culled.
        try {
            // Get the sitemap JSON.
            InputStream response = PMNetworkUtils.networkGetJSON(_sitemapUrl);

            // Get all of the section IDs that we currently have
            Set<Integer> currentSections = getCurrentSectionIds();
            PMConfigSitemapTree sitemapTree = parseSitemap(response);
            sitemapTree.save(_context, currentSections);

            // Delete unused sections
            if (currentSections.size() != 0) {
                // An empty set skips the cull entirely, so no broadcast is sent.
                cullSections(currentSections);
            }
        } catch (Exception e) {
            // A failure in the download, parse, save or cull ends the task with false; deletions
            // already done by a cull that fails part way stay in place.
            PMLog.e("PMConfigSitemapTask/doInBackground: Unable to fetch sitemap!", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        // Runs on the main thread, so callback code may touch the UI; success and failure both
        // report the sitemap URL.
        if (res) {
            _callback.onSuccessfulDownload(_sitemapUrl);
        } else {
            _callback.onFailedDownload(_sitemapUrl);
        }
    }

    private PMConfigSitemapTree parseSitemap(InputStream json) throws IOException {
        // Parse the raw JSON response.
        ObjectMapper mapper = new ObjectMapper();
        // readValue maps the stream straight into the tree object; malformed JSON raises an
        // IOException, which doInBackground turns into a false result.
        return mapper.readValue(json, PMConfigSitemapTree.class);
    }

    private Set<Integer> getCurrentSectionIds() {
        // LinkedHashSet drops repeated ids and keeps them in the order the query returned them.
        Set<Integer> currentIDList = new LinkedHashSet<Integer>();
        Cursor currentSections = _db.query(_context.getString(R.sqlquery.ConfigSelectAllSections), null);

        // A null cursor yields an empty set, which makes doInBackground skip the cull.
        if (currentSections != null) {
            for (int i = 0; i < currentSections.getCount(); i++) {
                // Reads column 0 of each row as the section id, taking one row per pass for
                // getCount passes.
                int id = currentSections.getInt(0);
                currentIDList.add(id);
                currentSections.moveToNext();
            }
            currentSections.close();
        }

        return currentIDList;
    }

    /**
     * Deletes each section row by _id, then broadcasts CONFIG_TO_EDITORIAL_SECTION_CULL with an
     * array of hrefs under "sectionHrefs": the content hrefs of the culled sections, read before
     * their rows go.
     */
    private void cullSections(Set<Integer> sectionsToBeCulled) throws Exception {
        // Hrefs handed to the editorial cache with the cull broadcast
        ArrayList<String> contentHrefs = new ArrayList<String>();
        for (Integer sectionId : sectionsToBeCulled) {
            // The href is looked up before the delete below, while the section row still exists;
            // the id is passed as a string bind argument.
            Cursor driver = _db.query(_context.getString(R.sqlquery.ConfigDriverContentHrefForSection), new String[] {Integer.toString(sectionId)});
            if (driver != null) {
                contentHrefs.add(driver.getString(0));
                driver.close();
            }
            // The table name is written out here rather than taken from
            // tableNameConsts.SECTION_MODEL_TABLE, so renaming that constant does not change this
            // delete.
            _db.delete("config::section", "_id = ?", new String[] {Integer.toString(sectionId)});
        }

        // Broadcast so that the editorial cache can delete the matching editorial content.
        Intent sitemapCulled = new Intent(PMConstants.eventFilters.CONFIG_TO_EDITORIAL_SECTION_CULL);
        // An empty list still produces a zero-length array, so the broadcast always carries the
        // sectionHrefs extra.
        String[] contentHrefArray = contentHrefs.toArray(new String[contentHrefs.size()]);
        sitemapCulled.putExtra("sectionHrefs", contentHrefArray);
        _context.sendBroadcast(sitemapCulled);
    }
}
