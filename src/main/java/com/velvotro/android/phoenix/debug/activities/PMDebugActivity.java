/*
 * A debug menu screen that turns each resource id in DEBUG_OPTIONS into a list row and, on a
 * click, matches the row text back to an option to open another activity, show a dialog, or
 * broadcast the analytics action. The email dialogs store the dialog and its address box in
 * fields; a background task later reads the address, builds either an HTML log page or a JSON dump
 * of the config and editorial databases, sends it through PMNetworkUtils, then dismisses that
 * dialog and reports the result. The shortname and server dialogs write a value into the
 * "runtimeStore" preferences and then call resetAll, which wipes the tweets, both databases and
 * the config preferences.
 */
package com.velvotro.android.phoenix.debug.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMHtmlGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A debug class to perform various tests.
 *
 */
public class PMDebugActivity extends ListActivity {
	/**
	 * onListItemClick tests these by index 0 to 6, so reordering entries changes which action each
	 * label triggers. Matching is by displayed text, so if two entries resolved to the same
	 * string, only the first branch could ever run.
	 */
	static final int DEBUG_OPTIONS[] = { R.string.view_logs, R.string.search_databases, R.string.email_database, R.string.email_logs, R.string.change_shortname, R.string.force_analytics, R.string.change_url };
	
	/** References to the main databases. */
	private PMDatabaseAdapter 
		_editorialDB,
		_configDB;
	
	/** A reference to the layout inflater. */
	private LayoutInflater _inflater = null;
	
	/** A reference to the change shortname dialog. */
	private Dialog _changeShortname;
	
	/** A reference to the change url dialog. */
	private Dialog _changeServer;
	
	/** A reference to the shortname text box. */
	private EditText _shortname;
	
	/** A reference to the server url text box. */
	private EditText _serverUrl;
	
	/** A reference to the application context. */
	private Context _context = null;
	
	/** An integer mapping on what type of email is to be sent. */ 
	private final int 
		EMAIL_DATABASE		= 1,
		EMAIL_LOGS			= 2;
	
	/**
	 * A reference to the email dialog to dismiss the dialog at the end of the email task. 
	 */
	private Dialog _emailDialogRef;
	
	/**
	 * A reference to the email address. 
	 */
	private EditText _emailAddressView;
	
	/**
	 * Singletons cached in onCreate; the database adapter fields below come from them once and are
	 * reused by resetAll and the dump task.
	 */
	private PolarEditorialEngine editorial = null;
	private PolarConfigEngine config = null;
			
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		_context = this;
        _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        editorial = PolarEditorialEngine.getInstance();
        config = PolarConfigEngine.getInstance();
        _editorialDB = editorial.getDBAdapter();
        _configDB = config.getDBAdapter();

		// The strings keep the order of DEBUG_OPTIONS, so row position and option index line up
		// and the list shows seven rows.
		int numOptions = DEBUG_OPTIONS.length;
		String strings[] = new String[numOptions];
		
		for(int i = 0; i < numOptions; i++) {
			strings[i] = getString(DEBUG_OPTIONS[i]);
		}
		
