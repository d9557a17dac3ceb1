/*
 * Reads and checks a keypad button-remap XML file. Every lookup opens the file again with a new
 * namespace-aware XmlPullParser and finds the first start tag with the requested name. It then
 * reads that element's "mode" attribute or the text of one of its child elements, and closes the
 * stream in a finally block. Parse and I/O errors are only logged, so callers always see null
 * instead. isValidKeyConfig ties the lookups together: it checks the root name, then each trigger
 * element in array order, then the headset element.
 */
package com.zalvidor.cu;

import android.util.Log;

import com.zalvidor.ButtonRemap;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no state besides constants and the static directory path, so every query re-reads the file
 * from disk and sees its current contents.
 */
public class KeyConfigXMLParser {

	private static final String TAG = "KeyConfigParser";
	private static final String KEY_CONFIG_XML_ROOT = "Button_Remap";
	/**
	 * Parallel to SHORTCUT_KEY: index i of both arrays describes the same button, so the element
	 * named TRIGGER[i] must carry an EXTRA_SHORTCUT child whose text equals SHORTCUT_KEY[i].
	 */
	private static final String[] TRIGGER = {"trigger_1",
											"trigger_2",
											"trigger_3",
											"trigger_4",
											"search_key"
											};
	
	private static final String[] SHORTCUT_KEY = { "MPA3_TRIGGER_1",
											 "MPA3_TRIGGER_2",
											 "MPA3_TRIGGER_3",
											 "MPA3_TRIGGER_4",
											 "SEARCH_KEY"
										   };
	private static final String HEADSET = "headset";
	/**
	 * Loop bound for TRIGGER and SHORTCUT_KEY; it must not exceed either array's length (5), or
	 * the validation loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final int NUMBER_OF_KEYS = 5;
	private static final int[] keyEvent = {
		223, 224, 225,
		226, 227
	};
	private final String FILE_NAME_KEYPAD = "key-config.xml";
	/**
	 * Directory ending in a separator, because callers build the full path by plain concatenation:
	 * "/data/device/settings/keypad/" + "key-config.xml".
	 */
	private static String configFilePath = "/data/device/settings/keypad/";
	private final String ACTION_KEY_REMAP = "com.zalvidor.cu.KeyRemap";

