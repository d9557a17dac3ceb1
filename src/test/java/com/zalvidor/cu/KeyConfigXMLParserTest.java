/*
 * Checks KeyConfigXMLParser.isValidKeyConfig by writing variants of valid() to a file and
 * validating that file. The result depends on the static ConfigUpdateService.mRebootCnt, so each
 * test sets it first: with 0 a config without search_key passes, with 1 it fails.
 */
package com.zalvidor.cu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyConfigXMLParserTest extends DeviceTestCase {

	private final KeyConfigXMLParser parser = new KeyConfigXMLParser();

	/**
	 * Overwrites KEYPAD on each call, so every check sees only the variant just written.
	 */
	private boolean isValid(String xml) throws Exception {
		write(KEYPAD, xml);
		return parser.isValidKeyConfig(KEYPAD);
	}

	/**
	 * Key names pass in any letter case, and a Shortcut-mode trigger's REMAP_CODE is not checked.
	 * A config fails with a different root, text that is not XML, mode Launch or no mode, a
	 * missing or wrong EXTRA_SHORTCUT, a Shortcut-mode headset, or an unknown key name on a
	 * trigger or the headset.
	 */
	@Test
	public void validationChecksRootModesShortcutsAndKeyNames() throws Exception {
		ConfigUpdateService.mRebootCnt = 1;
		assertTrue(isValid(valid()));
		assertTrue(isValid(valid().replace("CAMERA", "camera")));
		assertTrue(isValid(valid().replace("<trigger_2 mode=\"Remap Button\"><REMAP_CODE>CAMERA</REMAP_CODE>",
				"<trigger_2 mode=\"Shortcut\"><REMAP_CODE>NO_SUCH_KEY</REMAP_CODE>")));
		// "Button_Remap>" matches both the opening and the closing tag, so the document stays well
		// formed and only the root name changes.
		assertFalse(isValid(valid().replace("Button_Remap>", "Key_Remap>")));
		assertFalse(isValid("not xml"));
		assertFalse(isValid(valid().replace("<trigger_3 mode=\"Remap Button\">", "<trigger_3 mode=\"Launch\">")));
		assertFalse(isValid(valid().replace("<trigger_3 mode=\"Remap Button\">", "<trigger_3>")));
		assertFalse(isValid(valid().replace("<EXTRA_SHORTCUT>MPA3_TRIGGER_4<", "<EXTRA_SHORTCUT>MPA3_TRIGGER_1<")));
		assertFalse(isValid(valid().replace("<EXTRA_SHORTCUT>MPA3_TRIGGER_4</EXTRA_SHORTCUT>", "")));
		assertFalse(isValid(valid().replace("<headset mode=\"Remap Button\">", "<headset mode=\"Shortcut\">")));
		assertFalse(isValid(valid().replace("CAMERA", "NO_SUCH_KEY")));
		assertFalse(isValid(valid().replace("BUTTON_R2", "NO_SUCH_KEY")));
	}

	@Test
	public void missingSearchKeyIsToleratedOnTheFirstBootOnly() throws Exception {
		// valid() has no line breaks and only one search_key element, so the greedy pattern
		// removes exactly that element.
		String withoutSearchKey = valid().replaceAll("<search_key.*</search_key>", "");
		ConfigUpdateService.mRebootCnt = 0;
		assertTrue(isValid(withoutSearchKey));
		assertFalse(isValid(withoutSearchKey.replace("<headset mode=\"Remap Button\">", "<headset>")));
		ConfigUpdateService.mRebootCnt = 1;
		assertFalse(isValid(withoutSearchKey));
	}

	@Test
	public void validationReadsTheGivenFileAndNotTheInstalledOne() throws Exception {
		ConfigUpdateService.mRebootCnt = 1;
		String persisted = "/enterprise/usr/persist/key-config.xml";
		write(KEYPAD, valid().replace("CAMERA", "NO_SUCH_KEY"));
		write(persisted, valid());
		assertTrue(parser.isValidKeyConfig(persisted));
		write(KEYPAD, valid());
		write(persisted, valid().replace("CAMERA", "NO_SUCH_KEY"));
		assertFalse(parser.isValidKeyConfig(persisted));
	}
}
