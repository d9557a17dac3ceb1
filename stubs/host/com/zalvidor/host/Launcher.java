/*
 * Stand-in for the handheld that hosts the app: a Robolectric sandbox with the app's manifest.
 * It makes the device folders that the app's fixed paths need, its settings database (from
 * settings.sql) and the bookmarks provider, sends BOOT_COMPLETED, and starts each service that the
 * app asks for as Android would (one instance, onStartCommand for each request). Then it reads
 * commands from standard input until it ends, like `adb shell am`:
 *   broadcast -a ACTION [--es KEY VALUE]...   sends that intent
 *   install PACKAGE LABEL                      adds a launcher app with that label
 * and prints the app's log, its toasts, the broadcasts it sends and the activities it starts.
 */
package com.zalvidor.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private static final String[] FOLDERS = {"/data/device/settings/keypad/",
			"/enterprise/device/settings/keypad/", "/enterprise/usr/persist/",
			"/data/data/com.android.providers.settings/databases/"};
	private static final String SETTINGS_DB = FOLDERS[3] + "settings.db";
	private static final String END = new String("end of input");

	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> sent = new ArrayList<>();
	private BookmarksProvider bookmarks;
	private int startId;
	private int toasts;
	private int broadcasts;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		setUp();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		BlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					input.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			input.add(END);
		});
		reader.setDaemon(true);
		reader.start();
		for (String line = ""; line != END; line = input.poll(50, TimeUnit.MILLISECONDS)) {
			if (line != null && !line.isBlank()) {
				command(line.trim());
			}
			pump();
			report();
		}
		for (int i = 0; i < 40; i++) { // what the app's threads still have to do
			Thread.sleep(50);
			pump();
			report();
		}
		bookmarks.shutdown();
	}

	/** Makes the device's folders, its settings database and the bookmarks provider. */
	public void setUp() throws IOException {
		for (String folder : FOLDERS) {
			new File(folder).mkdirs();
		}
		if (!new File(SETTINGS_DB).exists()) {
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(SETTINGS_DB, null);
			try (InputStream sql = Launcher.class.getResourceAsStream("/settings.sql")) {
				for (String statement : new String(sql.readAllBytes(), UTF_8).replaceAll("--.*", "").split(";")) {
					if (!statement.isBlank()) {
						database.execSQL(statement);
					}
				}
			}
			database.close();
		}
		bookmarks = Robolectric.setupContentProvider(BookmarksProvider.class, "settings");
	}

	/** Sends a broadcast as `am broadcast` does, and lets the app handle it. */
	public void send(Intent intent) {
		sent.add(intent);
		app().sendBroadcast(intent);
		pump();
	}

	/** Runs what is posted to the main looper, and starts each service that was asked for. */
	public void pump() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent request = shadowOf(app()).getNextStartedService();
			if (request == null) {
				return;
			}
			Service service = services.computeIfAbsent(request.getComponent().getClassName(),
					name -> create(name, request));
			service.onStartCommand(request, 0, ++startId);
		}
	}

	/** Adds a launcher app with that label to the package manager. */
	public void install(String packageName, String label) {
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
		packageManager.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(activity, filter);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private Service create(String name, Intent request) {
		try {
			return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), request).create().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void command(String line) {
		String[] words = line.split("\\s+");
		if (words[0].equals("install") && words.length > 2) {
			install(words[1], line.split("\\s+", 3)[2]);
		} else if (words[0].equals("broadcast") && words.length > 2 && words[1].equals("-a")) {
			Intent intent = new Intent(words[2]);
			for (int i = 3; i + 2 < words.length && words[i].equals("--es"); i += 3) {
				intent.putExtra(words[i + 1], words[i + 2]);
			}
			send(intent);
		} else {
			System.out.println("? broadcast -a ACTION [--es KEY VALUE]... | install PACKAGE LABEL");
		}
	}

	private void report() {
		ShadowApplication shadowApp = shadowOf(app());
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Intent> sentIntents = shadowApp.getBroadcastIntents();
		for (; broadcasts < sentIntents.size(); broadcasts++) {
			Intent intent = sentIntents.get(broadcasts);
			if (!sent.remove(intent)) {
				System.out.println("broadcast: " + intent.toUri(0));
			}
		}
		for (Intent intent = shadowApp.getNextStartedActivity(); intent != null;
				intent = shadowApp.getNextStartedActivity()) {
			System.out.println("activity: " + intent.toUri(0));
		}
	}
}
