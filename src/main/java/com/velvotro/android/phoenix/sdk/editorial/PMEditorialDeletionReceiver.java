/*
 * Handles a broadcast by deleting, for each href in the "sectionHrefs" string-array extra, every
 * section table row whose sectionHref equals it, through the editorial engine's shared database
 * adapter.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

public class PMEditorialDeletionReceiver extends BroadcastReceiver {

  private String sectionHref;

  @Override
  public void onReceive(Context context, Intent intent) {
    
    
    String[] sectionHrefs = intent.getExtras().getStringArray("sectionHrefs");
    
    
    PMDatabaseAdapter db = PolarEditorialEngine.getInstance().getDBAdapter();
    
    for (int i = 0; i < sectionHrefs.length; i++) {
      
      sectionHref = sectionHrefs[i];

      // The href is bound through the ? placeholder, so its text never becomes part of the SQL.
      db.delete(PMEditorialDBConfig.tableNameConsts.SECTION_TABLE,"sectionHref = ?",new String[]{sectionHref});
    }
    
  }
  
}
