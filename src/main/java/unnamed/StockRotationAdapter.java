package unnamed;

import abs.la.R;
import abs.la.dao.StockRotationProduct;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each product with its under and over quantities and a bar split by layout weight between
 * them.
 */
public class StockRotationAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private StockRotationHolder holder;
    private List<StockRotationProduct> products;

    /**
     * This Constructor takes the products, context and activity.
     *<br>The activity provides the layoutInflater, the context
     * <br>provides the resources for colors.
     *
     * @param context context used for resources
     * @param activity activity used for the layout inflater
     * @param products products to display
     */
    public StockRotationAdapter(Context context, Activity activity, List<StockRotationProduct> products) {
        super();
        this.context = context;
        this.products = products;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This updates Progress bar related to current product.
     * <br> It splits the bar between the under Qty and over Qty of the product.
     *<br> It needs a <b>StockRotationProduct</b> object and nothing to return.
     */
    private void updateProgressBars(StockRotationProduct product) {

        // Each bind reuses the row's views, so the white bar's weight is reset to its separator
        // weight before it is read.
        setViewWeight(holder.whiteBar, 1f);
        LinearLayout.LayoutParams whiteLayoutParams = (LinearLayout.LayoutParams) holder.whiteBar.getLayoutParams();

        //Shows the left weight for green and red progress bars.
        float progressBarWeightSum = holder.progressLayout.getWeightSum() - whiteLayoutParams.weight;

        //Gets the under and over proportions of a progress bar.
        float allQuantities = product.getUnderQty() + product.getOverQty();
        // Example: a weight sum of 100 and a white weight of 1 leave 99 to share. Under 30 and
        // over 70 give green 29.7 and red 69.3.
        float greenWeight = (progressBarWeightSum * product.getUnderQty()) / allQuantities;
        float redWeight = (progressBarWeightSum * product.getOverQty()) / allQuantities;

        // The zero checks come before any use of the computed weights. When both quantities are 0
        // those weights are NaN, and this branch fills the bar with green instead.
        if(product.getOverQty() == 0f) {
            setViewWeight(holder.greenBar, holder.progressLayout.getWeightSum());
            setViewWeight(holder.whiteBar, 0f);
            setViewWeight(holder.redBar, 0f);
        } else if(product.getUnderQty() == 0f) {
            setViewWeight(holder.greenBar, 0f);
            setViewWeight(holder.whiteBar, 0f);
            setViewWeight(holder.redBar, holder.progressLayout.getWeightSum());
        } else {
            // A side at or below weight 5 gets the fixed 5/1/95 split, so it stays visible as a
            // sliver.
            if(greenWeight <= 5f) {
                setViewWeight(holder.greenBar, 5f);
                setViewWeight(holder.whiteBar, 1f);
                setViewWeight(holder.redBar, 95f);
            } else if(redWeight <= 5f) {
                setViewWeight(holder.greenBar, 95f);
                setViewWeight(holder.whiteBar, 1f);
                setViewWeight(holder.redBar, 5f);
            } else {
                // The white bar keeps its current weight in this branch.
                setViewWeight(holder.greenBar, greenWeight);
                setViewWeight(holder.redBar, redWeight);
            }
        }
    }

    /**
     * This sets the layout weight of a Progress bar view.
     */
    private void setViewWeight(View view, float weight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.weight = weight;
        // Setting the params again makes the view request a new layout pass with the new weight.
        view.setLayoutParams(layoutParams);
    }

    public StockRotationProduct getProduct(int position) {

        StockRotationProduct product;

        // A position past the end gives null instead of an exception.
        if(products.size() > position) {
            product = products.get(position);
            return product;
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        StockRotationProduct product = getProduct(position);
        return product != null ? product.getCustomerProductId() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder field must point at the row being bound, because updateProgressBars reads the
        // bars through it.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_stock_rotation_check, null);
            holder = new StockRotationHolder();
            holder.descriptionView = (TextView) convertView.findViewById(R.id.txtProductDesc);
            holder.sizeView = (TextView) convertView.findViewById(R.id.txtProductSize);
            holder.lessThanView = (TextView) convertView.findViewById(R.id.txtLessThanQty);
            holder.greaterThanView = (TextView) convertView.findViewById(R.id.txtGreaterThanQty);
            holder.greenBar = convertView.findViewById(R.id.greenProgressBar);
            holder.whiteBar = convertView.findViewById(R.id.whiteProgressBar);
            holder.redBar = convertView.findViewById(R.id.redProgressBar);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.progressLayout);

            convertView.setTag(holder);
        } else {
            holder = (StockRotationHolder) convertView.getTag();
        }

        StockRotationProduct product = products.get(position);

        if(product != null) {
            holder.descriptionView.setText(product.getProductDescription());
            holder.sizeView.setText(product.getSizeDescription());
            // The int cast drops the fraction, so 2.9 shows as "2".
            holder.greaterThanView.setText(String.valueOf((int) product.getOverQty()));
            holder.lessThanView.setText(String.valueOf((int) product.getUnderQty()));
            // Colors are reset on every bind. Without this, a recycled row that was red would stay
            // red for a product in the consumption products.
            holder.descriptionView.
                    setTextColor(context.getResources().getColor(R.color.listTextLine2Color));
            holder.sizeView.
                    setTextColor(context.getResources().getColor(R.color.listTextLine2Color));

            //Products not in the consumption products are red
            if(!product.isExistInConsProd()) {
                holder.descriptionView.setTextColor(Color.RED);
                holder.sizeView.setTextColor(Color.RED);
            }

            updateProgressBars(product);
        }

        return convertView;
    }

    /**
     * This Holder Static class only for cells in the row of a table.
     */
    static class StockRotationHolder {

        TextView descriptionView;
        TextView sizeView;
        TextView lessThanView;
        TextView greaterThanView;
        View greenBar;
        View whiteBar;
        View redBar;
        LinearLayout progressLayout;

    }
}
