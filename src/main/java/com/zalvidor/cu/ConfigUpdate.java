/*
 * Receives broadcasts and dispatches on the intent action to device maintenance jobs. At boot it
 * seeds the keypad key configuration from an enterprise copy when none exists, sets the capacitive
 * key property on and starts ConfigUpdateService. Export and import actions copy a file between
 * paths given as extras, and a toggle action flips the capacitive key state through ButtonRemap.
 * Four system-settings actions hand off to ExportSystemSettings or ApplySystemSettings. Copy
 * failures are reported as a status broadcast, which relies on mContext being set at the start of
 * onReceive.
 */
package com.zalvidor.cu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.zalvidor.ButtonRemap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ConfigUpdate extends BroadcastReceiver {

	private static final String TAG = "Config-Update";
	private static final String ACTION_EXPORT = "com.zalvidor.cu.ExportConfigFile";
	private static final String ACTION_IMPORT = "com.zalvidor.cu.ImportConfigFile";
	private static final String ACTION_EXPORT_SYSTEM_SETTINGS = "com.zalvidor.cu.create_system_settings";
	private static final String ACTION_IMPORT_SYSTEM_SETTINGS = "com.zalvidor.cu.apply_system_settings";
	private static final String ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS = "com.zalvidor.cu.create_default_system_settings";
	private static final String ACTION_RESTORE_SYSTEM_SETTINGS = "com.zalvidor.cu.restore_system_settings";
	private static final String ACTION_TOGGLE_CAP_KEY_PAD_STATE = "android.intent.action.TOGGLE_CAP_KEY_PAD_STATE";
	private static final String PROP_CAP_KEY_STATE = "sys.touch.capacitive_key_state";
	private static final String CAP_KEY_ON = "true";
	private static final String CAP_KEY_OFF = "false";
	private static final String configXMLPath = "/data/device/settings/keypad/";
	private static final String enterpriseKeyConfigXMLPath = "/enterprise/device/settings/keypad/";
	private static final String configFile = "key-config.xml";
	private static final String STATUS_ERROR = "error";
	
	/**
	 * Set on each onReceive so that sendStatusIntent, called from copyFile and the import path,
	 * has a context to broadcast with.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "!!! got boot complete intent !!!");
			try {
				File dest = new File( configXMLPath + configFile );
				// An existing data copy is never overwritten; the enterprise file is copied only
				// when the data copy is missing and the enterprise copy exists.
				if( !dest.exists() ) {
					File src = new File( enterpriseKeyConfigXMLPath + configFile );
					if( src.exists() ) {
						dest.createNewFile();
						// The false owner-only argument grants read and write to every user, not
						// just the owner.
						dest.setReadable(true, false);
						dest.setWritable(true, false);

						InputStream in = new FileInputStream(src);
						OutputStream out = new FileOutputStream(dest);
						copyFile( in, out );
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// Runs even when the copy above failed, so the key state is set to on at each boot.
			SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_ON);
			/* start the service */
			Intent serviceIntent = new Intent(context, ConfigUpdateService.class);
			context.startService(serviceIntent);
		}
		else if (intent.getAction().equals(ACTION_EXPORT)) {
			Log.i(TAG, "!!! got Key ExportConfigFile Intent !!!");

			String destPath = intent.getStringExtra("destPath");
			String srcPath = intent.getStringExtra("srcPath");

			// Both extras are required; a missing one ends the broadcast silently, without a toast
			// or status intent.
			if (destPath == null || srcPath == null) {
				return;
			}

			try {

				File source = new File( srcPath );
				if( source == null || !source.exists() ) {
					Toast.makeText(context, "Export File - " + srcPath + " - Not Present.", Toast.LENGTH_SHORT).show();
					return;
				}

				File destination = new File(destPath);
				if (destination != null) {

					if (destination.exists()) {
						// Any existing destination is removed and recreated, so the copy starts
						// from an empty file with world read and write bits.
						destination.delete();
					}

					destination.createNewFile();
					destination.setReadable(true, false);
					destination.setWritable(true, false);

					InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(destination);

					copyFile( in, out );
					// Waits 500 ms before checking the destination; the failure toast appears only
					// if the file is missing after the wait.
					Thread.sleep(500);

					if (!destination.exists()) {
						Toast.makeText(context, "File export failed.", Toast.LENGTH_SHORT).show();
					}			
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (intent.getAction().equals(ACTION_IMPORT)) {
			Log.i(TAG, "!!! got Key ImportConfigFile Intent !!!");

			String destPath = intent.getStringExtra("destPath");
			String srcPath = intent.getStringExtra("srcPath");
			int retry = 0;

			if (destPath == null || srcPath == null) {
				return;
			}

			try {

				File source = new File(srcPath);
				if( source == null || !source.exists() ) {
					Toast.makeText(context, "Import File - " + srcPath + " - Not Present.", Toast.LENGTH_SHORT).show();
					return;
				}

				if( source.isFile() ) {

					/* Ensure the source file is readable before we try to read */
					while( retry < 5 ) {
						if( !source.canRead() ) {
							retry += 1;
							Thread.sleep(200);
						}else {
							retry = 0;
							break;
						}
					}
					if( retry != 0 ) {
						Log.d(TAG,"######### Source Path FILE NOT READABLE !!! "+source.getPath()+" EXITING ##########");
						return;
					}

					File destination = new File(destPath);

					if (destination != null) {
						if (destination.exists())
							destination.delete();

						destination.createNewFile();
						destination.setReadable(true, false);
						destination.setWritable(true, false);

						InputStream in = new FileInputStream(source);
						OutputStream out = new FileOutputStream(destination);
						copyFile( in, out );
					}
				}else {
					Log.d(TAG,"######### Source Path NOT A FILE !!! "+source.getPath()+" EXITING ##########" );
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Unlike export, an import failure is also broadcast as an error status carrying
				// the full stack trace.
				sendStatusIntent( STATUS_ERROR, getStackTrace( e ) ); 					
			}
		}
		else if (intent.getAction().equals(ACTION_TOGGLE_CAP_KEY_PAD_STATE)) {
			Log.i(TAG, "!!! got Key ToggleCapKey Intent !!!");

			String curState = SystemProperties.get(PROP_CAP_KEY_STATE);
			// Passes 1 to disableTouchKey when the property reads "true" and 0 otherwise,
			// including when the property is unset and reads as empty.
			if( curState.equals(CAP_KEY_ON) ) {
				ButtonRemap.disableTouchKey(1);
			}else {
				ButtonRemap.disableTouchKey(0);				
			}
			// The property follows the state read back, not the one requested: 1 stores "false", 0
			// stores "true", and any other value leaves it unchanged.
			int newState =  ButtonRemap.getTouchKeyState(); 
			if( 1 == newState ) {
				SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_OFF);
			}
			if( 0 == newState ) {
				SystemProperties.set(PROP_CAP_KEY_STATE, CAP_KEY_ON);
			}
		} else if (intent.getAction().equals(ACTION_EXPORT_SYSTEM_SETTINGS)) {
			Log.i(TAG, "!!! ACTION_EXPORT_SYSTEM_SETTINGS !!!");
			ExportSystemSettings sysSettings = new ExportSystemSettings();
			sysSettings.createSystemConfigurationXml(context, "current");
		} else if (intent.getAction().equals(ACTION_IMPORT_SYSTEM_SETTINGS)) {
			Log.i(TAG, "!!! ACTION_IMPORT_SYSTEM_SETTINGS !!!");
			// Any string other than "restore_system_settings" makes ApplySystemSettings read
			// system-settings.xml, just as "current" above makes the exporter write that file.
			ApplySystemSettings sysSettings = new ApplySystemSettings("new_system_settings");
			sysSettings.ApplySettings(context);
		} else if (intent.getAction().equals(ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS)) {
			Log.i(TAG, "!!! ACTION_CREATE_DEFAULT_SYSTEM_SETTINGS !!!");
			ExportSystemSettings sysSettings = new ExportSystemSettings();
			sysSettings.createSystemConfigurationXml(context, "backup");
		} else if (intent.getAction().equals(ACTION_RESTORE_SYSTEM_SETTINGS)) {
			Log.i(TAG, "!!! ACTION_RESTORE_SYSTEM_SETTINGS !!!");
			ApplySystemSettings sysSettings = new ApplySystemSettings("restore_system_settings");
			sysSettings.ApplySettings(context);
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so the caller must
	 * not reuse them. An IOException is logged and broadcast as an error status, and the finally
	 * block closes the streams again in either case.
	 */
	private void copyFile(InputStream in, OutputStream out)
	{
		byte[] buf = new byte[1024];

		if( buf != null ) {
			try
			{			
				int len;
				while((len = in.read(buf)) != -1){
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			}
			catch (IOException e)
			{
				Log.e(TAG , "IOException error:" + e.toString());
				sendStatusIntent( STATUS_ERROR, getStackTrace( e ) ); 
			}
			finally
			{
				try
				{
					out.close();
					in.close();
				}
				catch (IOException e)
				{
					Log.e(TAG , "IOException error:" + e.toString());
				}
			}
		}
	}

	/**
	 * Renders the throwable's printed stack trace into a string for the status intent's error
	 * extra.
	 */
	private String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * Broadcasts action com.zalvidor.cu.ConfigFileStatus with a status extra; a null or empty
	 * status sends nothing. The error extra is added only for status "error" with non-empty text.
	 */
	private void sendStatusIntent( String status, String error ) {

		if( status == null || status.isEmpty() ) {
			return;
		}

		Intent intentStatus = new Intent( );
		intentStatus.setAction( "com.zalvidor.cu.ConfigFileStatus" );
		intentStatus.putExtra("status", status);
		Log.d(TAG,"###### Sending STATUS Intent. status = "+status+" #######");
		if( status.equals( STATUS_ERROR ) ) {
			if( error != null && !error.isEmpty() ) {
				Log.d(TAG,"###### Error String = "+error+" #######");
				intentStatus.putExtra( "error", error);
			}
		}
		mContext.sendBroadcast( intentStatus );
	}

}
