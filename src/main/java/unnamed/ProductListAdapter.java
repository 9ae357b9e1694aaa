/*
 * Backs an Android list of customer products by keeping the full list and a filtered visible list,
 * and binding each visible product to a recycled row layout. getFilter matches typed text against
 * code plus description, replaces the visible list on publish and asks the list to redraw. getView
 * reuses row views through a ViewHolder tag. It sets text, colours and visibility from the
 * product's state and the app's multiread setting.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.CustomerProduct;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Static, so every adapter instance reads and writes the same visible list; the constructor
	 * and each filter publish replace it.
	 */
	protected static List<CustomerProduct> visibleProducts;
    private LayoutInflater inflater;
    public CustomerProduct getProduct(int itemId) {
    	// Returns null for an index at or past the end, e.g. index 5 in a 5-item list.
    	return (visibleProducts.size() > itemId)?visibleProducts.get(itemId):null;
    }

    public List<CustomerProduct> getAllProducts() {
        return allProducts;
    }
    private List<CustomerProduct> allProducts;

    public ProductListAdapter(Activity activity, List<CustomerProduct> data) {
        // Both start as the same list, so with no filter every product is shown.
        allProducts = data;
        visibleProducts = allProducts;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int itemId) {
        return true;
    }

    @Override
    public int getCount() {
        return (visibleProducts != null ? visibleProducts.size() : 0) ;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final List<CustomerProduct> results = new ArrayList<CustomerProduct>();
                // Case-insensitive substring test on code and description joined with no
                // separator. Code "A1" and description "Towel" give "a1towel", so a constraint of
                // "1tow" matches across the join.
                if (constraint != null && constraint.length() != 0) {
                    for (int i = 0; i < allProducts.size(); i++) {
                        CustomerProduct product = allProducts.get(i);
                        String productStr = product.getProductCode()+product.getProductDescription();
                        if (productStr.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            results.add(product);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // A null or empty constraint restores the full list rather than producing an
                    // empty one.
                    oReturn.values = allProducts;
                    oReturn.count = allProducts.size();
                }

                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleProducts = (List<CustomerProduct>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int itemId) {
        return getProduct(itemId);
    }

    @Override
    public long getItemId(int itemId) {
        CustomerProduct p = getProduct(itemId);
        // Falls back to 0 when the index is past the end of the visible list.
        return (p != null)?p.getCustomerProductId():0;

    }


    static class ViewHolder {
        TextView productName;
        TextView quantityText;
        TextView sizeText;
        TextView notScannedText;
        ImageView nextArrow;
        ColorStateList productNameColors;
        ColorStateList sizeTextColors;
    }
    
    private ViewHolder holder;
    @Override
    public View getView(int itemId, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // New row: look up the child views once and store them in the tag for later recycling.
            convertView = inflater.inflate(R.layout.list_products, null);
            holder = new ViewHolder();
            holder.productName = (TextView) convertView.findViewById(R.id.productName);
            holder.quantityText = (TextView) convertView.findViewById(R.id.txtNoProductsScanned);
            holder.sizeText = (TextView) convertView.findViewById(R.id.sizeDescription);
            holder.notScannedText = (TextView) convertView.findViewById(R.id.shouldNotBeScanned);
            holder.nextArrow = (ImageView) convertView.findViewById(R.id.imgNextScreenProducts);
            // Default text colours are captured from the freshly inflated row, so recycled rows
            // can be restored after being painted red or grey below.
            holder.productNameColors = holder.productName.getTextColors();
            holder.sizeTextColors = holder.sizeText.getTextColors();
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CustomerProduct item = visibleProducts.get(itemId);

        if (item != null) {
            holder.productName.setText(item.getProductDescription());
            holder.quantityText.setText(item.getQuantity()+"");
            holder.sizeText.setText(item.getSizeDescription());
            // Resets state that a recycled row may carry from its previous product before this
            // product's rules are applied.
            holder.notScannedText.setVisibility(View.GONE);
            holder.productName.setTextColor(holder.productNameColors);
            holder.sizeText.setTextColor(holder.sizeTextColors);
            // Uniquely coded items under multiread show the quantity instead of the arrow.
            if (item.isUniquelyCodedYN().equalsIgnoreCase("Y") && LinenAssistantApp.getSettings().isMultiread()) {
            	holder.nextArrow.setVisibility(View.GONE);
            	holder.quantityText.setVisibility(View.VISIBLE);
            }
            else {
            	holder.nextArrow.setVisibility(View.VISIBLE);
            	holder.quantityText.setVisibility(View.GONE);
            }
            //if quantity is 0 and the product has not been counted then do not display quantity text box
            if(item.getQuantity() <= 0 && !item.isCounted()){
            	holder.quantityText.setVisibility(View.GONE);
            }
            else{
            	// This overrides the choice above, so a non-uniquely-coded item with quantity 3
            	// still shows its quantity alongside the arrow.
            	holder.quantityText.setVisibility(View.VISIBLE);
            }
            // A negative product id paints the name red and hides the size line.
            if (item.getCustomerProductId() < 0){
            	holder.productName.setTextColor(Color.RED);
                holder.sizeText.setVisibility(View.GONE);
            }
            else{
            	holder.sizeText.setVisibility(View.VISIBLE);
            	//If this product has been scanned, and is not uniquely coded or not on-site inventory, display relevant info 
            	if (item.isAdded()) {
            		// Either flag being "N" is enough to show the not-scanned label and hide the
            		// arrow.
            		if ("N".equalsIgnoreCase(item.isUniquelyCodedYN()) || "N".equalsIgnoreCase(item.isOnSiteInventory())) {
            			holder.notScannedText.setVisibility(View.VISIBLE);
                        holder.nextArrow.setVisibility(View.GONE);
                    } 
            	}
            	else {                
                // Products not yet added are greyed out.
                holder.productName.setTextColor(Color.parseColor("#717171"));
                holder.sizeText.setTextColor(Color.parseColor("#717171"));
            	}
            }
            // Copies override every earlier visibility choice: the arrow is hidden, and the
            // quantity and not-scanned label are shown.
            if(item.isCopy()) {
            	holder.nextArrow.setVisibility(View.GONE);
            	holder.quantityText.setVisibility(View.VISIBLE);
            	holder.notScannedText.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }
}
