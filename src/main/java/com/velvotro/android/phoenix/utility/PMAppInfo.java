package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Stores information about the current application.
 */

public class PMAppInfo
{
    // Members
    private static PMAppInfo _instance = null;
    /**
     * Carrier fields keep "unknown" unless the telephony service reports a non-empty value.
     */
    private String _carrier = "unknown";
    private String _mnc = "unknown";
    private String _mcc = "unknown";
    private String _model;
    private String _manufacturer;
    private String _osVersion;
    private int _displayHeight;
    private int _displayWidth;
    /**
     * Stays true if the package lookup below fails.
     */
    private boolean _debuggable = true;
    private long _appOpenTime;
    private long _appForegroundTime;
    private String _ua = "";
    private String _sid = "";
    /**
     * 160 is the baseline density; it is replaced by the display's real value in the constructor.
     */
    private int _screenDensity = 160;
    private String _phoneNumber = "";
    private String _appVersion = "";

    // Methods
    /**
     * Constructor for singleton pattern
     * @param context
     * @param packageName: Package name of application
     */
    PMAppInfo(Context context, String packageName)
    {
        // Get display width and height
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Size in pixels for the current orientation at construction time; it is not updated
        // later.
        _displayWidth = display.getWidth();
        _displayHeight = display.getHeight();

        // Get device info
        _model = Build.MODEL;
        _manufacturer = Build.MANUFACTURER;
        _osVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        _screenDensity = dm.densityDpi;

        // Get carrier info
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();
        String carrier = tm.getNetworkOperatorName();
        // A freshly constructed ServiceState is not tied to the device, so the numeric operator
        // read from it may be null and falls back to "".
        ServiceState state = new ServiceState();
        // getLine1Number may return null, which is turned into "" so callers never get null.
        _phoneNumber = tm.getLine1Number();
        if(_phoneNumber == null)
        {
            _phoneNumber = "";
        }
        _sid = state.getOperatorNumeric();
        if(_sid == null)
        {
            _sid = "";
        }
        if(operator != null)
        {
            // First three digits are the MCC, the rest is the MNC
            if(operator.length() >= 3)
            {
                _mcc = operator.substring(0, 3);
                _mnc = operator.substring(3);

                if(_mcc.equals(""))
                {
                    _mcc = "unknown";
                }

                if(_mnc.equals(""))
                {
                    _mnc = "unknown";
                }
            }
        }
        if(carrier != null)
        {
            _carrier = carrier;

            if(_carrier.equals(""))
            {
                _carrier = "unknown";
            }
        }

        // Check if debuggable
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            _debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            // Get version name
            _appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        }
        catch(final PackageManager.NameNotFoundException e)
        {
            PMLog.e("PMAppInfo/init: Unable to locate package name!");
            e.printStackTrace();
        }

        // Create WebView so we can record the User Agent string
        WebView tempWebView = new WebView(context);
        WebSettings ws = tempWebView.getSettings();
        _ua = ws.getUserAgentString();
        tempWebView.destroy();
    }

    /**
     * Get singleton instance
     * @return instance
     */
    public static PMAppInfo getInstance()
    {
        // Null until initialize has run.
        return _instance;
    }

    /**
     * Initializes singleton instance for application. Should only be called once!
     * @param context
     * @param packageName: Package name of application
     */
    public static void initialize(Context context, String packageName)
    {
        // Each call replaces the instance and reads all device values again.
        _instance = new PMAppInfo(context, packageName);
    }

    /**
     * Get application version
     * @return _appVersion
     */
    public String getAppVersion()
    {
        return _appVersion;
    }

    /**
     * Get carrier information
     * @return _carrier
     */
    public String getCarrier()
    {
        return _carrier;
    }

    /**
     * Get MCC
     * @return _mcc
     */
    public String getMCC()
    {
        return _mcc;
    }

    /**
     * Get MNC
     * @return _mnc
     */
    public String getMNC()
    {
        return _mnc;
    }

    /**
     * Get Device
     * @return _model
     */
    public String getDevice()
    {
        return _model;
    }

    /**
     * Get SID
     * @return _sid
     */
    public String getSID()
    {
        return _sid;
    }

    /**
     * Get manufacturer
     * @return _manufacturer
     */
    public String getManufacturer()
    {
        return _manufacturer;
    }

    /**
     * Get OS version
     * @return _osVersion
     */
    public String getOSVersion()
    {
        return _osVersion;
    }

    /**
     * Determine if app has been built in debug mode
     * @return debuggable flag
     */
    public boolean getDebuggable()
    {
        return _debuggable;
    }

    /**
     * Get display height
     * @return _displayHeight
     */
    public int getDisplayHeight()
    {
        return _displayHeight;
    }

    /**
     * Get display width
     * @return _displayWidth
     */
    public int getDisplayWidth()
    {
        return _displayWidth;
    }

    /**
     * Set app open time
     * @param appOpenTime
     */
    public void setAppOpenTime(long appOpenTime)
    {
        // Update the most recent forground time so the analytics knows that the
        // app just now came into forground.
        _appForegroundTime = appOpenTime;
        // Set App open time for time spent calculation.
        _appOpenTime = appOpenTime;
    }

    /**
     * Get app open time
     * @return _appOpenTime
     */
    public long getAppOpenTime()
    {
        return _appOpenTime;
    }

    /**
     * Set app forground time
     * @param appForegroundTime
     */
    public void setAppForegroundTime(long appForegroundTime)
    {
        _appForegroundTime = appForegroundTime;
    }

    /**
     * Get app forground time
     * @return _appForegroundTime
     */
    public long getAppForegroundTime()
    {
        return _appForegroundTime;
    }

    /**
     * Get user agent string
     * @return _ua
     */
    public String getUserAgentString()
    {
        return _ua;
    }

    /**
     * Get screen density
     * @return _screenDensity
     */
    public int getScreenDensity()
    {
        return _screenDensity;
    }

    /**
     * Get phone number
     * @return _phoneNumber
     */
    public String getPhoneNumber()
    {
        return _phoneNumber;
    }
}
