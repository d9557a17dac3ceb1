/*
 * Installs APK files on the first boot and keeps the keypad button configuration file in line with
 * the device's button mapping. onStartCommand reads a persisted reboot counter. When it is 0, it
 * hands the first .apk in the persist directory to the package installer. It then registers
 * mInstallUpdateReceiver, which launches the next .apk each time an install-succeeded broadcast
 * arrives, and it applies a valid persisted key-config.xml. On every start it rebuilds the keypad
 * key-config.xml if that file is missing or invalid, applies it through ButtonRemap and
 * quick-launch bookmarks, and starts FileObservers on the keypad and enterprise directories.
 * Observer worker threads share static flags with createKeyConfigXml, which picks the toast shown
 * after a rebuild.
 */
package com.zalvidor.cu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.zalvidor.ButtonRemap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ConfigUpdateService extends Service {

    private final String TAG = "Config-Update";
    /**
     * Broadcast sent at the end of updateKeyPadConfig so that listeners reload the key mapping.
     */
    private final String ACTION_KEY_REMAP = "com.zalvidor.cu.KeyRemap";
    private final String KEY_CONFIG_XML_ROOT = "Button_Remap";
    /**
     * XML element names for the five trigger keys. Index i is paired with ButtonRemap key i+1,
     * SHORTCUT_KEY[i], keyEvent[i] and keyCodeBackup[i], so these arrays must stay in the same
     * order.
     */
    private final String[] TRIGGER = {"trigger_1", "trigger_2", "trigger_3",
            "trigger_4", "search_key"};
    /**
     * Element name for the headset key, which is written and read separately after the trigger
     * loop. TRIGGER does not contain this name.
     */
    private final String HEADSET = "headset";
    /**
     * ButtonRemap index of the headset key, one past the five triggers. Its default slot is
     * keyCodeBackup[HEADSET_KEY - 1], which is index 5.
     */
    private final int HEADSET_KEY = 6;
    private final String SEARCH_KEY = "search_key";
    /**
     * Slot in the default key-code arrays that holds the headset code when createKeyConfigXml
     * writes the file.
     */
    private final int HEADSET_KEY_INDEX = 5;
    /**
     * Key strings compared with ButtonRemap.getKeyString. If key i+1 currently reports
     * SHORTCUT_KEY[i], its element is written with mode "Shortcut". The same string is also stored
     * as the bookmark keyword and as EXTRA_SHORTCUT.
     */
    private final String[] SHORTCUT_KEY = {"MPA3_TRIGGER_1", "MPA3_TRIGGER_2",
            "MPA3_TRIGGER_3", "MPA3_TRIGGER_4", "SEARCH_KEY"};
    private final String XML_TAG_BUTTON_REMAP = "Button_Remap";
    private final int NUMBER_OF_KEYS = 5;

    /**
     * Number of .apk files not yet handed to the installer. It is incremented while listing and
     * decremented before each launch.
     */
    private int mApkCount;
    /**
     * Next index into mList to examine. It is nonzero only while an install chain is in progress
     * and the receiver is registered, which onDestroy relies on.
     */
    private int mPtr;
    /**
     * Broadcast that marks the end of one install and triggers the next pending APK.
     */
    private final String ACTION_PERSIST_APK_INSTALL_SUCCEEDED = "com.motosln.persist_apk_install_succeeded";

    private BroadcastReceiver mInstallUpdateReceiver;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets the install counters and builds the receiver without registering it. Registration
     * happens in onStartCommand after the first APK is launched.
     */
    public ConfigUpdateService() {
        super();
        mApkCount = 0;
        mPtr = 0;
        mInstallUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(ACTION_PERSIST_APK_INSTALL_SUCCEEDED)) {
                    // Continues the chain only while list entries remain and at least one APK is
                    // still pending.
                    if((mPtr < mList.length) && (mApkCount != 0)) {
                        // install the next pending apk, one per completed install
                        File apk;
                        // Skips null, missing and non-.apk entries, and stops at the end of the
                        // list. Example: with mList = [a.txt, b.apk] and mPtr 0, the loop reads
                        // a.txt, advances to 1, then reads b.apk and leaves mPtr at 2.
                        do {
                            apk = mList[mPtr];
                            mPtr++;
                        } while (((apk == null) || !apk.exists() || !apk.getName().endsWith(".apk")) && mList.length > mPtr);
                        Log.i(TAG, "Installing " + apk.getName() + "...");
                        Intent instApk = new Intent(Intent.ACTION_VIEW);
                        instApk.setDataAndType(Uri.fromFile(apk),
                                "application/vnd.android.package-archive");
                        // NEW_TASK is needed because the installer activity is started from a
                        // service context rather than an activity.
                        instApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        instApk.putExtra("source", "configUpdateService");
                        instApk.putExtra("rebootRequired", "yes");
                        // The count is decremented before it is attached, so the extra excludes
                        // the APK being installed. With three APKs, the first intent carries "2"
                        // and the last carries "0".
                        mApkCount--;
                        instApk.putExtra("pendingApkCount", "" + mApkCount);
                        getApplicationContext().startActivity(instApk);
                        // After the last launch, mPtr is reset to 0 so that onDestroy does not
                        // unregister again, and the receiver is removed.
                        if(mApkCount == 0) {
                            mPtr = 0;
                            unregisterReceiver(mInstallUpdateReceiver);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // A nonzero mPtr means an install chain was started and has not finished, so the receiver
        // is still registered.
        if (mPtr != 0) { // the install receiver is still registered
            unregisterReceiver(mInstallUpdateReceiver);
        }
        // The observers are static and outlive this instance, so they must be stopped here to end
        // event delivery.
        if (enterpriseObserver != null) {
            enterpriseObserver.stopWatching();
        }
        if (observer != null) {
            observer.stopWatching();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This system property survives reboots. A value of 0, or no value at all, selects the
        // first-boot work below.
        final String PROP_REBOOT_COUNT = "persist.sys.reboot_count";
        // Stored in the static mRebootCnt because updateKeyPadConfig checks it for zero to decide
        // its first-boot behaviour.
        mRebootCnt = SystemProperties.getInt(PROP_REBOOT_COUNT, 0);
        Log.d(TAG, "--- :::RebootCount = " + mRebootCnt + "::: ---");
        if(mRebootCnt == 0){
            File rootDir = new File("/enterprise/usr/persist/");
            if((rootDir != null) && rootDir.exists()){
                mList = rootDir.listFiles();
                // listFiles returns null when the path cannot be listed. An empty array lets the
                // count loop run over nothing and skips the install branch.
                if (mList == null) {
                    mList = new File[0];
                }
                // APKs are counted by file-name suffix only; the existence checks happen later in
                // the selection loop.
                for( File curFile : mList ) {
                    if(curFile.getName().endsWith(".apk")) {
                        mApkCount++;
                    }
                }
                // Launches only the first APK here. Later APKs wait for the success broadcast, so
                // installs run one at a time.
                if((mPtr < mList.length) && (mApkCount != 0)) {
                    // install the first apk; the rest follow via mInstallUpdateReceiver
                    File apk;
                    do {
                        apk = mList[mPtr];
                        mPtr++;
                    } while (((apk == null) || !apk.exists() || !apk.getName().endsWith(".apk")) && mList.length > mPtr);
                    Log.i(TAG, "Installing " + apk.getName() + "...");
                    Intent instApk = new Intent(Intent.ACTION_VIEW);
                    instApk.setDataAndType(Uri.fromFile(apk),
                        "application/vnd.android.package-archive");
                    instApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    instApk.putExtra("source", "configUpdateService");
                    instApk.putExtra("rebootRequired", "yes");
                    mApkCount--;
                    instApk.putExtra("pendingApkCount", "" + mApkCount);
                    getApplicationContext().startActivity(instApk);

                    // The receiver is registered only after the first launch, which ties its
                    // lifetime to an active chain.
                    IntentFilter filter = new IntentFilter(ACTION_PERSIST_APK_INSTALL_SUCCEEDED);
                    registerReceiver(mInstallUpdateReceiver, filter);
                }
            }
            // ask for the default system settings to be created
            Intent intentCreateSysSettings = new Intent();
            intentCreateSysSettings
                    .setAction("com.zalvidor.cu.create_default_system_settings");
            sendBroadcast(intentCreateSysSettings);
            // The persisted key config is applied only on first boot and only if the parser
            // accepts it.
            File persist_key_config = new File("/enterprise/usr/persist/key-config.xml");
            if (persist_key_config != null && persist_key_config.exists()) {
                if (keyConfigParser.isValidKeyConfig("/enterprise/usr/persist/key-config.xml")) {
                    updateKeyPadConfig("/enterprise/usr/persist/key-config.xml");
                }
            }
        }
        // Incrementing and storing the counter makes the first-boot branch run once. For example,
        // 0 becomes 1, and later starts skip it.
        mRebootCnt++;
        SystemProperties.set(PROP_REBOOT_COUNT, Integer.toString(mRebootCnt));
        // Ensures a usable working file exists, rebuilding it from the defaults when it is missing
        // or fails validation. Either way, the file is applied right after.
        if (!keyConfigParser.isKeyConfigExists("/data/device/settings/keypad/", "key-config.xml")
                || !keyConfigParser.isValidKeyConfig("/data/device/settings/keypad/key-config.xml")) {
            createKeyConfigXml("/data/device/settings/keypad/", "key-config.xml");
        }
        updateKeyPadConfig("/data/device/settings/keypad/key-config.xml");
        // onStartCommand can run more than once. Stopping the earlier observer before replacing it
        // keeps only one watcher active.
        if (enterpriseObserver != null) {
            enterpriseObserver.stopWatching();
        }
        // Watches the enterprise directory for a finished write (CLOSE_WRITE), which sets
        // newEnterpriseConfigFile. The next attribute change (ATTRIB) then sends one import
        // broadcast that copies the enterprise file over the keypad file, and clears the flag. An
        // ATTRIB without a preceding write sends nothing.
        enterpriseObserver = new FileObserver(enterpriseKeyConfigXMLPath) {
            @Override
            public void onEvent(int event, String file) {
                switch (event) {
                    case FileObserver.ATTRIB:
                        // Attributes changed after a new file was written
                        if (newEnterpriseConfigFile) {
                            // Broadcast that the enterprise key config changed
                            // so that the new file gets imported
                            Intent intentImport = new Intent();
                            intentImport.setAction("com.zalvidor.cu.ImportConfigFile");
                            intentImport.putExtra("destPath",
                                    "/data/device/settings/keypad/key-config.xml");
                            intentImport
                                    .putExtra("srcPath", enterpriseKeyConfigXMLPath + "key-config.xml");
                            sendBroadcast(intentImport);
                            newEnterpriseConfigFile = false;
                        }
                        break;
                    case FileObserver.CLOSE_WRITE:
                        newEnterpriseConfigFile = true;
                        break;
                }
            }
        };
        if (enterpriseObserver != null) {
            enterpriseObserver.startWatching();
        }
        if (observer != null) {
            observer.stopWatching();
        }
        // Watches the keypad directory, reacting only to events on key-config.xml. Each handler
        // synchronizes on the service and does its file work on a new thread, so the observer's
        // event thread is not blocked.
        observer = new FileObserver(configFilePath) {
            @Override
            public void onEvent(int event, String file) {
                switch (event) {
                    // A finished write is validated. An invalid file is removed through the
                    // parser, invalidKeyConfigXML is set and an error status is sent. A valid file
                    // is applied to the buttons.
                    case FileObserver.CLOSE_WRITE:
                        synchronized (ConfigUpdateService.this) {

                            if (file.equals("key-config.xml")) {
                                Thread mThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Waits 200 ms before reading the file that was just
                                            // closed.
                                            sleep(200);
                                            if (!keyConfigParser
                                                    .isValidKeyConfig("/data/device/settings/keypad/key-config.xml")) {
                                                Log.d(TAG, "###### INVALID KEY-CONFIG.xml #######");
                                                keyConfigParser.deleteConfigXML();
                                                // This flag takes priority in createKeyConfigXml. It
                                                // also stops the DELETE handler from setting
                                                // keyConfigXMLDeleted, so a rebuild after rejection
                                                // shows the "invalid" toast.
                                                invalidKeyConfigXML = true;
                                                sendStatusIntent(STATUS_ERROR, "invalid");
                                            } else {
                                                updateKeyPadConfig("/data/device/settings/keypad/key-config.xml");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // The error status carries the full stack trace text
                                            // rather than just the exception message.
                                            sendStatusIntent(STATUS_ERROR, getStackTrace(e));
                                        }
                                    }

                                    // Prints the throwable into a StringWriter and returns the
                                    // collected text.
                                    private String getStackTrace(Throwable throwable) {
                                        final StringWriter mWriter = new StringWriter();
                                        final PrintWriter mPrintWriter = new PrintWriter(mWriter,
                                                true);
                                        throwable.printStackTrace(mPrintWriter);
                                        return mWriter.getBuffer().toString();
                                    }
                                };
                                mThread.start();
                            }
                        }
                        break;
                    // The file was renamed away. Any file still at the path is removed,
                    // keyConfigXMLRenamed is set and a fresh file is generated, so the rebuild
                    // shows the rename toast.
                    case FileObserver.MOVED_FROM:
                        synchronized (ConfigUpdateService.this) {
                            if (file.equals("key-config.xml")) {
                                Thread mThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (keyConfigParser
                                                    .isKeyConfigExists("/data/device/settings/keypad/",
                                                            "key-config.xml")) {
                                                keyConfigParser.deleteConfigXML();
                                            }
                                            keyConfigXMLRenamed = true;
                                            createKeyConfigXml("/data/device/settings/keypad/",
                                                    "key-config.xml");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                mThread.start();
                            }
                        }
                        break;
                    // After a 200 ms wait, the file is regenerated only if it is still absent, so
                    // a file recreated in the meantime is left alone.
                    case FileObserver.DELETE:
                    case FileObserver.DELETE_SELF:
                        synchronized (ConfigUpdateService.this) {
                            if (file.equals("key-config.xml")) {
                                Thread mThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            sleep(200);
                                            if (!keyConfigParser
                                                    .isKeyConfigExists("/data/device/settings/keypad/",
                                                            "key-config.xml")) {
                                                if (!invalidKeyConfigXML)
                                                    keyConfigXMLDeleted = true;
                                                createKeyConfigXml("/data/device/settings/keypad/",
                                                        "key-config.xml");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                mThread.start();
                            }
                            break;
                        }
                }
            }
        };

        if (observer != null) {
            observer.startWatching();
        }
        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand again, which restarts the observers.
        return Service.START_STICKY;
    }

    /**
     * Static so that a later start or onDestroy can stop the watcher created by an earlier call.
     */
    private static FileObserver observer = null;
    private static FileObserver enterpriseObserver = null;
    private static final String persistFilePath = "/enterprise/usr/persist/";
    private static final String configFilePath = "/data/device/settings/keypad/";
    private static final String FILE_NAME_KEYPAD = "key-config.xml";
    /**
     * Status values broadcast in the "status" extra of the ConfigFileStatus intent.
     */
    private static final String STATUS_ERROR = "error";
    private static final String STATUS_SUCCESS = "success";
    /**
     * Directory watched by enterpriseObserver. Its key-config.xml is the source path for imports.
     */
    private static final String enterpriseKeyConfigXMLPath = "/enterprise/device/settings/keypad/";

    /**
     * Sends nothing when the status is null or empty. The "error" extra is added only for error
     * status with a non-empty value, so the success call made with "" carries only the status.
     */
    private void sendStatusIntent(String sStatus, String sStatusVal) {

        if (sStatus == null || sStatus.isEmpty()) {
            return;
        }

        Intent sbIntent = new Intent();
        sbIntent.setAction("com.zalvidor.cu.ConfigFileStatus");
        sbIntent.putExtra("status", sStatus);
        Log.d(TAG, "###### Sending STATUS Intent. status = " + sStatus + " #######");
        if (sStatus.equals(STATUS_ERROR)) {
            if (sStatusVal != null && !sStatusVal.isEmpty()) {
                Log.d(TAG, "###### Error String = " + sStatusVal + " #######");
                sbIntent.putExtra("error", sStatusVal);
            }
        }
        sendBroadcast(sbIntent);
    }

    /**
     * Writes a complete key-config.xml. Remap codes come from the default array chosen by device
     * name. Each trigger's mode comes from its current ButtonRemap string, and its shortcut title
     * and package come from the bookmark table.
     */
    private void createKeyConfigXml(String sKeypadPath, String sFileName) {

        if (sKeypadPath == null || sFileName == null) {
            return;
        }

        Log.d(TAG, "######### ENTER createKeyConfigXml ");

        File xmlFile = null;
        String sConfigXMLPath = sKeypadPath + sFileName;
        FileOutputStream fileos = null;
        xmlFile = new File(sConfigXMLPath);
        if (xmlFile != null) {
            try {
                xmlFile.createNewFile();
                // Makes the file readable by everyone. For writing and executing, it first clears
                // the permission for all users and then grants it back to the owner alone.
                xmlFile.setReadable(true, false);
                xmlFile.setWritable(false, false);
                xmlFile.setWritable(true, true);
                xmlFile.setExecutable(false, false);
                xmlFile.setExecutable(true, true);
                Log.d(TAG, "######### Created new key-config.xml file ");
            } catch (IOException e) {
                Log.e("IOException", "Exception in create new File(");
            }
            try {
                fileos = new FileOutputStream(xmlFile);
                if (fileos == null) {
                    Log.d(TAG, "######### Return error due to FileOutputStream ");
                    return;
                }
            } catch (FileNotFoundException e) {
                Log.e("FileNotFoundException", e.toString());
            }

            XmlSerializer mSerializer = Xml.newSerializer();
            if (mSerializer == null) {
                try {
                    fileos.close();
                } catch (IOException e) {
                    Log.e("Exception", "error occurred while creating xml file");
                }
                Log.d(TAG, "######### Return error due to xml serializer is NULL ");
            } else {
                try {
                    mSerializer.setOutput(fileos, "UTF-8");
                    mSerializer.startDocument(null, true);
                    mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                            true);

                    String[] sKeyCode;
                    // Chooses defaults by substring of ro.product.device, checked in this order:
                    // MC67, MC32, then TC7; any other device gets keyCodeBackup. The per-device
                    // arrays have seven entries, but only indices 0 through 5 are read.
                    String device = SystemProperties.get("ro.product.device");
                    if(device != null && device.contains("MC67")) {
                        // Copying means later edits to the source arrays do not change the codes
                        // being serialized.
                        sKeyCode = Arrays.copyOf(keyCodeBackup_MC67,keyCodeBackup_MC67.length);
                    } else if(device != null && device.contains("MC32")) {
                        sKeyCode = Arrays.copyOf(keyCodeBackup_MC32,keyCodeBackup_MC32.length);
                    } else if(device != null && device.contains("TC7")) {
                        sKeyCode = Arrays.copyOf(keyCodeBackup_TC7X,keyCodeBackup_TC7X.length);
                    } else {
                        sKeyCode = Arrays.copyOf(keyCodeBackup,keyCodeBackup.length);
                    }

                    mSerializer.startTag("", KEY_CONFIG_XML_ROOT);
                    Log.d(TAG, "######### Number of Keys = " + NUMBER_OF_KEYS);
                    for (int i = 0; i < NUMBER_OF_KEYS; ++i) {
                        Log.d(TAG, "######### Calling getKeyStrings(%d) " + (i + 1));

                        // Reads key i+1's current mapping. For example, if key 1 reports
                        // "MPA3_TRIGGER_1", trigger_1 is written with mode "Shortcut"; any other
                        // value gives "Remap Button".
                        String keyCode = ButtonRemap.getKeyString(i + 1);
                        mSerializer.startTag("", TRIGGER[i]);
                        if (!TRIGGER[i].equals(HEADSET) && keyCode.equals(SHORTCUT_KEY[i])) {
                            mSerializer.attribute("", "mode", "Shortcut");
                        } else {
                            mSerializer.attribute("", "mode", "Remap Button");
                        }
                        mSerializer.startTag("", "REMAP_CODE");
                        // The remap code is taken from the default or last-applied array, not from
                        // the live ButtonRemap value.
                        mSerializer.text(sKeyCode[i]);
                        mSerializer.endTag("", "REMAP_CODE");
                        if (!TRIGGER[i].equals(HEADSET)) {
                            // Looks up the bookmark whose shortcut equals keyEvent[i]. The title
                            // and package are written as empty text when no bookmark matches.
                            String[] shortcutData = getApplicationShortcutDetails(keyEvent[i]);
                            mSerializer.startTag("", "EXTRA_SHORTCUT");
                            mSerializer.text(SHORTCUT_KEY[i]);
                            mSerializer.endTag("", "EXTRA_SHORTCUT");
                            mSerializer.startTag("", "EXTRA_TITLE");
                            mSerializer.text(shortcutData[0]);
                            mSerializer.endTag("", "EXTRA_TITLE");
                            mSerializer.startTag("", "EXTRA_PACKAGE_NAME");
                            mSerializer.text(shortcutData[1]);
                            mSerializer.endTag("", "EXTRA_PACKAGE_NAME");
                        }
                        mSerializer.endTag("", TRIGGER[i]);
                        Log.d(TAG, "######### keyCode = " + keyCode);
                    }
                    // The headset element has only a remap code, taken from slot
                    // HEADSET_KEY_INDEX.
                    mSerializer.startTag("", HEADSET);
                    mSerializer.attribute("", "mode", "Remap Button");
                    mSerializer.startTag("", "REMAP_CODE");
                    mSerializer.text(sKeyCode[HEADSET_KEY_INDEX]);
                    mSerializer.endTag("", "REMAP_CODE");
                    mSerializer.endTag("", HEADSET);

                    mSerializer.endTag("", KEY_CONFIG_XML_ROOT);
                    mSerializer.endDocument();
                    mSerializer.flush();
                    fileos.close();
                    Log.d(TAG, "######### flushed xml serializer and closed it");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileos != null)
                            fileos.close();
                    } catch (IOException e) {
                        Log.e("Exception", "error occurred while closing xml file");
                    }
                }
                // Shows at most one toast per call, checked in the order invalid, deleted,
                // renamed. Only the flag whose message was shown is cleared.
                if (invalidKeyConfigXML) {
                    NotifierToast("Detected invalid key config XML! \n"
                            + "Reverting back to last known good state");
                    invalidKeyConfigXML = false;
                } else if (keyConfigXMLDeleted) {
                    NotifierToast("Key Config XML has been deleted! \n"
                            + "Reverting back to last known good state");
                    keyConfigXMLDeleted = false;
                } else if (keyConfigXMLRenamed) {
                    NotifierToast("Key Config XML has been Renamed! \n" + "Creating new config XML");
                    keyConfigXMLRenamed = false;
                }
            }
        }
    }

    /**
     * Applies a file only if its root element is Button_Remap. For each trigger it stores the code
     * in keyCodeBackup, remaps the key when the code differs, and adds a bookmark in Shortcut
     * mode. The headset key follows, then the remap and success broadcasts.
     */
    public void updateKeyPadConfig(String filePath) {
        if (filePath == null) {
            return;
        }
        String sXMLTag = keyConfigParser.getXMLRoot(filePath);
        if (sXMLTag == null || !sXMLTag.equals(XML_TAG_BUTTON_REMAP)) {
            return;
        }

        for (int i = 0; i < NUMBER_OF_KEYS; ++i) {
            String mode = keyConfigParser.getOperationMode(filePath, TRIGGER[i]);
            // On first boot the loop stops at the first trigger with no mode. If trigger_2 has
            // none, triggers 2 through 5 are skipped, but the headset is still processed.
            if( mRebootCnt == 0 && mode == null)
                break;
            String keyCode = keyConfigParser.getKeyCode(filePath, TRIGGER[i]);
            int index = i + 1;
            if (keyCode == null) {
                continue;
            }
            // Recording the applied code makes a later rebuild revert to these values. Only the
            // default array is updated here.
            keyCodeBackup[i] = keyCode;
            // The comparison uses the code as read, but the stored value is upper-cased. For
            // example, "button_l1" differs from "BUTTON_L1", so the key is set again to
            // "BUTTON_L1".
            if ( mode != null && ((mode.equals("Shortcut") && !ButtonRemap.getKeyString(index).equals(keyCode)) ||
                                  (mode.equals("Remap Button") && !ButtonRemap.getKeyString(index).equals(keyCode)) )) {
                ButtonRemap.setKey(index, keyCode.toUpperCase());
            }
            if ( mode != null && mode.equals("Shortcut") ) {
                // The trigger's key-event code, such as 223 for trigger_1, is passed as the
                // bookmark shortcut character, so an earlier bookmark with that code is replaced.
                addShortcut(getContentResolver(), keyConfigParser.getShortcutTitle(filePath,
                                                    TRIGGER[i]), DEFAULT_BOOKMARK_FOLDER,
                        SHORTCUT_KEY[i], (char)keyEvent[i], 0);
            }
        }
        //Headset key
        String mode = keyConfigParser.getOperationMode(filePath, HEADSET);
        String keyCode = keyConfigParser.getKeyCode(filePath, HEADSET);
        if (keyCode != null) {
            // HEADSET_KEY - 1 is index 5, the headset slot in keyCodeBackup.
            keyCodeBackup[HEADSET_KEY-1] = keyCode;
            if (mode!= null && mode.equals("Remap Button") && !ButtonRemap.getKeyString(HEADSET_KEY).equals(keyCode)) {
                ButtonRemap.setKey(HEADSET_KEY, keyCode.toUpperCase());
            }
        }
        Intent signalKeyRemap = new Intent();
        signalKeyRemap.setAction(ACTION_KEY_REMAP);
        sendBroadcast(signalKeyRemap); // update keypad broadcast receiver
        sendStatusIntent(STATUS_SUCCESS, "");
    }

    /**
     * Adds a shortcut that will launch the application with the given title.
     * 
     * @param cr The content resolver to use
     * @param title The title of the shortcut
     * @param folder The folder to put the shortcut in
     * @param key The keyword for the shortcut (optional)
     * @param shortcut The number that can be typed to activate the shortcut
     * @param ordering The ordering of the shortcut
     * @return The URL of the shortcut
     */
    private Uri addShortcut(ContentResolver cr, String title, String folder, String key,
            char shortcut, int ordering) {
        // Runs in three steps: delete rows with the same shortcut code, resolve a launcher
        // activity by title, then insert one row.
        Intent i;

        // Make sure that the shortcut is unique.
        if (shortcut != 0) {
            // Deleting rows that share this shortcut code keeps at most one bookmark per code,
            // apart from rows this method inserts with an empty shortcut.
            cr.delete(CONTENT_URI, "shortcut=?", new String[] {
                String.valueOf((int)shortcut)
            });
        }
        i = getIntentForResolveInfo(Intent.ACTION_MAIN, title, key);
        ContentValues values = new ContentValues();
        // When no launcher activity matches the title, a row with empty title, folder, intent and
        // shortcut is still inserted.
        if (i == null || values == null) {
            values.put(TITLE, "");
            values.put(FOLDER, "");
            values.put(INTENT, "");
            values.put(SHORTCUT, "");
            values.put(ORDERING, 0);
        } else {
            if (title != null) {
                values.put(TITLE, title);
            }
            if (folder != null) {
                values.put(FOLDER, folder);
            }
            // The intent is stored in URI form, and getApplicationShortcutDetails parses it back
            // with Intent.getIntent.
            values.put(INTENT, i.toURI());
            if (shortcut != 0) {
                values.put(SHORTCUT, (int)shortcut);
            }
            values.put(ORDERING, ordering);
        }
        return cr.insert(CONTENT_URI, values);
    }

    /**
     * Returns an intent for the first launcher activity whose label exactly equals title,
     * including case. The intent names that activity's component explicitly and carries the
     * quick-launch title, package and code extras. It returns null if no label matches or the
     * matching entry has no activityInfo.
     */
    private Intent getIntentForResolveInfo(String action, CharSequence title,
            String quicklaunch_code) {
        List<ResolveInfo> mApps;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pManager = getPackageManager();
        mApps = pManager.queryIntentActivities(intent, 0);
        Intent newIntent = null;
        int mAppsSize = mApps.size();
        for (int i = 0; i < mAppsSize; i++) {
            ResolveInfo resolve = mApps.get(i);
            if (resolve != null) {
                String appTitle = resolve.loadLabel(pManager).toString();
                if (appTitle != null && title != null && appTitle.equals(title)) {
                    newIntent = new Intent(action);
                    if (newIntent != null && resolve.activityInfo != null) {
                        ActivityInfo ai = resolve.activityInfo;
                        newIntent.setClassName(ai.packageName, ai.name);
                        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        newIntent.putExtra("com.android.settings.quicklaunch.TITLE", title);
                        newIntent.putExtra("com.android.settings.quicklaunch.PACKAGENAME",
                                resolve.activityInfo.packageName);
                        newIntent.putExtra("com.android.settings.quicklaunch.SHORTCUT",
                                quicklaunch_code);
                        return newIntent;
                    }
                    break;
                }
            }
        }
        return null;
    }

    private static final String AUTHORITY = "settings";

    /**
     * Bookmark table of the settings provider, where quick-launch shortcuts are stored.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    /**
     * Column order matters: COLUMN_SHORTCUT 0 reads "shortcut" from cursors built with this
     * projection.
     */
    private static final String[] sProjection = new String[] {
            "shortcut", "title", "intent"
    };

    private static final int COLUMN_SHORTCUT = 0;

    private static final String FOLDER = "folder";

    private static final String SHORTCUT = "shortcut";

    private static final String ID = "_id";

    private static final String INTENT = "intent";

    private static final String ORDERING = "ordering";

    /**
     * Folder value given to every bookmark this service adds.
     */
    private static final String DEFAULT_BOOKMARK_FOLDER = "@quicklaunch";

    private static final String TITLE = "title";

    private static final String sShortcutSelection = SHORTCUT + "=?";

    /**
     * Key-event codes for the five triggers, parallel to TRIGGER. They are used as bookmark
     * shortcut values.
     */
    private static final int[] keyEvent = {
            223, 224, 225, 226, 227
    };

    /**
     * Returns {label, package} of the activity bound to the first bookmark whose nonzero shortcut
     * equals keyCode. Both values stay empty if the query fails or returns null, no row matches,
     * or the stored intent does not resolve.
     */
    private String[] getApplicationShortcutDetails(int keyCode) {
        String[] title = {
                "", ""
        };
        Cursor c = null;
        try {
            ContentResolver cr = getContentResolver();
            c = cr.query(CONTENT_URI, sProjection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            while (c.moveToNext()) {
                int shortkey = c.getInt(COLUMN_SHORTCUT);
                // Rows with no shortcut (0) are skipped, so passing 0 never matches.
                if (shortkey == 0 || shortkey != keyCode) {
                    continue;
                }
                int intentUriIndex = c.getColumnIndex(INTENT);
                String intentUri = c.getString(intentUriIndex);
                PackageManager packageManager = getPackageManager();
                try {
                    Intent shortcutIntent = Intent.getIntent(intentUri);
                    ResolveInfo info = packageManager.resolveActivity(shortcutIntent, 0);
                    if (info != null) {
                        title[0] = info.loadLabel(packageManager).toString();
                        title[1] = info.activityInfo.packageName;
                    }
                } catch (URISyntaxException use) {
                    use.printStackTrace();
                }
                // Stops after the first matching row, even if its intent could not be parsed or
                // resolved.
                break;
            }
            c.close();
            return title;
        } else {
            return title;
        }
    }

    /**
     * These flags are set by observer worker threads and cleared in createKeyConfigXml, which uses
     * them to pick the toast after a rebuild.
     */
    private static boolean invalidKeyConfigXML = false;
    private static boolean keyConfigXMLDeleted = false;
    private static boolean newEnterpriseConfigFile = false;
    private static boolean keyConfigXMLRenamed = false;
    private static KeyConfigXMLParser keyConfigParser = new KeyConfigXMLParser();
    /**
     * Directory listing shared by the first install launch in onStartCommand and the receiver's
     * later launches.
     */
    private File[] mList;
    private static final Handler notify = new Handler();

    /**
     * Posts the toast through the shared Handler, so it is shown on that handler's looper thread
     * rather than on the observer worker thread.
     */
    private void NotifierToast(final String text) {
        notify.post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ConfigUpdateService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Default codes: indices 0 to 4 are the triggers and index 5 is the headset.
     * updateKeyPadConfig overwrites entries with the last applied codes, so rebuilding on a
     * default device restores those values.
     */
    public static String[] keyCodeBackup = { //default key codes
        "BUTTON_L1", "BUTTON_L2", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "BUTTON_R2"
    };
    public static String[] keyCodeBackup_MC67 = { //default key codes on MC67
        "BUTTON_L1", "BUTTON_R1", "VOLUME_UP", "VOLUME_DOWN", "BUTTON_L2", "NONE", "NONE"
    };
    public static String[] keyCodeBackup_MC32 = { //default key codes on MC32
        "BUTTON_R1", "BUTTON_L1", "BUTTON_R1", "NONE", "NONE", "NONE", "NONE"
    };
    public static String[] keyCodeBackup_TC7X = { //default key codes on TC7x
        "BUTTON_L2", "BUTTON_R1", "VOLUME_UP", "VOLUME_DOWN", "SEARCH", "NONE", "NONE"
    };
    /**
     * Stays -1 until onStartCommand reads the property. updateKeyPadConfig treats only 0 as first
     * boot.
     */
    public static int mRebootCnt = -1;
}
