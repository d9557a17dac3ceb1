/*
 * Applies saved settings from an XML file under /enterprise/usr/ to the system and secure tables
 * of the settings provider's SQLite database. The constructor picks the regular or the backup file
 * through a shared static flag. ApplySettings then streams that file through a pull parser and
 * turns each leaf element into a row update through GetData.
 */
package com.zalvidor.cu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplySystemSettings {
	private static final String TAG = "ApplySystemSettings";
	private static final String mSystemSettingsXML = "system-settings.xml";
	private static final String mSystemSettingsBackupXML = "system-settings-backup.xml";
	private static final String mXMLPath = "/enterprise/usr/";
	private static final String DATABASE = "settings.db";
	private static final String systemSettingsDbLocation = "/data/data/com.android.providers.settings/databases/settings.db";
	/**
	 * Static, so every instance shares it, and the latest constructor call decides which file
	 * ApplySettings reads.
	 */
	private static boolean restore = false;

	public ApplySystemSettings(String action) {
		// Only the exact string "restore_system_settings" selects the backup file; null or any
		// other action selects system-settings.xml.
		if (action != null && action.equals("restore_system_settings")) {
			restore = true;
		} else {
			restore = false;
		}
	}

	public void ApplySettings(Context context) {
		FileInputStream filestream = null;
		GetData database = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			if (factory == null) {
				return;
			}
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			if (xpp == null) {
				return;
			}

			if (restore) {
				filestream = new FileInputStream(new File(mXMLPath + mSystemSettingsBackupXML));

			} else {
				filestream = new FileInputStream(new File(mXMLPath + mSystemSettingsXML));
			}

			if (filestream == null) {
				return;
			}

			xpp.setInput(filestream, "UTF-8");
			String key = "";
			String value = "";
			String settingsGroup = null;

			int eventType = xpp.getEventType();
			database = new GetData(context, systemSettingsDbLocation);

			if (database == null) {
				return;
			}

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					key  = xpp.getName();

					// The root settings.db element carries no value and is stepped over.
					if (key.equals(DATABASE)) {
						eventType = xpp.next();
						continue;
					} else if (key.equals("system") || key.equals("secure")) {
						// A group tag names the table that the leaf elements after it update, e.g.
						// secure.
						settingsGroup = key;
						eventType = xpp.next();
						continue;
					} else {
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the next() below moves past it; for
						// <system><screen_brightness>102</screen_brightness></system> this sets
						// value 102 on the system row named screen_brightness.
						value = xpp.nextText();
						database.updateValue(settingsGroup, key, value );
					}
				}
				eventType = xpp.next();
			}

		} catch (XmlPullParserException xppe) {
			Log.e(TAG , "XmlPullParserException error:" + xppe.toString());
		} catch (Exception e) {
			Log.e(TAG , "Exception error:" + e.toString());
		} finally { 
			if (filestream != null) {
				try {
					filestream.close();
					database.close();
				} catch (Exception e) {
					Log.e(TAG , "Exception error:" + e.toString());
				}
			}
		}
	}
}
