/*
 * Shows short messages as toasts whose view is inflated from a custom layout, with the message
 * placed in one TextView.
 */
package unnamed;

import abs.la.R;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
    /**
     * The int overload resolves the string resource through the context before building the toast.
     */
    public static void showCenteredToast(Context context, int stringResId) {
        buildToast(context, context.getResources().getString(stringResId),
                Toast.LENGTH_SHORT);
    }
    
    public static void showCenteredToast(Context context, String message) {
        buildToast(context, message,
                Toast.LENGTH_SHORT);
    }

    /**
     * makeText creates the toast with its duration, then setView swaps in the inflated layout. The
     * gravity centers the toast vertically with no offset.
     */
    private static void buildToast(Context context, String message, int length) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.toast_customized, null);
        TextView txtToastMessage = (TextView) view.findViewById(R.id.txtToastMessage);
        txtToastMessage.setText(message);

        Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Both showBottomToast overloads go through buildToast. They are therefore centered vertically
     * like the centered ones and differ only in using LENGTH_LONG.
     */
    public static void showBottomToast(Context context, int stringResId) {
        buildToast(context, context.getResources().getString(stringResId), Toast.LENGTH_LONG);
    }

    public static void showBottomToast(Context context, String message) {
        buildToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Works like buildToast but anchors the toast to the bottom edge; showBottomLongToast is its
     * only caller here.
     */
    private static void buildBottomToast(Context context, String message, int length) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.toast_customized, null);
        TextView txtToastMessage = (TextView) view.findViewById(R.id.txtToastMessage);
        txtToastMessage.setText(message);

        Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(view);
        toast.show();
    }

    public static void showBottomLongToast(Context context, String message) {
        buildBottomToast(context, message, Toast.LENGTH_LONG);
    }
}