	/**
	 * Joins the two strings without adding a separator, so filePath must end with one; returns
	 * false if either argument is null.
	 */
	public boolean isKeyConfigExists(String filePath, String fileName) {
		boolean bRet = false;
		if(filePath != null && fileName != null) {
			File configXML = new File(filePath + fileName);
			if(configXML.exists()) {
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * The root name and every per-element lookup below are read from filePath. Any failed lookup
	 * or mismatch returns false at once, and the first failure ends the check.
	 */
	public boolean isValidKeyConfig(String filePath) {
		String keyCode = null;
		String operation_mode = null;
		String strRootName = getXMLRoot(filePath);
		// getXMLRoot returns null for a missing, unreadable or malformed file, so that case also
		// ends up here.
		if((strRootName == null) || !(strRootName.equals(KEY_CONFIG_XML_ROOT))) {
			Log.e(TAG, "Validating[KeyConfig]:: invalid root name!!! \n");
			return false;
		} else {
			for(int i=0; i< NUMBER_OF_KEYS; i++) {
				operation_mode = getOperationMode(filePath, TRIGGER[i]);
				/*
				 * A missing search_key element is tolerated on the first boot;
				 * validation then goes on with the headset element.
				 */
				if(ConfigUpdateService.mRebootCnt == 0 && TRIGGER[i].equals("search_key") && operation_mode == null){
					break;
				}
				if(operation_mode != null) {
					// Only these two modes are accepted for triggers. A missing mode attribute, or
					// a missing element, gives null and fails in the else branch below.
					if( operation_mode.equals("Shortcut") || operation_mode.equals("Remap Button")) {
						keyCode = getKeyCode(filePath, TRIGGER[i]);
						// A null key code is tolerated. getKeyCode returns null when the expected
						// REMAP_CODE or EXTRA_SHORTCUT child is absent, so only a present but
						// rejected value fails validation.
						if (keyCode != null) {							
							if (!ButtonRemap.isValidKeyCode(keyCode)) {
								return false;	
							}
						}
					} else {
						Log.e(TAG,"Validating[KeyConfig]:: invalid mode detected!!! \n");
						return false;
					}
				} else {
					Log.e(TAG,"Validating[KeyConfig]:: mode not present!!! \n");
					return false;
				}
				// This check runs whatever the mode is, so even a "Remap Button" trigger must
				// carry a matching EXTRA_SHORTCUT child. For example, trigger_2 needs the text
				// "MPA3_TRIGGER_2".
				String tempShortcutKey = getExtraShortcut(filePath, TRIGGER[i]);
				if(tempShortcutKey != null) {
					if (!tempShortcutKey.equals(SHORTCUT_KEY[i])) {
						return false;
					}
				} else {
					return false;
				}
			}
			// The headset accepts only "Remap Button". It has no EXTRA_SHORTCUT check, and it is
			// reached both after all five triggers and after the early break on search_key.
			operation_mode = getOperationMode(filePath, HEADSET);
			if(operation_mode != null) {
				if( operation_mode.equals("Remap Button")) {
					keyCode = getKeyCode(filePath, HEADSET);
					if (keyCode != null) {							
						if (!ButtonRemap.isValidKeyCode(keyCode)) {
							return false;	
						}
					}
				} else {
					Log.e(TAG,"Validating[KeyConfig]:: invalid mode detected!!! \n");
					return false;
				}
			} else {
				Log.e(TAG,"Validating[KeyConfig]:: mode not present!!! \n");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The boolean result of delete() is ignored, so a file that cannot be deleted, or is already
	 * absent, goes unreported.
	 */
	public void deleteConfigXML() {
		File configXML = new File(configFilePath + FILE_NAME_KEYPAD);
		if(configXML != null) {
			configXML.delete();
		}
	}
	
	/**
	 * Returns the name of the first start tag, which is the document's root element. Returns null
	 * if the path is null, the file cannot be opened or parsed, or no element exists.
	 */
	public String getXMLRoot(String strFilePath) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		
		if(strFilePath != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									// Returning from inside the try still runs the finally block,
									// so the stream is closed on this early exit too.
									return xpParser.getName();
								}
								eventType = xpParser.next();
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		return null;
		
	}
	
	/**
	 * Returns the "mode" attribute of the first element named strTagName. Returns null if there is
	 * no such element, the attribute is absent, or the file cannot be read.
	 */
	public String getOperationMode(String strFilePath, String strTagName) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		String operation_mode = null;
		if(strFilePath != null && strTagName != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									if (xpParser.getName().equals(strTagName)) {
										// The null namespace matches an attribute written without
										// a prefix; a prefixed mode attribute would not be found
										// by this namespace-aware parser.
										operation_mode = xpParser.getAttributeValue(null, "mode");
										// Stopping here means only the first element with this
										// name is consulted, even if the name appears again later.
										break;
									}
								}
								eventType = xpParser.next();
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		return operation_mode;
		
	}
	
	/**
	 * Returns the text of the REMAP_CODE child for "Remap Button" mode, or of the EXTRA_SHORTCUT
	 * child for "Shortcut" mode. So the same getter yields either a key code or a shortcut name.
	 */
	public String getKeyCode(String strFilePath, String strTagName) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		String keycode = null;
		if(strFilePath != null && strTagName != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									if (xpParser.getName().equals(strTagName)) {
										// Opens and parses the file a second time while this
										// parser's stream is still open. The mode comes from the
										// first element with this name, which need not be the
										// element currently under the cursor.
										String mode = getOperationMode(strFilePath, strTagName);
										if ( mode == null) break; //no mode attribute on the trigger
										String code_or_shortcut = "REMAP_CODE"; //initialized as REMAP_CODE,but in case mode is shortcut this is changed below;
										if ( mode.equals("Shortcut") ) {
											code_or_shortcut = "EXTRA_SHORTCUT";
										} else if ( mode.equals("Remap Button") ) {
											code_or_shortcut = "REMAP_CODE";					
										} else break; //not valid mode found
										
										// Walks the element's children until the wanted child is
										// found or the element's own end tag closes. That limits
										// the search to this element: a REMAP_CODE under a later
										// element is not picked up.
										while (true) {
											eventType = xpParser.next();
											if (eventType == XmlPullParser.START_TAG) {
												if (xpParser.getName().equals(code_or_shortcut)) {
													// nextText() throws if the child holds nested
													// elements. The exception is caught below and
													// keycode keeps its earlier value.
													keycode = xpParser.nextText();								
													
													if (code_or_shortcut.equals("REMAP_CODE")) {
														for(int i=0; i< NUMBER_OF_KEYS; i++) {
															if (strTagName.equals(TRIGGER[i])) {
																break;
															}
														}
													}
													break;
												}
											} else if (eventType == XmlPullParser.END_TAG) {
												if (xpParser.getName().equals(strTagName)) {
													break;
												}
											} else if (eventType == XmlPullParser.END_DOCUMENT) {
												// Reaching the end of the document means the element
												// was never closed; the finally block still closes
												// the stream before null is returned.
												return null;
											}
										}
									}
								}
								// The outer scan goes on after a match, so a later element with
								// the same name is processed again and can replace keycode; a
								// later one whose mode lookup fails stops the scan.
								eventType = xpParser.next();
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		
		return keycode;
		
	}
	
	/**
	 * Returns the EXTRA_TITLE child's text of the first element named strTagName. Any non-null
	 * mode is enough; the mode's value is never checked.
	 */
	public String getShortcutTitle(String strFilePath, String strTagName) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		String EXTRA_TITLE = "EXTRA_TITLE";
		String shortcutTitle = null;
		if(strFilePath != null && strTagName != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									if (xpParser.getName().equals(strTagName)) {
										String mode = getOperationMode(strFilePath, strTagName);
										// With no mode attribute the title is not searched for at
										// all, even if an EXTRA_TITLE child exists.
										if ( mode == null) return shortcutTitle;
										
											// Stops at the first EXTRA_TITLE child or at the
											// element's end tag; a title outside this element is
											// not picked up.
											while (true) {
												eventType = xpParser.next();
													if (eventType == XmlPullParser.START_TAG) {
													if (xpParser.getName().equals(EXTRA_TITLE)) {
													shortcutTitle = xpParser.nextText();	
													break;	
													}
												} else if (eventType == XmlPullParser.END_TAG) {
												if (xpParser.getName().equals(strTagName)) break;
											} else if (eventType == XmlPullParser.END_DOCUMENT) return shortcutTitle;	
										}
										// Ends the outer scan after the first matching element,
										// unlike getKeyCode, so later duplicates are ignored.
										break;
									}
								}
								
								eventType = xpParser.next();
							}	
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		
		return shortcutTitle;
		
	}
	
	/**
	 * Same search as getShortcutTitle, but reads the EXTRA_PACKAGE_NAME child. It also returns
	 * null when the element, its mode attribute or the child is missing.
	 */
	public String getShortcutPackage(String strFilePath, String strTagName) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
		String shortcutPackage = null;
		if(strFilePath != null && strTagName != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									if (xpParser.getName().equals(strTagName)) {
										String mode = getOperationMode(strFilePath, strTagName);
										if ( mode == null) return shortcutPackage;
										
											while (true) {
												eventType = xpParser.next();
													if (eventType == XmlPullParser.START_TAG) {
													if (xpParser.getName().equals(EXTRA_PACKAGE_NAME)) {
													shortcutPackage = xpParser.nextText();	
													break;	
													}
												} else if (eventType == XmlPullParser.END_TAG) {
												if (xpParser.getName().equals(strTagName)) break;
											} else if (eventType == XmlPullParser.END_DOCUMENT) return shortcutPackage;	
										}
										break;
									}
								}
								
								eventType = xpParser.next();
							}	
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		
		return shortcutPackage;
		
	}
	
	/**
	 * Same search again, but for the EXTRA_SHORTCUT child. isValidKeyConfig compares its result
	 * with SHORTCUT_KEY for every trigger, in either mode.
	 */
	public String getExtraShortcut(String strFilePath, String strTagName) {
		XmlPullParserFactory xpFactory = null;
		XmlPullParser xpParser = null;
		String EXTRA_SHORTCUT = "EXTRA_SHORTCUT";
		String extraShortcut = null;
		if(strFilePath != null && strTagName != null) {
			FileInputStream fInputStream = null;
			try {
				xpFactory = XmlPullParserFactory.newInstance();
				if(xpFactory != null) {
					xpFactory.setNamespaceAware(true);
					xpParser = xpFactory.newPullParser(); 
					if(xpParser != null) {
						fInputStream = new FileInputStream(new File(strFilePath));
						if(fInputStream != null) {
							xpParser.setInput(fInputStream, "UTF-8");
							
							int eventType = xpParser.getEventType();
							
					    	/* Traverse throught the complete XML file till the end of the document is reached */		
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if(eventType == XmlPullParser.START_TAG) {
									if (xpParser.getName().equals(strTagName)) {
										String mode = getOperationMode(strFilePath, strTagName);
										// Even a mode outside the accepted set lets the child be
										// read here; the mode's value is checked only in
										// isValidKeyConfig.
										if ( mode == null) return extraShortcut;
										
											while (true) {
												eventType = xpParser.next();
													if (eventType == XmlPullParser.START_TAG) {
													if (xpParser.getName().equals(EXTRA_SHORTCUT)) {
													extraShortcut = xpParser.nextText();	
													break;	
													}
												} else if (eventType == XmlPullParser.END_TAG) {
												if (xpParser.getName().equals(strTagName)) break;
											} else if (eventType == XmlPullParser.END_DOCUMENT) return extraShortcut;	
										}
										// Only the first element with this name is searched; the
										// scan ends here whether or not the child was found.
										break;
									}
								}
								
								eventType = xpParser.next();
							}	
						}
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException error:" + e.toString());	
			} catch (Exception e) { 
				Log.e(TAG, "Exception error:" + e.toString());	
			} finally {
				if(fInputStream != null) {			
					try {
						fInputStream.close();
					} catch (Exception e) { 
						Log.e(TAG, "Exception error:" + e.toString());	
					}
				}
			}
		}
		
		
		return extraShortcut;
		
	}
}
