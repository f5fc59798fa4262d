/*
 * Robolectric tests that launch WebActivity from the launcher intent and drive it through the
 * JavaScript bridge registered as "androidApp". They cover the WebView settings and page, the
 * OK/No dialog helper, the READ_CONTACTS request or rationale dialog, and the pick result sent
 * back to the page as a javascript: URL. A fake contacts provider, registered per pick, answers
 * the phone and data queries. The helpers launch the activity, fetch the bridge, click dialog
 * buttons and drain the main looper so posted work has run before each assertion.
 */
package uno.sip.sipcallback;

import static android.Manifest.permission.READ_CONTACTS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Asset URL the activity loads first; when a later pick loads nothing, the last loaded URL
     * still equals this.
     */
    private static final String PAGE = "file:///android_asset/cellSIP.html";

    /** Plays the phone's contacts: phone row 1 is contact 7's number; its data rows carry the name. */
    public static class Contacts extends ContentProvider {
        /**
         * Display name for contact 7, set on the instance returned by setupContentProvider; null
         * means no StructuredName row is returned, so the page gets an empty name.
         */
        String name;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone URIs live under /data/phones/<id>; only id "1" yields a row, and any other id
            // gives an empty cursor, which the empty-pick test relies on.
            if (uri.getPath().startsWith("/data/phones/")) {
                MatrixCursor phone = new MatrixCursor(projection);
                // Values fill the caller's projection in order, so this assumes two columns:
                // contact id, then number.
                if (uri.getLastPathSegment().equals("1")) phone.addRow(new Object[]{7L, "555-0100"});
                return phone;
            }
            // Every non-phone query is served as a data query, with rows only when the selection
            // is exactly the string CONTACT_ID='7'; any other selection form gets an empty cursor.
            MatrixCursor data = new MatrixCursor(new String[]{Data.CONTACT_ID, Data.MIMETYPE, StructuredName.DISPLAY_NAME});
            if ((Data.CONTACT_ID + "='7'").equals(selection)) {
                // The phone row puts the number in the DISPLAY_NAME column, so a reader must
                // choose rows by MIMETYPE to avoid taking the number as the name.
                data.addRow(new Object[]{7L, Phone.CONTENT_ITEM_TYPE, "555-0100"});
                if (name != null) data.addRow(new Object[]{7L, StructuredName.CONTENT_ITEM_TYPE, name});
            }
            return data;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the first test also proves WebActivity is the launcher
        // activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static WebActivity launch() {
        return Robolectric.buildActivity(WebActivity.class, launchIntent()).setup().get();
    }

    private static WebActivity.JSInterface bridge(WebActivity activity) {
        // The page calls androidApp.pickContact(), so this name must stay in step with the asset.
        return (WebActivity.JSInterface) shadowOf(activity.m_webView).getJavascriptInterface("androidApp");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work to the main thread; idling runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void launcherStartsWebActivityOnThePage() throws Exception {
        assertEquals(WebActivity.class.getName(), launchIntent().getComponent().getClassName());
        WebActivity activity = launch();
        assertEquals(PAGE, shadowOf(activity.m_webView).getLastLoadedUrl());
        assertTrue(activity.m_webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.m_webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge(activity));
        // The \A delimiter makes the whole stream a single token, reading the asset in one piece.
        String page = new Scanner(activity.getAssets().open("cellSIP.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("androidApp.pickContact()"));
        assertTrue(page.contains("contactPicker"));
    }

    @Test public void okNoDialogRunsTheActionOnlyOnOk() {
        WebActivity activity = launch();
        int[] runs = {0};
        // No is clicked first and OK second; a final count of 1 shows only OK ran the action.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            Utils.showOKNoAlert(activity, "Title", "Message", () -> runs[0]++);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Title", shadowOf(dialog).getTitle());
            assertEquals("Message", shadowOf(dialog).getMessage());
            assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).getText());
            assertEquals("No", dialog.getButton(BUTTON_NEGATIVE).getText());
            click(dialog, button);
        }
        assertEquals(1, runs[0]);
    }

    @Test public void pickRequestsContactsFirstThenOpensThePhonePicker() {
        WebActivity activity = launch();
        bridge(activity).pickContact();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS}, request.requestedPermissions);
        assertEquals(2, request.requestCode);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
        // While the permission request is pending, the phone picker must not have started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        bridge(activity).pickContact();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
        // The picker uses request code 1 and the permission request uses 2.
        assertEquals(1, picker.requestCode);
    }

    @Test public void rationaleDialogComesFirstAndOnlyItsOkRequests() throws Exception {
        WebActivity activity = launch();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        // Bridge calls arrive off the main thread, so after join the looper is idled to show the
        // dialog posted from the script thread.
        Thread script = new Thread(bridge(activity)::pickContact);   // page script calls on its own thread
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.read_contacts_permission_title), shadowOf(dialog).getTitle());
        click(dialog, BUTTON_NEGATIVE);
        // Dismissing with No must leave no permission request behind.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The rationale flag is still set, so a second pick shows the dialog again, and its OK now
        // issues the request.
        bridge(activity).pickContact();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Picks phone row phoneRow of a contact named name and returns what the WebView loaded last. */
    private static String returnPick(String name, int resultCode, String phoneRow) {
        // Registers a fresh provider under the contacts authority before launch, so each call sees
        // only its own name.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).name = name;
        WebActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        bridge(activity).pickContact();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Phone.CONTENT_URI plus the row gives a path under /data/phones/, which routes to the
        // provider's phone branch.
        Uri picked = Uri.withAppendedPath(Phone.CONTENT_URI, phoneRow);
        // Delivers the result through the activity's result handling with the request code the
        // picker was started with.
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(picked));
        return shadowOf(activity.m_webView).getLastLoadedUrl();
    }

    @Test public void returnSendsTheNumberAndEscapedNameToThePage() {
        // Example: the name Al "Bo" reaches the page as Al \"Bo\" inside the JS string, and a null
        // name becomes "".
        assertEquals("javascript:elmApp.ports.contactPicker.send({contactNum:\"555-0100\", contactName:\"Al \\\"Bo\\\"\"})",
                returnPick("Al \"Bo\"", Activity.RESULT_OK, "1"));
        assertEquals("javascript:elmApp.ports.contactPicker.send({contactNum:\"555-0100\", contactName:\"\"})",
                returnPick(null, Activity.RESULT_OK, "1"));
    }

    @Test public void cancelledOrEmptyPickLoadsNothing() {
        // A cancelled pick, or an OK on row 2 whose cursor is empty, loads no new URL.
        assertEquals(PAGE, returnPick("Al", Activity.RESULT_CANCELED, "1"));
        assertEquals(PAGE, returnPick("Al", Activity.RESULT_OK, "2"));
    }
}
