/*
 * Drives the app through boot broadcasts and file changes on a Launcher-hosted device, then checks
 * the key mapping held by ButtonRemap, the installed key config as read back by
 * KeyConfigXMLParser, the bookmarks table and the ConfigFileStatus broadcasts. Files written
 * before boot() are handled within that call. Changes made after boot are picked up on the file
 * watcher's thread, so those tests poll with await until the expected toast or status shows up.
 * The inherited setup empties the device folders, sets every button to NONE and seeds the
 * service's keyCodeBackup before each test.
 */
package com.zalvidor.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import com.zalvidor.ButtonRemap;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigUpdateServiceTest extends DeviceTestCase {

	/**
	 * The quick-launch bookmarks table, which the tests fill with a row under shortcut 223 and
	 * read back under the same number.
	 */
	private static final Uri BOOKMARKS = Uri.parse("content://settings/bookmarks");
	private final KeyConfigXMLParser parser = new KeyConfigXMLParser();

	/**
	 * device.send also idles the main looper and starts any service requested, so the boot
	 * handling has run by the time this returns.
	 */
	private void boot() {
		device.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	/**
	 * Returns the six REMAP_CODE values of the installed config in button order: the five TRIGGERS
	 * at indexes 0 to 4, then the headset at 5, the order keyConfig writes them.
	 */
	private String[] remapCodes() {
		String[] codes = new String[6];
		for (int i = 0; i < 5; i++) {
			codes[i] = parser.getKeyCode(KEYPAD, TRIGGERS[i]);
		}
		codes[5] = parser.getKeyCode(KEYPAD, "headset");
		return codes;
	}

	/**
	 * Two persisted APKs must give two install activities, one at a time. The first carries
	 * pendingApkCount 1, and the second starts only after the install-succeeded broadcast, with
	 * count 0. The set comparison leaves open which APK goes first.
	 */
	@Test
	public void firstBootInstallsPersistedApksAndAppliesThePersistedKeyConfig() throws Exception {
		write("/enterprise/usr/persist/a.apk", "a");
		write("/enterprise/usr/persist/b.apk", "b");
		write("/enterprise/usr/persist/key-config.xml", valid());
		boot();

		Intent first = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", first.getType());
		assertEquals("1", first.getStringExtra("pendingApkCount"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		device.send(new Intent("com.motosln.persist_apk_install_succeeded"));
		Intent second = shadowOf(app()).getNextStartedActivity();
		assertEquals("0", second.getStringExtra("pendingApkCount"));
		assertEquals(Set.of("/enterprise/usr/persist/a.apk", "/enterprise/usr/persist/b.apk"),
				Set.of(first.getData().getPath(), second.getData().getPath()));

		// valid() puts CAMERA on trigger_2, so button 2 and the installed file must both show
		// CAMERA once the persisted config is applied.
		assertEquals("CAMERA", ButtonRemap.getKeyString(2));
		assertEquals("CAMERA", parser.getKeyCode(KEYPAD, "trigger_2"));
		assertTrue(sent("com.zalvidor.cu.create_default_system_settings"));
		assertTrue(new File("/enterprise/usr/system-settings-backup.xml").exists());
		// The property is absent before boot (read as 0), so a single boot must leave it at 1.
		assertEquals(1, SystemProperties.getInt("persist.sys.reboot_count", 0));
	}

	/**
	 * A root with no triggers is invalid. Boot is then expected to install the keyCodeBackup list
	 * seeded by the setup, in the same order, and to take trigger_1's shortcut from the inserted
	 * bookmark that points at the installed Scanner activity.
	 */
	@Test
	public void invalidKeyConfigIsReplacedWithDefaultsAndTheBookmarkedShortcut() throws Exception {
		write(KEYPAD, "<Button_Remap/>");
		device.install("com.example.scanner", "Scanner");
		ContentValues bookmark = new ContentValues();
		bookmark.put("shortcut", 223);
		// toUri(0) turns the launch intent into the string form that the intent column holds.
		bookmark.put("intent", new Intent(Intent.ACTION_MAIN).setClassName("com.example.scanner", "com.example.scanner.Main").toUri(0));
		app().getContentResolver().insert(BOOKMARKS, bookmark);
		boot();

		assertEquals(Arrays.asList("BUTTON_L1", "BUTTON_L2", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "BUTTON_R2"),
				Arrays.asList(remapCodes()));
		assertEquals("Scanner", parser.getShortcutTitle(KEYPAD, "trigger_1"));
		assertEquals("com.example.scanner", parser.getShortcutPackage(KEYPAD, "trigger_1"));
		assertEquals("BUTTON_L1", ButtonRemap.getKeyString(1));
	}

	@Test
	public void validKeyConfigIsAppliedWithItsShortcut() throws Exception {
		device.install("com.example.scanner", "Scanner");
		// replaceFirst changes only the first empty EXTRA_TITLE. keyConfig writes the triggers in
		// TRIGGERS order, so that title is trigger_1's.
		write(KEYPAD, valid().replace("<trigger_1 mode=\"Remap Button\">", "<trigger_1 mode=\"Shortcut\">")
				.replaceFirst("<EXTRA_TITLE></EXTRA_TITLE>", "<EXTRA_TITLE>Scanner</EXTRA_TITLE>"));
		boot();

		assertEquals("MPA3_TRIGGER_1", ButtonRemap.getKeyString(1));
		assertEquals("CAMERA", ButtonRemap.getKeyString(2));
		try (Cursor c = app().getContentResolver().query(BOOKMARKS, null, "shortcut=?", new String[] {"223"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Scanner", c.getString(c.getColumnIndex("title")));
			assertEquals("@quicklaunch", c.getString(c.getColumnIndex("folder")));
			assertTrue(c.getString(c.getColumnIndex("intent")).contains("com.example.scanner/.Main"));
		}
		assertTrue(sent("com.zalvidor.cu.KeyRemap"));
		assertEquals(Arrays.asList("success"), statuses());
	}

	/**
	 * A headset without REMAP_CODE still passes as valid: button 6 keeps the NONE the setup gave
	 * it, while button 2 gets CAMERA.
	 */
	@Test
	public void headsetWithoutRemapCodeKeepsItsKey() throws Exception {
		write(KEYPAD, valid().replace("<REMAP_CODE>BUTTON_R2</REMAP_CODE>", ""));
		boot();
		assertEquals("CAMERA", ButtonRemap.getKeyString(2));
		assertEquals("NONE", ButtonRemap.getKeyString(6));
		assertEquals(Arrays.asList("success"), statuses());
	}

	/**
	 * The bad file arrives after boot, so only the file watcher can notice it. The test waits for
	 * three things in turn: the error status, then a valid file again with the revert toast, and
	 * last a success status sent after the error.
	 */
	@Test
	public void invalidKeyConfigWrittenIntoTheKeypadFolderIsReverted() throws Exception {
		boot();
		write(KEYPAD, valid().replace("CAMERA", "NO_SUCH_KEY"));
		await(() -> statuses().contains("error:invalid"));
		await(() -> parser.isValidKeyConfig(KEYPAD)
				&& "Detected invalid key config XML! \nReverting back to last known good state".equals(ShadowToast.getTextOfLatestToast()));
		// BUTTON_L2 is the second entry of the keyCodeBackup seeded by the setup, not the CAMERA
		// of valid().
		assertEquals("BUTTON_L2", parser.getKeyCode(KEYPAD, "trigger_2"));
		await(() -> statuses().lastIndexOf("success") > statuses().indexOf("error:invalid"));
	}

	@Test
	public void deletedKeyConfigComesBackWithTheModelsDefaults() throws Exception {
		boot();
		// Each row holds a device model, then the six codes expected after the file is deleted
		// under that model, in remapCodes order.
		String[][] models = {
			{"MC67", "BUTTON_L1", "BUTTON_R1", "VOLUME_UP", "VOLUME_DOWN", "BUTTON_L2", "NONE"},
			{"MC32", "BUTTON_R1", "BUTTON_L1", "BUTTON_R1", "NONE", "NONE", "NONE"},
			{"TC75", "BUTTON_L2", "BUTTON_R1", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "NONE"}};
		for (String[] model : models) {
			SystemProperties.set("ro.product.device", model[0]);
			// Counts are taken before the delete, so the wait ends only on a new toast and a new
			// status, not on ones left over from the previous model.
			int toasts = ShadowToast.shownToastCount();
			int applied = statuses().size();
			new File(KEYPAD).delete();
			await(() -> ShadowToast.shownToastCount() > toasts && statuses().size() > applied);
			// The model name is the assertion message, so a failure shows which row broke.
			assertEquals(model[0], Arrays.asList(model).subList(1, 7), Arrays.asList(remapCodes()));
			assertEquals("Key Config XML has been deleted! \nReverting back to last known good state", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void keyConfigDroppedIntoTheEnterpriseFolderIsImported() throws Exception {
		boot();
		// Statuses sent during boot are counted first, so the wait below needs one caused by the
		// new file.
		int applied = statuses().size();
		write(ENTERPRISE_KEYPAD, valid().replace("CAMERA", "BUTTON_R1"));
		await(() -> statuses().size() > applied);
		assertEquals("BUTTON_R1", ButtonRemap.getKeyString(2));
		// The imported file must reach KEYPAD unchanged, not rewritten.
		assertEquals(read(ENTERPRISE_KEYPAD), read(KEYPAD));
	}
}
