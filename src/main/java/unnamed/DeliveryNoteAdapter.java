package unnamed;

import abs.la.R;
import abs.la.activity.delivery.SelectDeliveryActivity;
import abs.la.dao.DeliveryNote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Lists delivery notes (number, department, consumption point, scanned and expected quantities)
 * with a check box for each note's selected flag. With singleNote (receive mode 2) the check boxes
 * are hidden, because a tap on the row picks the note there.
 */
public class DeliveryNoteAdapter extends BaseAdapter {

    private final List<DeliveryNote> notes;
    private final Activity activity;
    private final LayoutInflater inflater;
    private final boolean singleNote;

    public DeliveryNoteAdapter(Context context, Activity activity, List<DeliveryNote> notes, boolean singleNote) {
        this.notes = notes;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.singleNote = singleNote;
    }

    @Override
    public int getCount() {
        return notes != null ? notes.size() : 0;
    }

    @Override
    public DeliveryNote getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return notes.get(position).getNoteNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_delivery_notes, parent, false);
        }
        final DeliveryNote note = notes.get(position);
        ((TextView) convertView.findViewById(R.id.txtNoteNumber)).setText(String.valueOf(note.getNoteNumber()));
        ((TextView) convertView.findViewById(R.id.txtNoteDepartment)).setText(note.getDepartmentName());
        ((TextView) convertView.findViewById(R.id.txtNoteConsumptionPoint)).setText(note.getConsumptionPointName());
        ((TextView) convertView.findViewById(R.id.txtNoteQuantities)).setText(note.getQtyScanned() + " / " + note.getQtyExpected());
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkDeliveryNote);
        checkBox.setVisibility(singleNote ? View.GONE : View.VISIBLE);
        checkBox.setChecked(note.isSelected());
        // Only a tap changes the flag; the select-all box of the screen is then brought in line.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note.setSelected(((CheckBox) v).isChecked());
                if (activity instanceof SelectDeliveryActivity) {
                    ((SelectDeliveryActivity) activity).syncSelectAllCheckBox();
                }
            }
        });
        return convertView;
    }
}
