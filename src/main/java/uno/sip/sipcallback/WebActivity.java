/*
 * Hosts a bundled HTML page in a WebView and links it to the device contacts. The page calls
 * androidApp.pickContact(), and that hop moves to the main thread to open the contacts picker. The
 * picker opens only when READ_CONTACTS is already granted; otherwise a permission request is
 * started and nothing is picked for that call. When the picker returns, the chosen phone row and
 * the contact's display name are read and passed back into the page through a javascript: URL that
 * calls elmApp.ports.contactPicker.send.
 */
package uno.sip.sipcallback;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebActivity extends Activity {
    private final static String TAG = WebActivity.class.toString();
    /**
     * onActivityResult matches this code to know that a picker result has arrived.
     */
    private final static int GET_RESULT_PICK_PHONE=1;
    /**
     * Handed to the READ_CONTACTS permission request.
     */
    private final static int GET_RESULT_PERMISSIONS_REQUEST_READ_CONTACTS=2;

    WebView m_webView;
    static class JSInterface {
        WebActivity m_webActivity;
        JSInterface(WebActivity webActivity) { m_webActivity=webActivity; }
        /**
         * Without this annotation the method cannot be reached from page script; the page calls it
         * as androidApp.pickContact(), on the bridge's own thread, so the work is handed to the
         * main thread.
         */
        @JavascriptInterface
        public void pickContact() {
            m_webActivity.runOnUiThread(new Runnable() {
                public void run() {m_webActivity.startAddingPhone();}
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   // hide title
        setContentView(R.layout.activity_web);
        m_webView=findViewById(R.id.webview);
        WebSettings webSettings=m_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        m_webView.loadUrl("file:///android_asset/cellSIP.html");
        // The name "androidApp" must match the object the page script calls.
        m_webView.addJavascriptInterface(new JSInterface(this), "androidApp");
    }

    private void startAddingPhone(){
        if(checkPermissions()) {
            // setType clears the data URI given to the constructor, so the picker lists phone
            // entries and returns a URI to one phone data row.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

            startActivityForResult(intent, GET_RESULT_PICK_PHONE);
        }
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String jsEscape(String s) {
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. For example, a"b becomes a\"b. A null value becomes the text null.
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    void notifyContactPicked(ContactDetails cd) {
        // For number 555 and name Ann, this builds {contactNum:"555", contactName:"Ann"}.
        String cdString="{contactNum:\""+ jsEscape(cd.contactNum) +"\", contactName:\""+ jsEscape(cd.contactName) +"\"}";
        // Loading a javascript: URL runs the script inside the page that is already loaded, which
        // hands the object to the page.
        m_webView.loadUrl("javascript:elmApp.ports.contactPicker.send("+cdString+")");
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        final ContactDetails contactDetails;

        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case GET_RESULT_PICK_PHONE:
                // Short-circuit order means the contacts are queried only after a successful pick.
                // A null result, meaning no URI or no rows, sends nothing to the page.
                if(resultCode==Activity.RESULT_OK &&
                    (contactDetails=contactInfoFromPickPhoneResult(this, data)) != null) {
                    notifyContactPicked(contactDetails);
                }
                break;
        }
    }
    static class ContactDetails {
        final String contactName;
        final String contactNum;

        /**
         * The arguments come in the order number, then name, which is the reverse of the field
         * order.
         */
        ContactDetails(String num, String name) {contactName=name; contactNum=num;}
    }

    /**
     * CONTACT_ID must stay first, because the id is read with getLong(0).
     */
    private static final String [] phoneProjection=new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    public static ContactDetails contactInfoFromPickPhoneResult(Activity activity, Intent data) {
        ContentResolver cr;
        Cursor cursor;
        Uri contactData;

        if ((contactData = data.getData()) == null ||
            (cursor = (cr = activity.getContentResolver()).query(contactData, phoneProjection, null, null, null)) == null) return null;

        try {
            // Only the first row is used, since the loop returns inside its body. An empty cursor
            // falls through to return null. The finally block closes the cursor on both paths.
            while (cursor.moveToNext()) {
                String contactNum, cName="";
                long cId;
                Cursor nameCursor;

                Log.i(TAG, "Columns:"+cursor.getColumnCount());
                for(int cidx=0;cidx<cursor.getColumnCount();cidx++)
                    Log.i(TAG,"Column:"+cidx+" col:"+cursor.getColumnName(cidx));

                contactNum=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                cId = cursor.getLong(0);

                // This scans every Data row for the contact and keeps the display name of the last
                // StructuredName row. If there is no such row, or the query returns null, the name
                // stays empty.
                if((nameCursor=cr.query(ContactsContract.Data.CONTENT_URI,
                        null, ContactsContract.Data.CONTACT_ID + "='" + cId + "'", null, null)) != null) {
                    while(nameCursor.moveToNext()) {
                        switch(nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Data.MIMETYPE))) {
                            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                                cName=nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                                break;
                        }
                    }
                    nameCursor.close();
                }

                Log.i(TAG, "Name:"+cName+" phone:"+contactNum);
                return new ContactDetails(contactNum, cName);
            }
        } finally {cursor.close();}
        return null;
    }

    private boolean checkPermissions() {
        // The title and explanation strings are used only if the system asks for a rationale
        // dialog.
        return checkPermission(Manifest.permission.READ_CONTACTS,
                getResources().getString(R.string.read_contacts_permission_title),
                getResources().getString(R.string.read_contacts_permission_explanation),
                GET_RESULT_PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the
     * asynchronous request and returns false. When the system advises it, an explanation dialog
     * comes first, and Cancel there requests nothing. requestCode is handed to the request.
     */
    private boolean checkPermission(final String permission,
                                    String title,
                                    String explanationString,
                                    final int requestCode) {
        boolean havePermission=false;

        if(ContextCompat.checkSelfPermission(this, permission)!=PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The request starts only when OK is pressed in the explanation dialog. Either
                // way, this method has already decided to return false.
                Utils.showOKCancelAlert(this, title, explanationString, new Runnable() {
                    public void run() {
                        ActivityCompat.requestPermissions(WebActivity.this,
                                new String[]{permission},
                                requestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);

            }
        } else {
            havePermission = true;
        }
        return havePermission;
    }

}
