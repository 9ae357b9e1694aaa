/*
 * Abstract LinearLayout base that holds layout and range settings for subclasses, plus a listener
 * for value changes. None of those settings are assigned here.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ValueView extends LinearLayout {
    protected Context context;
    protected int padding;
    protected int spacing;
    protected int columnCount;
    protected int minValue;
    protected int maxValue;
    protected int step;
    protected int textSize;

    protected int rowCount;
    OnValueChangedListener valueListener;

    /**
     * Passes null attributes, so the layout starts with no XML attributes.
     */
    public ValueView(Context context) {
        super(context, null);
        this.context = context;
    }

    public ValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueListener = listener;
    }

    /**
     * Only forwards the value to the listener, if one is set; the value itself is not stored in
     * this class.
     */
    public void setValue(int value) {
        if (this.valueListener != null)
            valueListener.onValueChanged(value);
    }

    public interface OnValueChangedListener {
        public void onValueChanged(int value);
    }
}
