/*
 * Writes the system and secure tables of the settings provider's database as XML under
 * /enterprise/usr/, in the layout ApplySystemSettings reads back. The action picks the file:
 * "backup" writes system-settings-backup.xml and any other value writes system-settings.xml. The
 * file is recreated with owner-only permissions and filled by an XmlSerializer from GetData
 * cursors, and its permissions are set again after closing.
 */
package com.zalvidor.cu;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ExportSystemSettings {
	private static final String TAG = "ExportSystemSettings";
	private static final String mSystemSettingsXML = "system-settings.xml";
	private static final String mDefaultSystemSettingsXML = "system-settings-backup.xml";
	private static final String mXMLPath = "/enterprise/usr/";
	private static final String dataBaseLocation = "/data/data/com.android.providers.settings/databases/settings.db";
	/**
	 * The array order fixes the group order in the output: system first, then secure.
	 */
	private static final String[] dbSettingsTables = {"system" , "secure" };

	public ExportSystemSettings() {
	}

	public void createSystemConfigurationXml(Context context, String action) {
		/* code to extract system settings */
		FileOutputStream fos = null;

		File systemConfigXML = null;
		if (action.equals("backup")) {
			systemConfigXML = new File(mXMLPath + mDefaultSystemSettingsXML);
		} else {
			systemConfigXML = new File(mXMLPath + mSystemSettingsXML);
		}
		GetData database = null;
		Cursor c = null;

		if (systemConfigXML != null) {
			try {
				if (systemConfigXML.exists()) {
					systemConfigXML.delete(); 
				}

				systemConfigXML.createNewFile(); 
				// Clearing the bits for everyone and then setting them owner-only leaves read and
				// write to the owner alone.
				systemConfigXML.setReadable(false, false);
				systemConfigXML.setReadable(true, true);
				systemConfigXML.setWritable(false, false);
				systemConfigXML.setWritable(true, true);
			} catch(IOException ioe) {
				// A creation failure is only logged; whether export goes on is decided by opening
				// the stream below.
				Log.e("IOException","Exception in create new File(");     	
			}

			try {
				fos = new FileOutputStream(systemConfigXML);
				if (fos == null)
					return;

			} catch (FileNotFoundException e) {
				Log.e("FileNotFoundException", e.toString());
				return;
			}

			XmlSerializer serializer = Xml.newSerializer();
			if (serializer == null) { 
				try {
					fos.close();
				} catch(IOException ioe) {
					Log.e("Exception","error occurred while creating xml file");
				}

			} else {
				try {
					serializer.setOutput(fos, "UTF-8");
					serializer.startDocument(null, true);
					serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

					// Resulting shape:
					// <settings.db><system><key>value</key>…</system><secure>…</secure></settings.db>,
					// one element per row, named after its name column.
					serializer.startTag("", "settings.db"); 

					database = new GetData(context, dataBaseLocation);

					if (database == null)
						return;

					for (int i = 0; i < dbSettingsTables.length; i++) {
						serializer.startTag("", dbSettingsTables[i]);

						c = database.getTable(dbSettingsTables[i]);
						if (c == null )
							break;

						while (c.moveToNext()) {
							String key = c.getString(c.getColumnIndex("name"));
							String value = c.getString(c.getColumnIndex("value"));
							// Rows with a null value are left out, so applying the file later does
							// not touch them.
							if (value == null)
								continue;

							serializer.startTag("", key);
							serializer.text(value);
							serializer.endTag("", key);

						}

						serializer.endTag("", dbSettingsTables[i]);
						c.close();
					}
					serializer.endTag("", "settings.db");
					serializer.endDocument();
					serializer.flush();

					if (database != null)
						database.close();

					fos.close();
					systemConfigXML.setReadable(false, false);
					systemConfigXML.setReadable(true, true);
					systemConfigXML.setWritable(false, false);
					systemConfigXML.setWritable(true, true);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the cursor, database and stream on every path, including after an
					// exception partway through a table.
					try {
						if (c != null)
							c.close();
						if (database != null)
							database.close();
						if (fos != null)
							fos.close();
					} catch(Exception ioe) {
						ioe.printStackTrace();
					}
				}
			}		
		}
	}
}
