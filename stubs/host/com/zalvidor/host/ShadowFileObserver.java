/*
 * Stand-in for the kernel's inotify events behind android.os.FileObserver on the Robolectric
 * host, whose own shadow reports only CREATE, MODIFY and DELETE. This one watches each folder
 * with java.nio's WatchService: a created or modified file is reported as CLOSE_WRITE then
 * ATTRIB (Linux's WatchService reports a change of mode as a modify), a deleted or renamed-away
 * file as DELETE. Each observer belongs to the application that started it: a new one (the next
 * boot of the device) ends it.
 */
package com.zalvidor.host;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.app.Application;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowFileObserver {

	@RealObject
	private FileObserver realObserver;
	private List<File> files;
	private int mask;
	private WatchService watchService;

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		this.files = files;
		this.mask = mask;
	}

	@Implementation
	protected synchronized void startWatching() throws IOException {
		if (watchService != null) {
			return;
		}
		WatchService service = FileSystems.getDefault().newWatchService();
		for (File folder : files) {
			folder.toPath().register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
		}
		watchService = service;
		Application owner = RuntimeEnvironment.getApplication();
		Thread watcher = new Thread(() -> watch(service, owner), "FileObserver");
		watcher.setDaemon(true);
		watcher.start();
	}

	@Implementation
	protected synchronized void stopWatching() {
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			watchService = null;
		}
	}

	private void watch(WatchService service, Application owner) {
		try {
			while (true) {
				WatchKey key = service.poll(100, TimeUnit.MILLISECONDS);
				Thread.sleep(key == null ? 0 : 100); // let the writer finish before its file counts as closed
				if (RuntimeEnvironment.getApplication() != owner) {
					stopWatching();
					return;
				}
				if (key == null) {
					continue;
				}
				Map<String, WatchEvent.Kind<?>> changes = new LinkedHashMap<>();
				for (WatchEvent<?> event : key.pollEvents()) {
					String name = event.context().toString();
					changes.remove(name);
					changes.put(name, event.kind() == ENTRY_DELETE ? ENTRY_DELETE : ENTRY_MODIFY);
				}
				key.reset();
				for (Map.Entry<String, WatchEvent.Kind<?>> change : changes.entrySet()) {
					if (change.getValue() == ENTRY_DELETE) {
						deliver(FileObserver.DELETE, change.getKey());
					} else {
						deliver(FileObserver.CLOSE_WRITE, change.getKey());
						deliver(FileObserver.ATTRIB, change.getKey());
					}
				}
			}
		} catch (ClosedWatchServiceException | InterruptedException e) {
			// stopWatching closed the service
		}
	}

	private void deliver(int event, String name) {
		if ((mask & event) != 0) {
			try {
				realObserver.onEvent(event, name);
			} catch (Throwable t) {
				Log.e("FileObserver", "Unhandled exception in FileObserver " + realObserver, t);
			}
		}
	}
}
