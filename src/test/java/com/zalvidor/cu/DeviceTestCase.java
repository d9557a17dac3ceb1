/*
 * Resets a Robolectric device before each test. It empties /data/device and /enterprise and
 * deletes the settings database. Launcher then rebuilds the folders, the database and the
 * bookmarks provider, all six ButtonRemap buttons are set to NONE, and
 * ConfigUpdateService.keyCodeBackup is seeded. Subclasses also get file helpers, builders for key
 * config XML, filtered views of the broadcasts the app sent, and await for results reached on
 * other threads.
 */
package com.zalvidor.cu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalvidor.ButtonRemap;
import com.zalvidor.host.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device as the launcher sets it up, with its folders cleared before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestCase {

	static final String KEYPAD = "/data/device/settings/keypad/key-config.xml";
	static final String ENTERPRISE_KEYPAD = "/enterprise/device/settings/keypad/key-config.xml";
	static final String SETTINGS_DB = "/data/data/com.android.providers.settings/databases/settings.db";
	/**
	 * TRIGGERS and SHORTCUTS run in parallel: index i names a trigger element in one and, in the
	 * other, the EXTRA_SHORTCUT that keyConfig puts inside it.
	 */
	static final String[] TRIGGERS = {"trigger_1", "trigger_2", "trigger_3", "trigger_4", "search_key"};
	static final String[] SHORTCUTS = {"MPA3_TRIGGER_1", "MPA3_TRIGGER_2", "MPA3_TRIGGER_3", "MPA3_TRIGGER_4", "SEARCH_KEY"};

	/**
	 * Launcher keeps one instance of each started service, reused by every later request in the
	 * same test.
	 */
	final Launcher device = new Launcher();

	@Before
	public void clearDevice() throws IOException {
		for (String folder : new String[] {"/data/device", "/enterprise"}) {
			delete(new File(folder));
		}
		// The database is deleted so that setUp, which builds it only when absent, reloads it from
		// settings.sql.
		new File(SETTINGS_DB).delete();
		device.setUp();
		// Buttons are numbered 1 to 6, with 6 the headset.
		for (int button = 1; button <= 6; button++) {
			ButtonRemap.setKey(button, "NONE");
		}
		// The field is static, so it is set again here and every test starts from this list
		// whatever an earlier test left in it.
		ConfigUpdateService.keyCodeBackup = new String[] {"BUTTON_L1", "BUTTON_L2", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "BUTTON_R2"};
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A key config with each trigger in Remap Button mode and its REMAP_CODE, then the headset's. */
	static String keyConfig(String... codes) {
		// codes needs at least six entries: 0 to 4 go to TRIGGERS in order and 5 to the headset.
		// Fewer entries throw ArrayIndexOutOfBoundsException.
		StringBuilder xml = new StringBuilder("<Button_Remap>");
		for (int i = 0; i < TRIGGERS.length; i++) {
			xml.append("<").append(TRIGGERS[i]).append(" mode=\"Remap Button\"><REMAP_CODE>").append(codes[i])
					.append("</REMAP_CODE><EXTRA_SHORTCUT>").append(SHORTCUTS[i]).append("</EXTRA_SHORTCUT><EXTRA_TITLE></EXTRA_TITLE></")
					.append(TRIGGERS[i]).append(">");
		}
		return xml.append("<headset mode=\"Remap Button\"><REMAP_CODE>").append(codes[5])
				.append("</REMAP_CODE></headset></Button_Remap>").toString();
	}

	static String valid() {
		// CAMERA and BUTTON_R2 each appear once here, so the tests' replace calls change exactly
		// one code.
		return keyConfig("BUTTON_L1", "CAMERA", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "BUTTON_R2");
	}

	static void write(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static void delete(File file) {
		// File.delete fails on a folder that still has children, so these go first. listFiles
		// gives null for a plain or missing file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The broadcasts sent so far, copied while the app's threads may still add to them. */
	static List<Intent> broadcasts() {
		return new ArrayList<>(shadowOf(app()).getBroadcastIntents());
	}

	/** The statuses of the com.zalvidor.cu.ConfigFileStatus broadcasts sent so far. */
	static List<String> statuses() {
		// Each entry is the status extra, plus ":" and the error extra when there is one (for
		// example "error:invalid"), in the order sent.
		return broadcasts().stream()
				.filter(intent -> "com.zalvidor.cu.ConfigFileStatus".equals(intent.getAction()))
				.map(intent -> intent.getStringExtra("status") + (intent.hasExtra("error") ? ":" + intent.getStringExtra("error") : ""))
				.collect(Collectors.toList());
	}

	static boolean sent(String action) {
		return broadcasts().stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	/** Lets the device run until the condition holds, for at most five seconds. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps and then pumps, so work the app's threads posted to the main looper,
		// and any services they requested, gets run. The final assertTrue fails the test once the
		// 100 rounds run out.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			device.pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Builds the intent form that the export and import actions take.
	 */
	static Intent copy(String action, String srcPath, String destPath) {
		Intent intent = new Intent(action);
		intent.putExtra("srcPath", srcPath);
		intent.putExtra("destPath", destPath);
		return intent;
	}
}