		setListAdapter(new ArrayAdapter<String>(this, R.layout.debug_list_item, strings));
    }
		
	protected void onListItemClick(ListView l, View v, int position, long id) {
		    super.onListItemClick(l, v, position, id);
		    Object item = this.getListAdapter().getItem(position);
		    String optionSelected = item.toString();
		    Intent i = null;
		    		    
		    // Dialog and broadcast branches leave i null, so only the two activity options reach
		    // startActivity below; a label matching nothing does nothing.
		    if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[0]))) {
		    	i = new Intent(this, PMViewLogsActivity.class);
		    }
		    else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[1]))) {
		    	i = new Intent(this, PMSearchDatabasesActivity.class);
		    }
		    else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[2]))) {
		    	displayEmailDialog(EMAIL_DATABASE);
		    }
		    else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[3]))) {
		    	displayEmailDialog(EMAIL_LOGS);
		    }
		    else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[4]))) {
		    	displayChangeShortnameDialog();
		    }
			else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[5]))) {
				uploadAnalytics();
			}
			else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[6]))) {
				changeServerUrl();
			}
		    
		    if(i != null) {
		    	startActivity(i);
		    }
	}
	
	private void displayChangeShortnameDialog() {
		// A new dialog is built on every click, replacing _changeShortname and _shortname, so the
		// listener acts on the dialog shown most recently.
		_changeShortname = new Dialog(this);
		View shortnameLayout = _inflater.inflate(R.layout.shortname_dialog, null);
		Button okayButton = (Button)shortnameLayout.findViewById(R.id.okay_button);
		okayButton.setOnClickListener(new ShortnameChangeListener());
		_shortname = (EditText)shortnameLayout.findViewById(R.id.shortname);
		_changeShortname.setContentView(shortnameLayout);
		_changeShortname.setTitle("Change Shortname");
		_changeShortname.show();
	}
	
	private void changeServerUrl() {
		_changeServer = new Dialog(this);
		View serverLayout = _inflater.inflate(R.layout.change_url_dialog, null);
		Button okayButton = (Button)serverLayout.findViewById(R.id.okay_button);
		okayButton.setOnClickListener(new ServerChangeListener());
		_serverUrl = (EditText)serverLayout.findViewById(R.id.serverUrl);
		_changeServer.setContentView(serverLayout);
		_changeServer.setTitle("Change Server Url");
		_changeServer.show();
	}
	
	/**
	 * Displays an email dialog to choose the recipient for either an email of logs or of a database dump.
	 * @param option The option (EMAIL_DATABASE, or EMAIL_LOGS) of the desired email.
	 */
	private void displayEmailDialog(final int option) {
		// Both fields are overwritten on each call and read later by the email tasks, so the tasks
		// use whichever dialog and address box were shown most recently.
		_emailDialogRef = new Dialog(this);
		View emailLayout = _inflater.inflate(R.layout.email_dialog, null);
		Button sendButton = (Button)emailLayout.findViewById(R.id.sendButton);
		_emailAddressView = (EditText)emailLayout.findViewById(R.id.emailAddress);
		_emailDialogRef.setContentView(emailLayout);
		
		// Any other option value leaves the send button with no listener; onListItemClick only
		// passes these two constants.
		switch(option) {
			case EMAIL_DATABASE:
				_emailDialogRef.setTitle("Email Database Dump");
				sendButton.setOnClickListener(new DatabaseEmailOnClickListener());
				break;
			case EMAIL_LOGS:
				_emailDialogRef.setTitle("Email Debug Logs");
				sendButton.setOnClickListener(new EmailOnClickListener());
				break;
		}

		_emailDialogRef.show();
	}

    /**
     * Tweets are cleared before that database is closed, and each main database is destroyed
     * before it is closed. The config preferences are then emptied with commit, which writes
     * synchronously, so the reset is on disk when this returns.
     */
    public void resetAll() {
        // Clear the Twitter database.
        PMTwitterDatabase.getInstance().clearTweets();
        PMTwitterDatabase.getInstance().closeDatabase();

        // Clear the databases.
        _editorialDB.destroyDatabase();
        _editorialDB.closeDatabase();
        _configDB.destroyDatabase();
        _configDB.closeDatabase();

        // Clear the shared preferences.
        SharedPreferences prefs = PolarConfigEngine.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // Remove/erase all previous keys from config.
        editor.clear();
        editor.commit();
    }
	
	public void uploadAnalytics() {
		PMLog.v("PMDebugActivity: Forcing analytics upload...");
		
		// Sends the same action string that the splash screen schedules as an alarm thirty seconds
		// after launch, so the upload is triggered now instead of waiting.
		sendBroadcast(new Intent(PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics"));		
	}
	
	/**
	 * An inner class handler for email calls.
	 *
	 */
	public class EmailOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Each click starts a new task instance, since an AsyncTask can be executed only once.
			new EmailLogsTask().execute();
		}
		
		public class EmailLogsTask extends AsyncTask<Void, Void, Boolean> {
			// Read on the UI thread, where the task is made.
			private String _address = _emailAddressView.getText().toString();
			
			@Override
			protected Boolean doInBackground(Void... params) {
				Vector<String> logVec = PMLog.getEventLog(); 
		        StringBuilder logs = new StringBuilder();
		        
		        // Walks the log from its last stored entry to its first, so the newest-stored line
		        // ends up at the top of the page, one entry per line.
		        for (int i = logVec.size() - 1; i >= 0; i--) {
		        	logs.append(logVec.get(i) + "\n");
		        }
		        
		        String html = "<html><head></head><body><div class=\"wrapper\">" + PMLog.getAppInformation() + logs.toString() + "</div></body></html>";
				// The CSS text is wrapped in HTML comment markers before being handed to
				// PMHtmlGenerator for injection into the page.
				String css = "<!-- " + PMDebugActivity.this.getText(R.string.debug_css) + " -->";
		        StringBuffer sbCSS = new StringBuffer(css); 

		        html = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);
		         
				// The boolean returned by sendDebugEmail becomes the result given to
				// onPostExecute.
				return PMNetworkUtils.sendDebugEmail(_address, html.toString(), PMAppConfig.APP_SHORT_NAME + "_debugLog.html", "Android - " + PMAppConfig.APP_SHORT_NAME + " - Debug Logs");
			}
			
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread after the send finishes, dismissing the email dialog the
				// field refers to at that moment, then showing a success or failure message.
				_emailDialogRef.dismiss();
				String emailResultMsg = "";
				
				if(result) {
					emailResultMsg = "Email was sent successfully!";
				}
				else {
					emailResultMsg = "Email was unsuccessful.";
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			    builder.setMessage(emailResultMsg)
			           .setCancelable(false)
			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
			           });
			    
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
	}

	/**
	 * An inner class click listener:  Creates an AsyncTask to handle email calls, or send the user an appropriate error message.
	 *
	 */
	public class DatabaseEmailOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			new DatabaseDumpTask().execute();
		}
		
		public class DatabaseDumpTask extends AsyncTask<Void, Void, Boolean> {
			// Read on the UI thread, where the task is made.
			private String _address = _emailAddressView.getText().toString();
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// Any exception thrown while converting either database, building the root object
				// or sending is caught below and reported as a failed send.
				Boolean sent;
				JSONObject root = new JSONObject();
				JSONObject
					jsonEditorialDB,
					jsonConfigDB;
				
				try {
					// The dump holds two keys, "config_db" and "editorial_db", each containing the
					// JSON form of one database.
					jsonConfigDB	= _configDB.toJSON();
					jsonEditorialDB	= _editorialDB.toJSON();

					root.put("config_db", jsonConfigDB);
					root.put("editorial_db", jsonEditorialDB);
					
					sent = PMNetworkUtils.sendDebugEmail(
								_address, root.toString(), PMAppConfig.APP_SHORT_NAME + "_db_dump.json", "Android - " + PMAppConfig.APP_SHORT_NAME + " - Database Dump"
							);
				} catch(Exception e) {
					PMLog.e("PMDebugActivity: Unable to JSON-ify databases!", e);
					
					sent = false;
				}
				
				return sent;
			}
			
			protected void onPostExecute(Boolean result) {
				// Same result handling as the log task: dismiss the email dialog, then show
				// whether the send succeeded.
				_emailDialogRef.dismiss();
				String emailResultMsg = "";
				
				if(result) {
					emailResultMsg = "Email was sent successfully!";
				}
				else {
					emailResultMsg = "Email was unsuccessful.";
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			    builder.setMessage(emailResultMsg)
			           .setCancelable(false)
			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
			           });
			    
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
	}
	
	public class ServerChangeListener implements View.OnClickListener {
		public void onClick(View v) {
        	   
        	// One builder is used for two dialogs; create() builds from the builder's current
        	// settings, so successAlert keeps the change message even after the builder is reset
        	// for failAlert below.
        	AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        	builder.setMessage(_context.getString(R.string.change_url_change))
        	       .setCancelable(false)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	
        	AlertDialog successAlert = builder.create();
        	
        	builder.setMessage(_context.getString(R.string.change_url_fail))
	       		   .setCancelable(false)
	       		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	       			   public void onClick(DialogInterface dialog, int id) {
	       				   dialog.cancel();
	       		       }
	       		   });
        	
			AlertDialog failAlert = builder.create();
			
			String newUrl = _serverUrl.getText().toString();
			
			if(newUrl != null) {
				try {
					URL urlParse = new URL(newUrl);
					SharedPreferences runtimeStore = getSharedPreferences("runtimeStore", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = runtimeStore.edit();
					
					// The new hostname goes into the "runtimeStore" preferences under
					// "configHostname" before the databases and config preferences are wiped by
					// resetAll.
					editor.putString("configHostname", urlParse.toString());
					editor.commit();
					
					resetAll();
					
					// The server dialog is dismissed only on success; after a parse failure it
					// stays open so another URL can be entered.
					_changeServer.dismiss();
					
					successAlert.show();
				}
				catch(MalformedURLException e) {
					failAlert.show();
				}
			}
			else {
				failAlert.show();
			}
        }
	}
	
	public class ShortnameChangeListener implements View.OnClickListener {
		public void onClick(View v) {        	   
			SharedPreferences runtimeStore = getSharedPreferences("runtimeStore", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = runtimeStore.edit();
			// The text is stored without any check, so an empty box stores an empty shortname
			// under "appShortname".
			String newShortname = _shortname.getText().toString();
			
			if(newShortname != null) {
				editor.putString("appShortname", newShortname);
				editor.commit();
			}
			
			// The reset and confirmation run whether or not a shortname was written, so each press
			// of the button clears the databases and config preferences.
			resetAll();
			
			_changeShortname.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    	builder.setMessage(_context.getString(R.string.shortname_changed))
	    	       .setCancelable(false)
	    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
			
			AlertDialog alert = builder.create();
		    alert.show();
        }

	}
}
