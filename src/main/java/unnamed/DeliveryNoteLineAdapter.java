/*
 * Feeds delivery-note lines into an Android list view, one row per line showing description, size,
 * expected and scanned quantities. getView inflates the row layout once per recycled view, caches
 * its widgets in a ViewHolder stored as the view tag, and then binds the line at that position.
 * Rows whose scanned quantity equals the expected one turn green and show a check mark.
 */
package unnamed;

import abs.la.R;
import abs.la.dao.DeliveryNoteLine;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeliveryNoteLineAdapter extends BaseAdapter {

    /**
     * A null list makes getCount return 0.
     */
    List<DeliveryNoteLine> lines;

    private Context context;
    private LayoutInflater inflater;
    private ViewHolder holder;

    public DeliveryNoteLineAdapter(Context context, Activity activity, List<DeliveryNoteLine> items) {
        this.context = context;
        this.lines = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the backing list without notifying; the list view redraws from it only after
     * notifyDataSetChanged.
     */
    public void setLines(List<DeliveryNoteLine> lines) {
        this.lines = lines;
    }

    public DeliveryNoteLine getLine(int position) {
        // Positions at or past the end yield null rather than an exception, e.g. position 5 of a
        // 5-line list.
        return lines.size() > position ? lines.get(position) : null;
    }

    @Override
    public int getCount() {
        return lines != null ? lines.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getLine(i);
    }

    @Override
    public long getItemId(int i) {
        DeliveryNoteLine line = getLine(i);
        // Rows are identified by customer product id, with 0 when no line exists at the position.
        return line != null ? line.getCustomerProductId() : 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_scan_received_products, null);
            holder = new ViewHolder();
            holder.description = convertView.findViewById(R.id.txtProductDesc);
            holder.sizeText = convertView.findViewById(R.id.txtSizeDescription);
            holder.expectedText = convertView.findViewById(R.id.txtQtyExpected);
            holder.scannedText = convertView.findViewById(R.id.txtQtyScanned);
            // Captured from the freshly inflated layout so the colour can be restored when this
            // view is recycled for a row that is not complete.
            holder.scannedDefaultColors = holder.scannedText.getTextColors();
            holder.checkMark = convertView.findViewById(R.id.imgCheckMark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeliveryNoteLine line = lines.get(position);
        if (line != null) {
            holder.description.setText(line.getProductDescription());
            holder.sizeText.setText(line.getSizeDescription());
            holder.expectedText.setText(String.valueOf(line.getExceptedQty()));
            holder.scannedText.setText(String.valueOf(line.getScannedQty()));
            // Reset before the completeness check because a recycled row may still carry the green
            // colour and visible check mark of the line it showed before.
            holder.checkMark.setVisibility(View.INVISIBLE);
            holder.scannedText.setTextColor(holder.scannedDefaultColors);

            // Exact equality only: 3 expected and 4 scanned stays in the default colour.
            if (line.getExceptedQty() == line.getScannedQty()) {
                holder.scannedText.setTextColor(ContextCompat.getColor(context, R.color.textColorGreen));
                holder.checkMark.setVisibility(View.VISIBLE);
            }

        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {

        TextView description;
        TextView sizeText;
        TextView expectedText;
        TextView scannedText;
        ColorStateList scannedDefaultColors;
        ImageView checkMark;

    }
}
