/*
 * Stand-in for the device framework's keypad driver class com.zalvidor.ButtonRemap, which the
 * handheld's system image provides. It keeps the button mapping and the capacitive-key state in
 * memory: buttons 1 to 5 are the triggers in ConfigUpdateService's TRIGGER order, 6 the headset.
 */
package com.zalvidor;

import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

public class ButtonRemap {

	private static final String TAG = "ButtonRemap";
	private static final List<String> SHORTCUTS = Arrays.asList("MPA3_TRIGGER_1", "MPA3_TRIGGER_2",
			"MPA3_TRIGGER_3", "MPA3_TRIGGER_4", "SEARCH_KEY", "NONE");
	private static final String[] keys = {"NONE", "NONE", "NONE", "NONE", "NONE", "NONE"};
	private static int touchKeyDisabled = 0;

	public static String getKeyString(int index) {
		return keys[index - 1];
	}

	public static void setKey(int index, String name) {
		keys[index - 1] = name;
		Log.i(TAG, "button " + index + " sends " + name);
	}

	public static boolean isValidKeyCode(String name) {
		String upper = name.toUpperCase();
		if (SHORTCUTS.contains(upper)) {
			return true;
		}
		try {
			return KeyEvent.class.getField("KEYCODE_" + upper).getType() == int.class;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	public static void disableTouchKey(int disable) {
		touchKeyDisabled = disable;
		Log.i(TAG, "capacitive keys " + (disable == 1 ? "off" : "on"));
	}

	public static int getTouchKeyState() {
		return touchKeyDisabled;
	}
}
