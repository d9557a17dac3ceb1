/*
 * Wraps the settings SQLite database at a given path; the importer updates values by name through
 * it and the exporter reads whole tables through it.
 */
package com.zalvidor.cu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class GetData 
{
	private SQLiteDatabase database;
	private String[] settingsColumns = { "_id", "name", "value"};

	GetData(Context context, String dataBaseLocation) {
		File file = new File(dataBaseLocation);

		// Opens only a file that already exists; otherwise database stays null and close does
		// nothing.
		if (file.exists())
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	public void close() {
		if (database != null)
			database.close();
	}
 
	public void updateValue(String tablename, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);    	
		// Changes every row whose name matches key; with no match, nothing is changed and nothing
		// is inserted.
		database.update(tablename, values, "name=?", new String[] { key }); 
	}

	public Cursor getValue(String table, String key) {
		return database.rawQuery("SELECT * FROM " + table + " WHERE name=?", new String[] { key });
	}

	public Cursor getTable(String table) {
		return database.rawQuery("SELECT * FROM " + table, null);
	}
}
