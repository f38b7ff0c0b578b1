/*
 * Connects a system service to a native binder service named "instabootNS" and runs a
 * snapshot-and-restore boot sequence through it. The constructor looks up the binder, calls its
 * init transaction and loads the process whitelist and flags from an XML file. At boot,
 * _onRestored freezes the settings and lock-settings stores and asks the native side to prepare
 * and take a snapshot, or restores from one and refreshes those stores. When the home screen first
 * appears, onLauncherd queues deferred work on mHandler. isHoldonApp reads the shared flags
 * mInstabootEnable and mHomeDisplayed to decide which processes are held back.
 */
package com.zenvarel.instaboot;

import android.app.ActivityManagerNative;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.android.internal.app.LocalePicker;
import com.android.internal.util.XmlUtils;
import com.android.internal.widget.ILockSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InstabootManagerService extends IInstabootManager.Stub
{
    /**
     * Binder transaction codes sent to the native service, as consecutive offsets from
     * FIRST_CALL_TRANSACTION; each must match the numbering the receiving side uses, so reordering
     * them changes which native call runs.
     */
    private int TRANSACTION_INIT                = IBinder.FIRST_CALL_TRANSACTION + 0;
    private int TRANSACTION_GET_STATUS          = IBinder.FIRST_CALL_TRANSACTION + 1;
    private int TRANSACTION_IS_HB_BOOT          = IBinder.FIRST_CALL_TRANSACTION + 2;
    private int TRANSACTION_PREPARE             = IBinder.FIRST_CALL_TRANSACTION + 3;
    private int TRANSACTION_SNAPSHOT            = IBinder.FIRST_CALL_TRANSACTION + 4;
    private int TRANSACTION_REBOOT              = IBinder.FIRST_CALL_TRANSACTION + 5;
    private int TRANSACTION_RESTORE             = IBinder.FIRST_CALL_TRANSACTION + 6;
    private int TRANSACTION_ENABLE              = IBinder.FIRST_CALL_TRANSACTION + 7;
    private int TRANSACTION_DISABLE             = IBinder.FIRST_CALL_TRANSACTION + 8;
    private int TRANSACTION_LATER_RESTORE       = IBinder.FIRST_CALL_TRANSACTION + 9;
    
    /**
     * Status values returned by _getStatus. The helpers return -0xffff when the binder is missing
     * or dead, which matches none of these.
     */
    private int STATUS_IB_DISABLED= 0x0;
    private int STATUS_IB_PREPARE= 0x1;
    private int STATUS_IB_ENABLED= 0x2;
    private int STATUS_IB_SYSTEM_RESTARTED= 0x3;
    
    /**
     * Bit flags tested in the result of _restore. Only PROP_CHANGED_LOCALE is checked in this
     * class.
     */
    private int PROP_CHANGED_LOCALE= 0x100;
    private int PROP_CHANGED_HIDE_STATUS_BAR= 0x200;
    private int PROP_CHANGED_TIMEZONE= 0x400;
    private int PROP_CHANGED_USB= 0x800;
    
    private Context mContext;
    /**
     * Stays null if the reflective lookup fails; every underscore helper then returns -0xffff
     * without transacting.
     */
    private IBinder mIBinder = null;
    /**
     * Once true, _onLauncherd does nothing and isHoldonApp returns false for every process; it is
     * never reset to false.
     */
    private boolean mHomeDisplayed = false;
    private boolean mSnapshot = false;
    /**
     * Set to true by the constructor or by a successful _enable, and to false by a successful
     * _disable; isHoldonApp returns false while it is false.
     */
    private boolean mInstabootEnable = false;
    private boolean mInstabootDefaultEnable = false;
    /**
     * Process names that are never held back: the fixed defaults plus any <pkg> entries from the
     * config file. Duplicates are allowed and harmless because lookup is a linear equals scan.
     */
    private ArrayList<String> mWhiteList = new ArrayList<String>();
    private ContentResolver mResolver;
    private ILockSettings mLockSettingsService;
    /**
     * Set by _onRestored and run on the rescan thread after the package rescan finishes, so it
     * does not run on the caller's thread.
     */
    private Runnable mRescanCompletedCallback = null;
    /**
     * Run on mHandler's thread during message 2, after _later_restore and reloadConfig and before
     * the rescan thread starts.
     */
    private Runnable mLaterServiceCallback = null;
    private final File mConfigFile = new File("/system/etc/instaboot_config.xml");
    /**
     * Only ever set to true, by a start_home_after_snapshot config value of "1" or "true";
     * otherwise it stays false.
     */
    private boolean mStartHomeAfterSnapshot = false;

    /**
     * Watches one path for CLOSE_WRITE events and only logs them. It is started by the constructor
     * when the status is PREPARE and stopped by message 1 after a restore.
     */
    class SpecialFileObserver extends FileObserver {
      public SpecialFileObserver() {
        // The path string is passed through as given, and only CLOSE_WRITE events are requested,
        // so the default branch is reached only for other event values the observer may still
        // report.
        super("$holdon$data", FileObserver.CLOSE_WRITE);
      }

      @Override
      public void onEvent(int event, String path) {
        switch (event) {
          case FileObserver.CLOSE_WRITE: {
               Log.i("Ibms", "holdon fileoberser changed ");
               break;
            }

          default: {
              break;
            }
        }
      }
    };

    /**
     * Created together with the service, but it only watches once startWatching is called in the
     * constructor.
     */
    SpecialFileObserver mFileObserver = new SpecialFileObserver();

    /**
     * Must be constructed on a thread with a Looper, because the field initializer of mHandler
     * uses the no-argument Handler constructor, which binds to the current thread's Looper.
     */
    public InstabootManagerService(Context context)
    { 
        mContext = context;
        try {
            // ServiceManager.getService is reached by reflection. Any failure is logged and leaves
            // mIBinder null, so the rest of construction still runs against the -0xffff fallbacks.
            Method getService = Class.forName("android.os.ServiceManager").getMethod(
                    "getService", String.class);

            mIBinder = (IBinder) getService.invoke(null, "instabootNS");

        } catch (Exception ex) {
            Log.e("Ibms", "instaboot native init fail:"+ex);
        }
        // _init runs before the config is read, and readQbConfigs runs after
        // initDefaultBootWhiteList, so config <pkg> entries are appended to the defaults rather
        // than replacing them.
        _init();
        initDefaultBootWhiteList();
        readQbConfigs();
        int status = _getStatus();
        // In PREPARE, holdon-file writes are logged until message 1 stops the observer.
        if (status == STATUS_IB_PREPARE) {
            mFileObserver.startWatching();
        }
        if (status != STATUS_IB_DISABLED) {
            mInstabootEnable = true;
        }
    }


    /**
     * Returns true for PREPARE (1) or ENABLED (2). It returns false for DISABLED, SYSTEM_RESTARTED
     * and for -0xffff from a missing or dead binder; it queries the native side on each call and
     * does not read mInstabootEnable.
     */
    public boolean isEnable() {
        Log.d("Ibms", "isEnable");
        int status = _getStatus();
        if (status == STATUS_IB_PREPARE || status == STATUS_IB_ENABLED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All four message codes run on the constructing thread's Looper. 1 stops the file observer, 2
     * does the deferred restore work, and 3 shows a blocking dialog and schedules 4, which
     * performs the actual enable.
     */
    final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            Log.i("Ibms", "handlMessage:" + msg.what);

            switch (msg.what) {
                // Posted by _onRestored once a restore has finished.
                case 1: {
                    mFileObserver.stopWatching();
                    break;
                }
                // Posted at most once, from _onLauncherd, 500 ms after the home screen first
                // appears with status ENABLED. reloadConfig here relies on mResolver having been
                // set earlier by _onRestored.
                case 2: {
                    _later_restore();
                    reloadConfig();
                    if (mLaterServiceCallback != null) {
                        mLaterServiceCallback.run();
                    }
                    // A Thread can be started only once, so a second message 2 would throw
                    // IllegalThreadStateException. The mHomeDisplayed guard in _onLauncherd
                    // prevents a second post.
                    mThreadRescanApk.start();
                    break;
                }
                // Posted by enable(). The dialog is built here, set up and shown in a posted
                // runnable, and dismissed when message 4 arrives 5000 ms later.
                case 3: {

                    // Dialog swallows all input while instaboot is being prepared
                    mPrepareMsgDialog = new ProgressDialog(mContext) {
                        @Override
                        public boolean dispatchKeyEvent(KeyEvent e) {
                            return true;
                        }

                        @Override
                        public boolean dispatchKeyShortcutEvent(KeyEvent e) {
                            return true;
                        }

                        @Override
                        public boolean dispatchTouchEvent(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean dispatchTrackballEvent(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean dispatchGenericMotionEvent(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent e) {
                            return true;
                        }
                    };

                    // Runs on the same Looper after this message returns, so the dialog is shown
                    // before message 4 can be handled.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Resource ids are looked up by name in the "android" package at run
                            // time; the title and message depend on those entries existing in the
                            // platform resources.
                            int titleResId = mContext.getResources().getIdentifier(
                                    "android_optimizing_title", "string", "android");

                            mPrepareMsgDialog.setTitle(titleResId);
                            mPrepareMsgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mPrepareMsgDialog.setIndeterminate(true);
                            // A boot-progress window with full dimming (dim amount 1.0), no sensor
                            // rotation and no cancel, so the user cannot dismiss it or interact
                            // behind it during the 5-second wait.
                            mPrepareMsgDialog.getWindow().setType(
                                    WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
                            mPrepareMsgDialog.getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            mPrepareMsgDialog.getWindow().setDimAmount(1.0f);

                            WindowManager.LayoutParams lp = mPrepareMsgDialog.getWindow()
                                    .getAttributes();
                            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                            mPrepareMsgDialog.getWindow().setAttributes(lp);
                            mPrepareMsgDialog.setCancelable(false);
                            mPrepareMsgDialog.show();

                            int contentResId = mContext.getResources().getIdentifier(
                                    "android_optimizing_content", "string", "android");
                            mPrepareMsgDialog.setMessage(mContext.getText(contentResId));
                        }
                    });

                    // A fresh Message is obtained because the current msg is still being
                    // dispatched and must not be reused.
                    msg = Message.obtain();
                    msg.what = 4;
                    mHandler.sendMessageDelayed(msg, 5000);

                    break;
                }
                // Dismisses the dialog if case 3 created one, then asks the native side to enable.
                case 4: {
                    if (mPrepareMsgDialog != null) {
                      mPrepareMsgDialog.dismiss();
                      mPrepareMsgDialog = null;
                    }
                    // Only a positive reply counts as success. -0xffff is negative, so a missing
                    // or dead binder leaves mInstabootEnable unchanged.
                    boolean res = _enable() > 0;
                    if (res) {
                      mInstabootEnable = true;
                    }
                    break;
                }
            }
        }
    };

    IbPackageManager mIbPackageManager = new IbPackageManager();

    /**
     * Registered only at the end of the rescan thread, so a factory-reset notification that
     * arrives before the rescan finishes is not seen.
     */
    private final BroadcastReceiver mOwnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.intent.action.MASTER_CLEAR_NOTIFICATION")) {
                Log.i("Ibms", "receive Factory Reset notification");
                disable();
            }
        }
    };


    /**
     * Started from message 2. It times rescanPackages in seconds (for example, 2500 ms of uptime
     * logs 2.5), broadcasts completion, runs mRescanCompletedCallback and then registers
     * mOwnerReceiver.
     */
    Thread mThreadRescanApk = new Thread(new Runnable() {
        public void run() {
            Log.i("Ibms", "App rescan thread starting...");
            long startTime = SystemClock.uptimeMillis();
            mIbPackageManager.rescanPackages();

            Log.i("Ibms",
                    "Time to rescan packages: "
                            + (SystemClock.uptimeMillis() - startTime) / 1000f + " seconds");
            mContext.sendBroadcast(new Intent(
                    "com.zenvarel.instaboot.RELOAD_APP_COMPLETED"));

            // Read without synchronization from this thread. It is set in _onRestored, which runs
            // before the message 2 that starts this thread.
            if (mRescanCompletedCallback != null) {
                mRescanCompletedCallback.run();
            }

            IntentFilter ownerFilter = new IntentFilter();
            ownerFilter.addAction("android.intent.action.MASTER_CLEAR_NOTIFICATION");
            mContext.registerReceiver(mOwnerReceiver, ownerFilter);
        }
    });

    /**
     * Returns true as soon as message 3 is queued. The native enable happens about 5000 ms later
     * on mHandler, and its failure is not reported to this caller.
     */
    public boolean enable() {
        Message msg = Message.obtain();
        msg.what = 3;
        mHandler.sendMessage(msg);
        return true;
    }

    /**
     * Synchronous, unlike enable(). Returns true and clears mInstabootEnable only when the native
     * reply is positive.
     */
    public boolean disable() {
        boolean res = _disable() > 0;
        if (res) {
          mInstabootEnable = false;
        }
        return res;
    }

    public boolean startHomeAfterSnapshot() {
        return mStartHomeAfterSnapshot;
    }

    /**
     * Blocks the calling thread. In the PREPARE path alone it sleeps over 8.5 seconds and then
     * polls until the status leaves PREPARE.
     */
    public void onRestored(Runnable goingCallback) {
        _onRestored(goingCallback);
    }

    /**
     * Main boot-time sequence. mResolver and mLockSettingsService are set before the status check,
     * and reloadConfig() later depends on mResolver. A status of DISABLED or SYSTEM_RESTARTED
     * returns with nothing else done.
     */
    private void _onRestored(Runnable goingCallback) {
        // Stored even when the method returns early below, so the rescan thread can still run the
        // callback later.
        mRescanCompletedCallback = goingCallback;

        mResolver = mContext.getContentResolver();

        mLockSettingsService = ILockSettings.Stub.asInterface(
                ServiceManager.getService("lock_settings"));

        int status = _getStatus();
        Log.i("Ibms", "onRestored " + status);

        if ((status == STATUS_IB_DISABLED)
                || (status == STATUS_IB_SYSTEM_RESTARTED)) {
            return;
        }

        // Snapshot path. The 8000 ms sleep comes before caching package info, and each store is
        // sent the "SETTINGS_stop" request before the native prepare and snapshot transactions.
        if (status == STATUS_IB_PREPARE) {
            SystemClock.sleep(8000);
            mIbPackageManager.cachePackagesInfo();
            // "SETTINGS_stop" is passed as a setting name to the System, Global and Secure tables,
            // and as a method name to the provider's call(). The results are discarded; only the
            // requests themselves are made.
            Settings.System.getString(mResolver, "SETTINGS_stop");
            Settings.Global.getString(mResolver, "SETTINGS_stop");
            Settings.Secure.getString(mResolver, "SETTINGS_stop");
            mResolver.call(Uri.parse("content://" + Settings.AUTHORITY), "SETTINGS_stop", null,
                    null);

            try {
                // Writes the key "instaboot" with value "freeze" for user 0 in lock settings. The
                // restore path writes "refresh" under the same key.
                mLockSettingsService.setString("instaboot", "freeze", 0);
            } catch (RemoteException e) {
                Log.e("Ibms", "Instaboot locksetting error" + e);
            }

            // Garbage collection is requested repeatedly, with short sleeps, around _prepare so
            // that the heap is collected just before _snapshot runs. The return values of _prepare
            // and _snapshot are ignored.
            System.gc();
            SystemClock.sleep(100);
            System.gc();
            _prepare();
            SystemClock.sleep(300);
            System.gc();
            SystemClock.sleep(100);
            _snapshot();
            mSnapshot = true;
        }

        // Polls every 50 ms while the status is PREPARE. A status of -0xffff from a dead binder
        // leaves the loop on the first pass, and the ENABLED block below is then skipped.
        while (true) {
            status = _getStatus();
            Log.i("Ibms", "waiting " + status);
            if (status != STATUS_IB_PREPARE) {
                break;
            } else {
                SystemClock.sleep(50);
                Log.e("Ibms", "Should not been here, but waiting....");
            }
        }

        // Restore path. It runs after a snapshot completed in this call or on a boot where the
        // status is already ENABLED.
        if (_getStatus() == STATUS_IB_ENABLED) {
            Log.d("Ibms", "Starting restore");
            int res = _restore();

            Log.d("Ibms", "Unlock and refresh settings");
            // Mirrors the freeze step: the settings provider receives "SETTINGS_refresh" and lock
            // settings receives "refresh".
            mResolver.call(Uri.parse("content://" + Settings.AUTHORITY), "SETTINGS_refresh", null,
                    null);
            try {
                mLockSettingsService.setString("instaboot", "refresh", 0);
            } catch (RemoteException e) {
                Log.e("Ibms", "locksetting error" + e);
            }

            try {
                ContentResolver cr = mContext.getContentResolver();
                // Reads WIFI_ON only to log it. A missing setting throws SettingNotFoundException,
                // which is logged and does not stop the restore.
                Log.e("Ibms", "WiFi_ON"+Settings.Global.getInt(cr, Settings.Global.WIFI_ON));

            } catch (Settings.SettingNotFoundException e) {
                Log.e("Ibms", "wifi error" + e);
            }

            // Bit test on the restore result. For example, 0x500 & 0x100 = 0x100, so the locale is
            // reapplied. The failure value -0xffff is 0xFFFF0001 in two's complement, and
            // 0xFFFF0001 & 0x100 = 0, so it is not.
            if ((res & PROP_CHANGED_LOCALE) > 0) {
                // The locale is rebuilt from persisted system properties, with the defaults "en",
                // "US" and an empty variant when they are unset.
                String lang = SystemProperties.get("persist.sys.language", "en");
                String country = SystemProperties.get("persist.sys.country", "US");
                String variant = SystemProperties.get("persist.sys.localevar", "");
                Locale locale = new Locale(lang, country, variant);
                Log.d("Ibms", "Locale changed" + locale);

                LocalePicker.updateLocale(locale);
            }

            //notify restore completion
            Message msg = Message.obtain();
            // Handled on mHandler's thread, so the observer stops asynchronously, possibly after
            // the RESTORE_COMPLETED broadcast below has gone out.
            msg.what = 1;
            mHandler.sendMessage(msg);
            mContext.sendBroadcast(new Intent("com.zenvarel.instaboot.RESTORE_COMPLETED"));
        }
    }

    public void onLauncherd() {
        _onLauncherd();
    }

    /**
     * Acts only on the first call that sees a status other than PREPARE. While the status is
     * PREPARE, mHomeDisplayed stays false, so a later call can still act.
     */
    private void _onLauncherd() {
        Log.i("Ibms", "onLauncherd");
        if (mHomeDisplayed == false) {

            int status = _getStatus();
            if (status == STATUS_IB_ENABLED) {
                Log.i("Ibms", "instaboot enabled");
                Message msg = Message.obtain();
                msg.what = 2;
                // The 500 ms delay defers the restore work of message 2 until after this launcher
                // callback has returned.
                mHandler.sendMessageDelayed(msg, 500);
            } else if (status == STATUS_IB_DISABLED) {
                Log.i("Ibms", "instaboot disabled");
                // Auto-enables only when the config set default_enable. That goes through
                // enable(), so the blocking dialog appears first.
                if (mInstabootDefaultEnable) {
                    this.enable();
                }
            }

            // Set after the status branches, so this first call has already posted its work before
            // further calls are ignored.
            if (status != STATUS_IB_PREPARE) {
                mHomeDisplayed = true;
            }
        }
    }

    public void setLaterServiceCallback(Runnable goingCallback) {
        mLaterServiceCallback = goingCallback;
    }

    /**
     * Returns true only when instaboot is enabled, the home screen has not yet been shown, and
     * processName is not in mWhiteList. processName must be non-null because equals is called on
     * it.
     */
    public boolean isHoldonApp(String processName) {

        if (mInstabootEnable == false) {
            Log.d("Ibms", "instaboot disable");
            return false;
        }

        if (mHomeDisplayed == true) {
            Log.d("Ibms", "Home Displayed");
            return false;
        }

        for(String proc: mWhiteList) {
            if (processName.equals(proc)) {
            Log.d("Ibms", "While list app");
                return false;
            } 
        }

        return true;
    }

    /**
     * Fixed defaults, added before the config file is read, so they are always present.
     */
    private void initDefaultBootWhiteList() {
        mWhiteList.add("com.mbx.settingsmbox");
        mWhiteList.add("com.amlogic.mediaboxlauncher");
        mWhiteList.add("com.android.launcher");
        mWhiteList.add("com.zenvarel.mboxlauncher");
        mWhiteList.add("system:ui");
        mWhiteList.add("com.android.systemui");
    }

    /**
     * Reloads audio settings, then overlays the configuration stored in the settings provider onto
     * the current configuration and pushes the result as the persistent configuration. It does not
     * re-read the XML file.
     */
    private void reloadConfig() {
        AudioManager am = new AudioManager(mContext);
        am.reloadAudioSettings();

        try {
          // The configuration is copied so that getConfiguration edits a local object rather than
          // the one returned by the activity manager.
          Configuration curConfig = new Configuration(ActivityManagerNative.getDefault().getConfiguration());
          Settings.System.getConfiguration(mResolver,
                  curConfig);
          ActivityManagerNative.getDefault().updatePersistentConfiguration(
                  curConfig);
        } catch (RemoteException e) {
          Log.e("Ibms", "reloadConfig updatePersistentConfiguration"+e);
        }
    }

    /**
     * Called once, from the constructor. A missing file leaves only the defaults. Parse errors are
     * caught and logged, and entries added before the error are kept.
     */
    void readQbConfigs() {
        // Both locks are held for the whole parse, so a concurrent caller cannot interleave
        // whitelist or flag updates from another read.
        synchronized (mConfigFile) {
            synchronized (this) {
                FileInputStream stream;
                try {
                    stream = new FileInputStream(mConfigFile);
                } catch (FileNotFoundException e) {
                    Log.i("Ibms", "No existing instaboot config" + mConfigFile.getPath()
                            + "; starting empty");
                    return;
                }
                boolean success = false;
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(stream, null);
                    int type;
                    // Skips the prolog to the first start tag. The root element's name is not
                    // checked; only its children are read.
                    while ((type=parser.next()) != XmlPullParser.START_TAG
                            && type != XmlPullParser.END_DOCUMENT) {
                        ;
                    }

                    if (type != XmlPullParser.START_TAG) {
                        throw new IllegalStateException("no start tag found");
                    }

                    // Children are read until the END_TAG at the root's depth. Nested content is
                    // either handled by the readers below or skipped with skipCurrentTag.
                    int outerDepth = parser.getDepth();
                    while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                            && (type != XmlPullParser.END_TAG
                                    || parser.getDepth() > outerDepth)) {
                        if (type == XmlPullParser.END_TAG
                                || type == XmlPullParser.TEXT) {
                            continue;
                        }

                        String tagName = parser.getName();
                        // The tag name is matched exactly as "WhileList"; a tag spelled any other
                        // way falls to the unknown-element branch and is skipped.
                        if (tagName.equals("WhileList")) {
                          readWhiteList(parser);
                        } else if (tagName.equals("Global")) {
                          readGlobal(parser);
                        } else {
                            Log.w("Ibms", "Unknown element under <app-ops>: " + parser.getName());
                            XmlUtils.skipCurrentTag(parser);
                        }
                    }

                    success = true;
                } catch (IllegalStateException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } catch (NullPointerException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } catch (NumberFormatException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } catch (XmlPullParserException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } catch (IOException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } catch (IndexOutOfBoundsException e) {
                    Log.w("Ibms", "Failed parsing " + e);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Appends the name attribute of each <pkg> child to mWhiteList, for example <pkg name="a.b"/>
     * adds "a.b". A <pkg> without a name adds nothing, and other child tags are skipped.
     */
    void readWhiteList(XmlPullParser parser) throws NumberFormatException,
            XmlPullParserException, IOException {
        int outerDepth = parser.getDepth();
        int type;
        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                        || parser.getDepth() > outerDepth)) {
            if (type == XmlPullParser.END_TAG
                    || type == XmlPullParser.TEXT) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("pkg")) {
                String name = parser.getAttributeValue(null, "name");
                if (name != null) {
                    Log.w("Ibms", "Config > WhileList> pkg > "+ name);
                    mWhiteList.add(name);
                }
            } else {
                Log.w("Ibms", "Unknown element under <WhileList>: " + parser.getName());
                XmlUtils.skipCurrentTag(parser);
            }
        }
    }

    /**
     * Reads flag elements under <Global>. Each one only sets a value, so "0" or a missing element
     * leaves the defaults (false, and no call to setRescanMode).
     */
    void readGlobal(XmlPullParser parser) throws NumberFormatException,
            XmlPullParserException, IOException {
        int outerDepth = parser.getDepth();
        int type;
        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                        || parser.getDepth() > outerDepth)) {
            if (type == XmlPullParser.END_TAG
                    || type == XmlPullParser.TEXT) {
                continue;
            }

            String tagName = parser.getName();

            if (tagName.equals("default_enable")) {
                // Advances onto the element's text. For <default_enable>true</default_enable>,
                // getText returns "true". The comparisons are exact, so surrounding whitespace
                // such as " 1" does not match.
                parser.next();
                String value = parser.getText();
                Log.w("Ibms", "Config > Global > default_enable > "+ value);
                if (value != null && (value.equals("1") || value.equals("true"))) {
                    mInstabootDefaultEnable = true;
                }
            } else if (tagName.equals("start_home_after_snapshot")) {
                parser.next();
                String value = parser.getText();
                Log.w("Ibms", "Config > Global > start_home_after_snapshot > "+ value);
                if (value != null && (value.equals("1") || value.equals("true"))) {
                    mStartHomeAfterSnapshot = true;
                }
            } else if (tagName.equals("rescan_app_mode")) {
                parser.next();
                String value = parser.getText();
                Log.w("Ibms", "Config > Global > rescan_app_mode > "+ value);
                // Only "2" has an effect; any other value leaves the rescan mode unchanged.
                if (value != null && value.equals("2")) {
                    mIbPackageManager.setRescanMode(2);
                }
            } else {
                Log.w("Ibms", "Unknown element under <Global>: " + parser.getName());
                XmlUtils.skipCurrentTag(parser);
            }
        }
    }

    /**
     * Assigned in message 3 and cleared in message 4, both on mHandler's thread.
     */
    private ProgressDialog mPrepareMsgDialog;

    /**
     * All the underscore helpers share the same pattern: write the interface token, transact
     * synchronously (flags 0), and return the first int of the reply.
     */
    private int _init() {

        try {
            // -0xffff is the shared sentinel for no binder and for a dead binder. Callers test for
            // positive or specific status values, so it matches none of them.
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_INIT, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_init: instaboot native is dead!:" + ex);
        }
        // Reached only after a RemoteException has been logged.
        return -0xffff;
    }

    /**
     * Called on every isEnable, _onLauncherd and _onRestored call, and each call makes a fresh
     * binder round trip without caching.
     */
    private int _getStatus() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_GET_STATUS, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_getStatus: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Called only from the PREPARE path of _onRestored, before _snapshot. Its result is ignored
     * there.
     */
    private int _prepare() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_PREPARE, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_prepare: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Called right after _prepare and the GC pauses; mSnapshot is set once it returns, whatever
     * the result.
     */
    private int _snapshot() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_SNAPSHOT, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_snapshot: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Its result is a bit set tested against the PROP_CHANGED flags in _onRestored.
     */
    private int _restore() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_RESTORE, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_restore: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Called only from message 4; only a positive reply sets mInstabootEnable.
     */
    private int _enable() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_ENABLE, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_enable: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Called from disable(), which also runs when the factory-reset notification is received.
     */
    private int _disable() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_DISABLE, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_disable: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

    /**
     * Called only from message 2, before reloadConfig and the later-service callback. Its result
     * is ignored.
     */
    private int _later_restore() {
        try {
            if (null == mIBinder)
                return -0xffff;

            Parcel pdata = Parcel.obtain();
            Parcel preply = Parcel.obtain();
            pdata.writeInterfaceToken("zenvarel.IInstabootNative");

            mIBinder.transact(TRANSACTION_LATER_RESTORE, pdata, preply, 0);
            int result = preply.readInt();

            preply.recycle();
            pdata.recycle();
            return result;
        } catch (RemoteException ex) {
            Log.e("Ibms", "_later_restore: instaboot native is dead!:" + ex);
        }
        return -0xffff;
    }

}
