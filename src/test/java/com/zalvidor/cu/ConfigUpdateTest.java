/*
 * Sends the app's broadcasts and checks what each one does directly: boot copying the enterprise
 * key config, export and import copies, the capacitive key toggle, and the system settings export,
 * backup, apply and restore against the settings database that Launcher builds from settings.sql.
 * Most tests use device.send, which runs the main looper and starts requested services before it
 * returns. The boot test instead calls sendBroadcast and idles the looper itself, so the service
 * request stays queued and can be inspected.
 */
package com.zalvidor.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemProperties;

import com.zalvidor.ButtonRemap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigUpdateTest extends DeviceTestCase {

	/**
	 * The tests give both actions their srcPath and destPath extras through copy().
	 */
	private static final String EXPORT = "com.zalvidor.cu.ExportConfigFile";
	private static final String IMPORT = "com.zalvidor.cu.ImportConfigFile";
	private static final String TOGGLE = "android.intent.action.TOGGLE_CAP_KEY_PAD_STATE";

	/**
	 * A second boot with an invalid enterprise file must leave KEYPAD holding the first copy.
	 */
	@Test
	public void bootCopiesTheEnterpriseKeyConfigOnceAndAsksForTheService() throws Exception {
		write(ENTERPRISE_KEYPAD, valid());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(valid(), read(KEYPAD));
		assertEquals("true", SystemProperties.get("sys.touch.capacitive_key_state"));
		// The start request is still queued because nothing called device.pump, which would have
		// taken it to start the service.
		assertEquals(ConfigUpdateService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		write(ENTERPRISE_KEYPAD, "<Button_Remap/>");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(valid(), read(KEYPAD));
	}

	/**
	 * Import is fed an all-NONE file that differs from KEYPAD, so the equality shows the copy came
	 * from srcPath.
	 */
	@Test
	public void exportAndImportCopyTheConfigFile() throws Exception {
		write(KEYPAD, valid());
		device.send(copy(EXPORT, KEYPAD, "/enterprise/exported.xml"));
		assertEquals(valid(), read("/enterprise/exported.xml"));

		write("/enterprise/exported.xml", keyConfig("NONE", "NONE", "NONE", "NONE", "NONE", "NONE"));
		device.send(copy(IMPORT, "/enterprise/exported.xml", "/enterprise/imported.xml"));
		assertEquals(read("/enterprise/exported.xml"), read("/enterprise/imported.xml"));
	}

	/**
	 * Each of the first two intents lacks one of the two extras, and neither may create a file.
	 */
	@Test
	public void copiesStopOnMissingExtrasAndSources() throws Exception {
		write(KEYPAD, valid());
		device.send(new Intent(EXPORT).putExtra("srcPath", KEYPAD));
		device.send(new Intent(IMPORT).putExtra("destPath", "/enterprise/imported.xml"));
		assertFalse(new File("/enterprise/imported.xml").exists());

		// A missing source gives a toast that names the action and the path.
		device.send(copy(EXPORT, "/enterprise/none.xml", "/enterprise/exported.xml"));
		assertEquals("Export File - /enterprise/none.xml - Not Present.", ShadowToast.getTextOfLatestToast());
		device.send(copy(IMPORT, "/enterprise/none.xml", "/enterprise/imported.xml"));
		assertEquals("Import File - /enterprise/none.xml - Not Present.", ShadowToast.getTextOfLatestToast());

		// /enterprise/device is a folder, not a file, and importing it must write nothing.
		// exported.xml is still absent because the earlier export had no source.
		device.send(copy(IMPORT, "/enterprise/device", "/enterprise/imported.xml"));
		assertFalse(new File("/enterprise/exported.xml").exists());
		assertFalse(new File("/enterprise/imported.xml").exists());
	}

	/**
	 * The property starts at "true". Each toggle flips it and sets ButtonRemap's touch key state
	 * the other way: 1 when the property becomes "false", 0 when it becomes "true".
	 */
	@Test
	public void toggleSwitchesTheCapacitiveKeysBothWays() {
		SystemProperties.set("sys.touch.capacitive_key_state", "true");
		device.send(new Intent(TOGGLE));
		assertEquals(1, ButtonRemap.getTouchKeyState());
		assertEquals("false", SystemProperties.get("sys.touch.capacitive_key_state"));
		device.send(new Intent(TOGGLE));
		assertEquals(0, ButtonRemap.getTouchKeyState());
		assertEquals("true", SystemProperties.get("sys.touch.capacitive_key_state"));
	}

	@Test
	public void systemSettingsAreExportedBackedUpAppliedAndRestored() throws Exception {
		device.send(new Intent("com.zalvidor.cu.create_system_settings"));
		String current = read("/enterprise/usr/system-settings.xml");
		// 102 and bluetooth_on 0 are the values the settings database starts with. The backup made
		// next must equal this export.
		assertTrue(current, current.contains("<screen_brightness>102</screen_brightness>"));
		assertTrue(current, current.contains("<secure>"));
		assertTrue(current, current.contains("<bluetooth_on>0</bluetooth_on>"));
		device.send(new Intent("com.zalvidor.cu.create_default_system_settings"));
		assertEquals(current, read("/enterprise/usr/system-settings-backup.xml"));

		// replace(">0<", ">1<") flips every element whose whole text is 0, not only bluetooth_on.
		// Apply must then write the system and secure values back to their tables.
		write("/enterprise/usr/system-settings.xml", current.replace(">102<", ">200<").replace(">0<", ">1<"));
		device.send(new Intent("com.zalvidor.cu.apply_system_settings"));
		assertEquals("200", setting("system", "screen_brightness"));
		assertEquals("1", setting("secure", "bluetooth_on"));

		// Restore goes back to the backup taken before the edit, giving 102 and 0 again.
		device.send(new Intent("com.zalvidor.cu.restore_system_settings"));
		assertEquals("102", setting("system", "screen_brightness"));
		assertEquals("0", setting("secure", "bluetooth_on"));
	}

	/**
	 * After volume_ring is set to null, the export must leave that element out, still end with
	 * </settings.db>, and give other users neither read nor write permission.
	 */
	@Test
	public void exportedSettingsSkipNullValuesAndAreHiddenFromOtherApps() throws Exception {
		GetData database = new GetData(app(), SETTINGS_DB);
		database.updateValue("system", "volume_ring", null);
		database.close();
		device.send(new Intent("com.zalvidor.cu.create_system_settings"));
		String current = read("/enterprise/usr/system-settings.xml");
		assertTrue(current, current.contains("<bluetooth_on>0</bluetooth_on>") && current.trim().endsWith("</settings.db>"));
		assertFalse(current, current.contains("volume_ring"));
		Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(Paths.get("/enterprise/usr/system-settings.xml"));
		assertFalse(permissions.toString(), permissions.contains(OTHERS_READ) || permissions.contains(OTHERS_WRITE));
	}

	/**
	 * With no system-settings.xml present, apply and restore must leave the starting 102 in place.
	 */
	@Test
	public void absentSystemSettingsFileChangesNothing() throws Exception {
		device.send(new Intent("com.zalvidor.cu.apply_system_settings"));
		device.send(new Intent("com.zalvidor.cu.restore_system_settings"));
		assertEquals("102", setting("system", "screen_brightness"));
	}

	/**
	 * Each lookup opens its own GetData and closes it in finally. The cursor is closed first, even
	 * when the row is missing and getString throws.
	 */
	private static String setting(String table, String name) {
		GetData database = new GetData(app(), SETTINGS_DB);
		try (Cursor c = database.getValue(table, name)) {
			c.moveToFirst();
			return c.getString(c.getColumnIndex("value"));
		} finally {
			database.close();
		}
	}
}
