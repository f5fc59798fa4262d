/*
 * Shows two-button alert dialogs for an activity and runs an optional callback when a button is
 * pressed. showOKCancelAlert and showOKNoAlert both call showOKAnyAlert, which always labels the
 * positive button OK. The two wrappers pick only the negative button's label, and they give that
 * button no action.
 */
package uno.sip.sipcallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Utils {
    public static final int RESULT_NONE=0;
    public static final int RESULT_ALTERED=1;
    public static final int RESULT_DONE=2;
    private final static String TAG = Utils.class.toString();

    /**
     * The negative button's label comes from the noButtonId resource id, while the positive label
     * is fixed to R.string.ok. Either Runnable may be null, and pressing that button then only
     * closes the dialog. The builder is created with the calling activity, so the dialog belongs
     * to that activity's window.
     */
    public static void showOKAnyAlert(final Activity callingActivity,
                                      final String title,
                                      final String msg,
                                      int noButtonId,
                                      final Runnable posAction,
                                      final Runnable negAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);

        builder.setMessage(msg)
                .setTitle(title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The null check lets callers pass no action for a button that should only close
                // the dialog.
                if (posAction != null) posAction.run();
            }
        });
        builder.setNegativeButton(noButtonId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (negAction != null) negAction.run();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public static void showOKCancelAlert(final Activity callingActivity,
                                         final String title,
                                         final String msg,
                                         final Runnable task) {
        // The task runs only on OK. Cancel has a null action, so it just closes the dialog.
        showOKAnyAlert(callingActivity, title, msg, R.string.cancel, task, null);
    }
    public static void showOKNoAlert(final Activity callingActivity,
                                     final String title,
                                     final String msg,
                                     final Runnable posAction) {
        // Same as the OK/Cancel form, but the negative button reads the no_button_label string.
        showOKAnyAlert(callingActivity, title, msg, R.string.no_button_label, posAction, null);
    }
}
