package com.zenviria.phonekey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.compat.Compatibility;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Lock;
import standin.WebService;

/** The app's host here: a phone under Robolectric, with the stand-in web service running. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected WebService web;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void phoneUp() {
        // As on a phone for an app that targets SDK 30: BluetoothDevice.toString() is the address.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<Long>(), new HashSet<Long>(Set.of(265103382L))));
        Application app = RuntimeEnvironment.getApplication();
        // initializeApp fails when a default app already exists, and an earlier test may leave one
        // behind, so old apps are deleted first.
        for (FirebaseApp old : FirebaseApp.getApps(app)) old.delete();
        FirebaseApp.initializeApp(app);   // what FirebaseInitProvider does on a phone
        // Granted up front so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        web = WebService.start();
    }

    @After
    public void phoneDown() {
        // Stopped after every test so the next test starts its own service.
        web.stop();
    }

    /** Launches the app as Android does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the app until the condition holds: web answers and lock replies arrive meanwhile. */
    protected void waitFor(BooleanSupplier condition) {
        // Gives up after about 500 rounds of 50 ms looper time; the short real sleep lets web
        // requests on other threads progress.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) throw new AssertionError("the app did not get there");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected String imei() {
        return new Userstar().getIMEI(RuntimeEnvironment.getApplication());
    }

    /** A stand-in lock, activated with a setup password; its card has the lock's UID and code. */
    protected Lock lock(String name, String address) {
        Lock lock = new Lock(name, address, "0123456789ABCDEF", "00112233445566778899");
        lock.activated = true;
        lock.master = "1234567812345678";
        return lock;
    }

    /** This phone's key of the given type for the lock, held by the lock and saved as the app saves it. */
    protected Lock.Key keyFor(Lock lock, String keyType, String lockName) {
        return keyFor(lock, keyType, lockName, -1);
    }

    protected Lock.Key keyFor(Lock lock, String keyType, String lockName, int uses) {
        Userstar us = new Userstar();
        Lock.Key key = new Lock.Key();
        key.imei = imei();
        key.keyA = us.random_value(2, 20);
        key.keyB = us.random_value(2, 20);
        key.pwd = us.random_value(1, 8);
        // With negative uses the key is saved with the count 999999.
        key.end = -1;
        key.uses = uses;
        key.name = "4B4559202020202020202020";
        String mem = lock.addKey(key);
        // The lock name is split into its first three characters and the eight after them; only
        // key type 01 also saves the lock's master value.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).AddBleKey(imei(), lock.address, lockName, lock.name.substring(3, 11),
                key.keyA, key.keyB, key.pwd, keyType, lock.name.substring(0, 3), imei(), "20200101000000", "FFFFFFFFFFFFFF", uses < 0 ? "999999" : String.valueOf(uses),
                keyType.equals("01") ? lock.master : "", mem, "", "");
        return key;
    }

    /** The message of the alert on the screen, or "" when none shows. */
    protected String alert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and skips ProgressDialog, which is also an AlertDialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        return "";
    }

    protected void waitForAlert(int message) {
        waitFor(() -> alert().equals(activity.getString(message)));
    }

    /** An account on the web service, as registering makes it. */
    protected WebService.Account account(String id, String pw, String name) {
        WebService.Account a = new WebService.Account();
        a.id = id;
        a.pw = pw;
        a.name = name;
        web.accounts.put(id, a);
        return a;
    }

    /** The account logged in with "remember", as the login job leaves the phone. */
    protected void loggedIn(WebService.Account a) {
        // The password is saved as the hex of its text.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).member_account(a.id, new Userstar().StringToHex(a.pw), a.name, true);
    }

    /** From here on the app's web answers arrive only when the test lets them through (runAll). */
    protected PausedExecutorService holdWebAnswers() {
        PausedExecutorService held = new PausedExecutorService();
        // AsyncTask work goes to this executor and runs only when the test calls runAll on it.
        ShadowPausedAsyncTask.overrideExecutor(held);
        return held;
    }

    /** Lets the app finish its web requests, as a user waits for a list to load. */
    protected void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Done only when no task is running and none is waiting in the queue.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    /** Home, then "+" and a tap on the lock the scan found, up to the key kind screen. */
    protected void newDevice(Lock lock) {
        lock.inRange();
        launch();
        click(R.id.right_menu_2);
        ListView list = view(R.id.listViewdevice);
        waitFor(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeyKindInput || screen() instanceof FragmentBLEDeviceActivationCodeInput);
    }

    /** Home, the lock row's settings, then the settings row with this tag once connected. */
    protected void setting(Lock lock, String rowName, String tag, Class<?> screenClass) {
        setting(lock, rowName, tag);
        waitFor(() -> screenClass.isInstance(screen()));
    }

    protected void setting(Lock lock, String rowName, String tag) {
        lock.inRange();
        launch();
        waitFor(() -> activity.getDeviceInfoList().size() > 0);
        ListView list = view(R.id.listViewlock);
        // Only rows on screen are searched, so the lock's row must be visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_lockname);
            if (tv != null && tv.getText().toString().equals(rowName)) list.getChildAt(i).findViewById(R.id.ll_set).performClick();
        }
        idle();
        // The tag must exist on the settings screen, or this throws.
        screen().getView().findViewWithTag(tag).performClick();
        idle();
    }

    protected View dialog(String tag) {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    protected void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        shadowOf(activity).setCurrentFocus(view(id));   // the user taps into the field, then types
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
