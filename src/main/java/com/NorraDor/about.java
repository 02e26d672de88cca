/*
 * Shows the About screen: the app version fills the about_top string, with the product name
 * adjusted for the lite and Mode6 builds, and device and OS details are appended to myOSVersion's
 * existing text. It relies on LL_bare_nav for the title bar, with the menu button hidden, and for
 * the notification posted when the user leaves.
 */
package com.NorraDor;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/** Info on the app and the device it runs on */
public class about extends LL_bare_nav
{
@SuppressWarnings("unused")
private static final String TAG = "NorraDor_prod:About";
private static Constants _misConstants = Constants.getSingletonObject(); // singleton
private globalVars _misGlobals = globalVars.getSingletonObject();

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    BASE_setMyTitle("About NorraDor");

    BASE_set_notification_msgs("LL running", "About option", R.drawable.ll_ico_nuevo, R.drawable.ll_ico_nuevo_m, com.NorraDor.about.class);

    BASE_myTitleHideMenuButton();
    
    TextView aboutTop = (TextView) findViewById(R.id.about_top);
    // If the package lookup or the formatting throws, the header keeps its layout text and the
    // device details are still filled in.
    try
	{
	    String nameXtra = getResources().getString(R.string.about_top, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      // PRO leaves the string as it is; only LITE and MODE6 rewrite it, and each rewrite replaces
      // every occurrence of NorraDor.
      if (globalVars.g_curAppVersion == Constants.LITE)
          nameXtra = nameXtra.replace("NorraDor", "NorraDor lite");
      else if (globalVars.g_curAppVersion == Constants.MODE6)
          nameXtra = nameXtra.replace("NorraDor", "NorraDor Mode6");
      aboutTop.setText(nameXtra);
	}
    catch (Exception e)
    {
    }

    StringBuffer buf = new StringBuffer();
    buf.append("Your Android: [" + Build.DEVICE + "]");
    buf.append("\n\tBOARD ["    + Build.BOARD + "]");
    buf.append("\n\tBRAND ["    + Build.BRAND + "]");
    buf.append("\n\tv" + Build.VERSION.RELEASE + " ");
    buf.append("[Incremental ");
    buf.append(Build.VERSION.INCREMENTAL + " ");
    buf.append(" - SDK " + Build.VERSION.SDK + ")");
    buf.append("\n\tID {"       + Build.ID + "]");

    TextView mTextSample = (TextView) findViewById(R.id.myOSVersion);
    // Appends to the text from the layout instead of replacing it.
    String text = mTextSample.getText() + "\n\n" + buf.toString();
    mTextSample.setText(text);
}

@Override
protected int getLayoutResourceId()
{
    return R.layout.about;
}
}
