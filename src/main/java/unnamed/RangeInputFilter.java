/*
 * Rejects any edit in a text field that would produce an integer outside a range given as strings.
 * When it rejects one, it shows a centered toast naming the maximum.
 */
package unnamed;

import abs.la.R;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
 
    private int minValue, maxValue;
    private Context context;
    public RangeInputFilter(Context context, String min, String max) {
        minValue = Integer.parseInt(min);
        maxValue = Integer.parseInt(max);
        this.context = context;
    }
 
    /**
     * Accepts the bounds in either order: with min 10 and max 5, the value 7 is in range. Equal
     * bounds accept only that one value.
     */
    private boolean isInRange(int min, int max, int n) {
        return max > min ? n >= min && n <= max : n >= max && n <= min;
    }
 
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit. For example, dest "12" with "5"
        // inserted at position 1 gives "152".
        String inputText = dest.toString().substring(0, dstart) + source.subSequence(start, end).toString() + dest.toString().substring(dend);
        String text = "";
        // Returning null keeps the edit and returning "" drops it. Text that does not parse as an
        // int, including an empty field, falls to the catch and is dropped without a toast.
        try {
            int intValue = Integer.parseInt(inputText);
            if (isInRange(minValue, maxValue, intValue))
                text = null;
            else {
            	text = "";
            	String stringResource = context.getResources().getString(R.string.msgMaxValue);
            	String alertMessage = stringResource + " " + maxValue;
            	ToastHelper.showCenteredToast(context, alertMessage);
            }
        } catch (NumberFormatException nfe) {
        }
 
        return text;
    }
 
}
