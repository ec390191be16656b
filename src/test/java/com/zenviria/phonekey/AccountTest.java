/*
 * Drives the account, address-book, notification and help screens end to end under Robolectric.
 * Host's setup starts the web service `web`, and each test seeds its maps and the local database,
 * launches MainActivity, taps views through Host's helpers, then checks both the screens and what
 * `web` holds. Web answers reach the app asynchronously, so checks after a request go through
 * waitFor or waitForAlert. Each launch() builds a new activity, which is how tests see what
 * survives a restart.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.WebService;

/** The account, address-book, notification and help jobs, against the stand-in web service. */
public class AccountTest extends Host {
    /**
     * Taps a row by position (no row view, id 0) and runs the queued fragment change. Positions
     * mean different rows per screen: in the side menu 0 is help, 1 notifications, 2 the address
     * book and 4 logout; on the user-data screen 0 is the name, 1 the password and 2 the QR code.
     */
    private void menuRow(int position) {
        ListView list = view(R.id.listViewmenu);
        list.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Always starts from a fresh activity, then opens the side menu and its login button.
     */
    private void toLogin() {
        launch();
        click(R.id.left_ico);
        click(R.id.buttonlogin);
    }

    private void logIn(String id, String pw, boolean remember) {
        type(R.id.et_email, id);
        type(R.id.et_pw, pw);
        ((CheckBox) view(R.id.cb_member)).setChecked(remember);
        click(R.id.bt_login);
    }

    /**
     * The app validates the form before any request, so a bad form ends in an alert or a field
     * error.
     */
    private void fillRegister(String email, String name, String pw, String repw, boolean privacy) {
        type(R.id.et_email, email);
        type(R.id.et_name, name);
        type(R.id.et_pw, pw);
        type(R.id.et_repw, repw);
        ((CheckBox) view(R.id.cb_privact)).setChecked(privacy);
        click(R.id.bt_register);
    }

    /**
     * The first three forms fail locally: differing passwords (login12), an empty name (field
     * error Input plus login08) and an unticked privacy box (privact02); accounts staying empty
     * proves no request left. The fourth carries & and #, so the server must receive name and
     * password unaltered. Registering the same address again gets login15 and leaves the stored
     * password unchanged.
     */
    @Test
    public void registerCreatesTheAccountOnceAndRefusesBadForms() {
        toLogin();
        click(R.id.tv_reg);
        fillRegister("ann@example.com", "Ann", "secret1", "secret2", true);
        assertEquals(activity.getString(R.string.login12), alert());
        fillRegister("ann@example.com", "", "secret1", "secret1", true);
        assertEquals(activity.getString(R.string.Input) + activity.getString(R.string.login08), ((EditText) view(R.id.et_name)).getError().toString());
        fillRegister("ann@example.com", "Ann", "secret1", "secret1", false);
        assertEquals(activity.getString(R.string.privact02), alert());
        assertTrue(web.accounts.isEmpty());

        fillRegister("ann@example.com", "Ines & Vidal", "se#ret1", "se#ret1", true);
        waitForAlert(R.string.login14);
        assertEquals("Ines & Vidal", web.accounts.get("ann@example.com").name);
        // Clears the record of shown dialogs so alert() cannot report the login14 alert left from
        // the first registration.
        ShadowDialog.reset();
        fillRegister("ann@example.com", "Other", "secret9", "secret9", true);
        waitForAlert(R.string.login15);
        assertEquals("se#ret1", web.accounts.get("ann@example.com").pw);
    }

    /**
     * With remember ticked the account is kept on the phone, so a new launch() restores UserID and
     * the name without logging in.
     */
    @Test
    public void aRememberedLoginComesBackAtTheNextStart() {
        account("ann@example.com", "secret1", "Ann");
        toLogin();
        logIn("ann@example.com", "secret1", true);
        waitFor(() -> screen() instanceof FragmentHomePage);
        assertEquals("ann@example.com", activity.UserID);
        launch();
        assertEquals("ann@example.com", activity.UserID);
        assertEquals("Ann", ((GlobalVariable) activity.getApplication()).getName());
    }

    /**
     * A malformed address is refused in the field; a wrong password gets login18, an unknown
     * account login20. Without remember the login lasts only for this activity: the next launch()
     * has an empty UserID.
     */
    @Test
    public void loginWithoutRememberIsForgottenAndWrongLoginsGetTheirMessages() {
        account("ann@example.com", "secret1", "Ann");
        toLogin();
        logIn("ann.example.com", "secret1", false);
        assertEquals(activity.getString(R.string.login16), ((EditText) view(R.id.et_email)).getError().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());   // refused before any request

        logIn("ann@example.com", "wrong11", false);
        waitForAlert(R.string.login18);
        logIn("bob@example.com", "secret1", false);
        waitForAlert(R.string.login20);
        logIn("ann@example.com", "secret1", false);
        waitFor(() -> screen() instanceof FragmentHomePage);
        assertEquals("ann@example.com", activity.UserID);
        launch();
        assertEquals("", activity.UserID);
    }

    /**
     * Five recorded failures make the server refuse the login with a message beginning with
     * login19, hence startsWith. Its positive button asks for unblocking, which answers login15
     * and sets failures back to 0.
     */
    @Test
    public void anAccountBlockedAfterFailuresIsUnblockedOnRequest() {
        account("ann@example.com", "secret1", "Ann").failures = 5;
        toLogin();
        logIn("ann@example.com", "secret1", false);
        waitFor(() -> alert().startsWith(activity.getString(R.string.login19)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAlert(R.string.login15);
        assertEquals(0, web.accounts.get("ann@example.com").failures);
    }

    /**
     * Uses the address already typed in the login field: a known account gets login17, an unknown
     * one login16.
     */
    @Test
    public void aForgottenPasswordIsSentForAKnownAccountOnly() {
        account("ann@example.com", "secret1", "Ann");
        toLogin();
        type(R.id.et_email, "ann@example.com");
        click(R.id.tv_forget);
        waitForAlert(R.string.login17);
        type(R.id.et_email, "bob@example.com");
        click(R.id.tv_forget);
        waitForAlert(R.string.login16);
    }

    @Test
    public void theServerOutOfReachGivesTheNetworkMessage() {
        account("ann@example.com", "secret1", "Ann");
        web.stop();
        toLogin();
        logIn("ann@example.com", "secret1", false);
        waitFor(() -> activity.getString(R.string.net01).equals(ShadowToast.getTextOfLatestToast()));
        web = WebService.start();
    }

    /**
     * loggedIn stores a remembered account, so launch() comes up logged in. Logging out through
     * row 4 and its confirmation clears UserID and the stored account, and the menu shows
     * ll_nologin again.
     */
    @Test
    public void logOutReturnsTheMenuAndHomeToTheLoggedOutState() {
        loggedIn(account("ann@example.com", "secret1", "Ann"));
        launch();
        click(R.id.left_ico);
        assertEquals(View.GONE, view(R.id.ll_nologin).getVisibility());
        menuRow(4);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", activity.UserID);
        assertEquals("", new DatabaseHelper(RuntimeEnvironment.getApplication()).GetAccount()[0]);
        click(R.id.left_ico);
        assertEquals(View.VISIBLE, view(R.id.ll_nologin).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_login).getVisibility());
    }

    /**
     * An empty name is refused with an alert, then Annie is saved and the app returns to user
     * data. A differing repeated password gets login12; a matching one saves secret2. After a
     * relaunch the remembered name and password are the new ones, and after logging out only the
     * new password works.
     */
    @Test
    public void changingTheNameAndThePasswordChangesTheAccount() {
        loggedIn(account("ann@example.com", "secret1", "Ann"));
        launch();
        click(R.id.left_ico);
        click(R.id.ll_userdata);
        menuRow(0);
        type(R.id.et_name, "");
        click(R.id.bt_ok);
        assertEquals(activity.getString(R.string.Input) + activity.getString(R.string.login08), alert());
        type(R.id.et_name, "Annie");
        click(R.id.bt_ok);
        waitForAlert(R.string.setfinal);
        assertEquals("Annie", web.accounts.get("ann@example.com").name);

        waitFor(() -> screen() instanceof FragmentUserData);
        menuRow(1);
        type(R.id.oldpw, "secret1");
        type(R.id.newpw, "secret2");
        type(R.id.repw, "secret3");
        click(R.id.login_reg);
        assertEquals(activity.getString(R.string.login12), alert());
        type(R.id.repw, "secret2");
        click(R.id.login_reg);
        waitForAlert(R.string.login26);
        assertEquals("secret2", web.accounts.get("ann@example.com").pw);
        launch();
        assertEquals("Annie", ((GlobalVariable) activity.getApplication()).getName());
        assertEquals("secret2", activity.UserPW);

        activity.logout();
        toLogin();
        logIn("ann@example.com", "secret1", false);
        waitForAlert(R.string.login18);
        logIn("ann@example.com", "secret2", false);
        waitFor(() -> screen() instanceof FragmentHomePage);
        assertEquals("Annie", ((GlobalVariable) activity.getApplication()).getName());
    }

    /** The phone's gallery, as the picker hands a picture back. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the picker result arrives; static because Robolectric builds the
         * provider instance itself.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Like most pickers today it gives no file path (DATA) column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            // One row whatever uri or projection is asked, holding only the file name.
            cursor.addRow(new Object[]{picture.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedPictureBecomesTheProfilePicture() throws IOException {
        loggedIn(account("ann@example.com", "secret1", "Ann"));
        Gallery.picture = File.createTempFile("picked", ".png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        launch();
        click(R.id.left_ico);
        click(R.id.iv_picture);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        idle();
        assertTrue(new File(activity.getFilesDir(), "ann@example.com.png").exists());
        assertTrue(((ImageView) view(R.id.iv_picture)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void myCodeIsShownAndAFriendsScannedCodeAddsThem() {
        loggedIn(account("ann@example.com", "secret1", "Ann"));
        account("bob@example.com", "secret2", "Bob");
        launch();
        click(R.id.left_ico);
        click(R.id.ll_userdata);
        menuRow(2);
        assertNotNull(((ImageView) view(R.id.iv_qrcode)).getDrawable());
        click(R.id.bt_friend);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "bob@example.com").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitForAlert(R.string.setfinal);
        assertEquals("Bob", web.friends.get("ann@example.com").get("bob@example.com"));
    }

    @Test
    public void theAddressBookListsSearchesAddsRenamesAndDeletes() {
        loggedIn(account("ann@example.com", "secret1", "Ann"));
        account("bob@example.com", "secret2", "Bob");
        account("cat@example.com", "secret3", "Cat");
        // LinkedHashMap keeps ann's friends in the order they are added.
        web.friends.computeIfAbsent("ann@example.com", k -> new java.util.LinkedHashMap<>()).put("bob@example.com", "Bobby");
        launch();
        click(R.id.left_ico);
        menuRow(2);
        ListView list = view(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        ((Toolbar) view(R.id.tb_toolbar)).getMenu().performIdentifierAction(R.id.menu1, 0);
        idle();
        type(R.id.et_email, "cat-at-example");
        click(R.id.bt_ok);
        assertEquals(activity.getString(R.string.login16), ((EditText) view(R.id.et_email)).getError().toString());
        type(R.id.et_email, "dan@example.com");
        click(R.id.bt_ok);
        waitForAlert(R.string.sharekey25);
        type(R.id.et_email, "cat@example.com");
        type(R.id.et_name, "Kitty");
        click(R.id.bt_ok);
        waitFor(() -> screen() instanceof FragmentAddressBook);
        assertEquals("Kitty", web.friends.get("ann@example.com").get("cat@example.com"));

        ListView list2 = view(R.id.listView);
        waitFor(() -> list2.getAdapter().getCount() == 2);
        ((SearchView) view(R.id.sv_search)).setQuery("Kit", false);
        assertEquals(1, list2.getSelectedItemPosition());

        list2.performItemClick(null, 0, 0);
        idle();
        type(R.id.et_name, "Robert");
        click(R.id.bt_ok);
        waitFor(() -> "Robert".equals(web.friends.get("ann@example.com").get("bob@example.com")));
        click(R.id.bt_del);
        waitFor(() -> screen() instanceof FragmentAddressBook);
        assertEquals(1, web.friends.get("ann@example.com").size());
    }

    /**
     * Seeds ann as owner (competence 0) of lock 12345678, one net-key use by bob, a battery report
     * 03, and a local key for COE12345678 named Front door. keyFor stores lock.name.substring(3,
     * 11), here 12345678, which ties the rows to the local name. Two rows are expected: the use
     * with bob and Front door, then the battery report titled power03.
     */
    @Test
    public void notificationsShowNetKeyUseAndLowBatteries() {
        WebService.Account ann = account("ann@example.com", "secret1", "Ann");
        loggedIn(ann);
        WebService.Grant owner = new WebService.Grant();
        owner.lid = "12345678";
        owner.acc = ann.id;
        owner.competence = "0";
        web.grants.add(owner);
        WebService.NetLog use = new WebService.NetLog();
        use.lid = "12345678";
        use.acc = "bob@example.com";
        use.time = "20261201083000";
        web.netLog.add(use);
        web.battery.put("12345678", new String[]{"03", "20261201090000"});
        keyFor(lock("COE12345678", "A0:B1:C2:D3:E4:01"), "01", "Front door");
        launch();
        click(R.id.left_ico);
        menuRow(1);
        ListView list = view(R.id.lv_notily);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View battery = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.power03), ((TextView) battery.findViewById(R.id.tv_title3)).getText().toString());
        View opened = list.getAdapter().getView(0, null, list);
        assertEquals("bob@example.com", ((TextView) opened.findViewById(R.id.tv_title1)).getText().toString());
        assertEquals("Front door", ((TextView) opened.findViewById(R.id.tv_title2)).getText().toString());

        // From here web answers wait for runAll. The notifications screen is opened and left
        // before its list arrives; the late answers must leave the menu on screen.
        org.robolectric.android.util.concurrent.PausedExecutorService held = holdWebAnswers();
        activity.getFragmentManager().popBackStack();
        idle();
        menuRow(1);
        activity.getFragmentManager().popBackStack();   // left before the list arrives
        idle();
        held.runAll();
        idle();
        assertTrue(screen() instanceof FragmentMenu);
    }

    /**
     * measure and layout give the RecyclerView a 320 by 480 size so it has child rows to click.
     * Row 0 starts a view intent, row 1 ActivityVersion, whose first content view must end with
     * 1.0, and row 3 the contact screen. later(1) advances the looper clock one second before the
     * toolbar title's width is checked.
     */
    @Test
    public void helpShowsTheManualTheVersionAndTheContact() {
        launch();
        click(R.id.left_ico);
        menuRow(0);
        RecyclerView items = view(R.id.recyclerView);
        items.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 320, 480);
        items.getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        items.getChildAt(1).performClick();
        Intent version = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not start the recorded intent, so the activity is built from it here.
        ActivityVersion shown = Robolectric.buildActivity(ActivityVersion.class, version).setup().get();
        assertTrue(((TextView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().endsWith("1.0"));
        items.getChildAt(3).performClick();
        idle();
        assertTrue(screen() instanceof FragmentContact);
        later(1);
        assertTrue(view(R.id.toolbar_title).getWidth() > 0);
    }
}
