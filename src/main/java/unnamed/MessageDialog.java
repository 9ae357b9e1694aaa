/*
 * Shows a message with yes and no buttons and reports the choice to the host activity through
 * Listener.onYes2 or onNo2, then closes. Title, message and whether the yes button shows come from
 * the arguments in onCreateDialog, which runs before onCreateView builds the buttons. The host
 * must implement Listener, or a tap fails the cast.
 */
package unnamed;

import abs.la.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog showing a message with a yes and a no button.
 */
public class MessageDialog extends DialogFragment {

    protected Activity activity;
    protected TextView messageView;
    protected String message;
    protected Button yesButton;
    protected Button noButton;
    /**
     * Starts true, but whenever arguments are present it takes PARAM_CALL_BUTTON_ACTIVE, which
     * Bundle.getBoolean reads as false if that key is missing.
     */
    protected boolean callButtonActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            dialog.setTitle(arguments.getString("PARAM_TITLE"));
            message = arguments.getString("PARAM_MESSAGE");
            callButtonActive = arguments.getBoolean("PARAM_CALL_BUTTON_ACTIVE");
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_error_transaction, null);

        messageView = (TextView) view.findViewById(R.id.txtMessageYesNo);
        messageView.setText(message);

        yesButton = (Button) view.findViewById(R.id.btnY);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MessageDialog.Listener) activity).onYes2();
                dismiss();
            }
        });

        noButton = (Button) view.findViewById(R.id.btnN);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MessageDialog.Listener) activity).onNo2();
                dismiss();
            }
        });

        // With the flag false only the no button remains, so onNo2 is the only answer the host can
        // get.
        if (!callButtonActive)
            yesButton.setVisibility(View.GONE);

        return view;
    }

    /**
     * onYes2 and onNo2 differ from the onYes and onNo of YesNoDialog.YesNoListener, so one
     * activity can implement both listeners.
     */
    public interface Listener {
        void onYes2();

        void onNo2();
    }

}
