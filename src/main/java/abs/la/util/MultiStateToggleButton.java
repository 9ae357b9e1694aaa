package abs.la.util;

import abs.la.R;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import unnamed.ValueView;

/**
 * A row of toggle buttons, one per element. In single-choice mode a tap selects that button alone;
 * in multiple-choice mode a tap flips that button. Either way the tapped position goes to the
 * OnValueChangedListener.
 */
public class MultiStateToggleButton extends ValueView {

    private final List<Button> buttons = new ArrayList<Button>();
    private boolean[] buttonStates = new boolean[0];
    private boolean multipleChoice = false;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    /**
     * Replaces the buttons: one per text, with the image of imageResourceIds (may be null) on its
     * left, selected as in selected (may be null: none selected). The listener is not called.
     */
    public void setElements(CharSequence[] texts, int[] imageResourceIds, boolean[] selected) {
        removeAllViews();
        buttons.clear();
        int count = texts != null ? texts.length : 0;
        buttonStates = new boolean[count];
        for (int i = 0; i < count; i++) {
            Button button = new Button(context);
            button.setText(texts[i]);
            if (imageResourceIds != null && imageResourceIds[i] != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(imageResourceIds[i], 0, 0, 0);
            }
            final int position = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(position);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons.add(button);
            setButtonState(i, selected != null && i < selected.length && selected[i]);
        }
    }

    @Override
    public void setValue(int value) {
        for (int i = 0; i < buttons.size(); i++) {
            if (multipleChoice) {
                if (i == value) {
                    setButtonState(i, !buttonStates[i]);
                }
            } else {
                setButtonState(i, i == value);
            }
        }
        super.setValue(value);
    }

    private void setButtonState(int position, boolean selected) {
        buttonStates[position] = selected;
        Button button = buttons.get(position);
        button.setSelected(selected);
        button.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.textColorBlue) : 0);
        button.setTextColor(selected ? 0xFFFFFFFF : 0xFF000000);
    }
}
