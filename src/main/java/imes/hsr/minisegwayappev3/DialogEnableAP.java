package imes.hsr.minisegwayappev3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to let the app modify system settings, so that it can switch the hotspot on. Both
 * buttons are handed to the activity, which implements NoticeDialogListener.
 */
public class DialogEnableAP extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle("Enable hotspot")
                .setMessage("To switch the hotspot on, allow this app to modify system settings.")
                .setPositiveButton("allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(DialogEnableAP.this);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(DialogEnableAP.this);
                    }
                })
                .create();
    }
}
