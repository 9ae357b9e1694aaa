/*
 * Feeds a list view with customer products and supports text filtering. The full list is kept as
 * the filter source, while visibleProducts holds the rows the view shows. visibleProducts is a
 * static field shared by every instance. The filter replaces it and triggers a redraw. Each row
 * shows the description, quantity and size, and hides the quantity for uncounted products with
 * zero quantity.
 */
package unnamed;

import abs.la.R;
import abs.la.dao.CustomerProduct;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter2 extends BaseAdapter implements Filterable {

	/**
	 * This is the caller's own list object, so the reordering in the constructor changes the
	 * caller's list too.
	 */
	private List<CustomerProduct> allProducts;
	protected static List<CustomerProduct> visibleProducts;
	
	private LayoutInflater inflater;

	public ProductListAdapter2(Activity activity, List<CustomerProduct> products) {
		this.allProducts = products;
		
		//Move the first product with a negative id to the bottom
		if (allProducts != null) {
			// Only the first product with a negative id is moved; for example, ids [5,-1,7,-2]
			// become [5,7,-2,-1].
			for (int i = 0; i < allProducts.size(); i++) {
				if (allProducts.get(i).getCustomerProductId() < 0) {
					CustomerProduct temp = allProducts.get(i);
					allProducts.remove(i);
					allProducts.add(temp);
					break;
				}
			}
		}
		
		// This is the same list object as allProducts, so until a filter runs the view shows the
		// reordered full list.
		visibleProducts = products;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomerProduct getProduct(int position) {
		// Positions past the end give null instead of throwing.
		return (visibleProducts.size() > position ? visibleProducts.get(position) : null);
	}
	
	/**
	 * Only the filter source changes; the visible rows stay the same until the next filter run.
	 */
	public void setProducts(List<CustomerProduct> products) {
		this.allProducts = products;
	}

	public int getCount() {
		return (visibleProducts != null ? visibleProducts.size() : 0);
	}

	@Override
	public Filter getFilter() {
		
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<CustomerProduct> list = new ArrayList<CustomerProduct>();
				
		        // Matching is a case-insensitive substring test on the code and description joined
		        // without a separator, so a query can span both. For example, code "AB" and
		        // description "Cola" give "abcola", which matches "bc".
		        if(constraint != null && constraint.length() !=0){
		        	for(int i=0; i< allProducts.size();i++){
		        		CustomerProduct product = allProducts.get(i);
		        		String description = (product.getProductCode() + product.getProductDescription()).toLowerCase();
		        		if (description.contains(constraint.toString().toLowerCase()))
		        		{
		        			list.add(product);
		        		}
		        	}
		        	results.values = list;
		        	results.count=list.size();
		        }
		        else{
		        	// A null or empty query restores the full list object itself rather than a
		        	// copy.
		        	results.values = allProducts;
		        	results.count = allProducts.size();
		        }
		        return results;
		    }

		    @Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {
		    	// This runs on the UI thread after filtering, and because the field is static,
		    	// every adapter instance sees the new result.
		    	visibleProducts=(List<CustomerProduct>) results.values;
		    	notifyDataSetChanged();
		    }
		};
	}

	public Object getItem(int position) {
		return getProduct(position);
	}

	public long getItemId(int position) {
		CustomerProduct product = getProduct(position);
		// A position with no product gets id 0.
		return (product != null ? product.getCustomerProductId() : 0);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				// A new row is inflated once and its child views are cached in a ViewHolder tag,
				// so recycled rows skip the lookups.
				convertView = inflater.inflate(R.layout.list_products, null);
				
				holder = new ViewHolder();
				holder.nameView     = (TextView) convertView.findViewById(R.id.productName);
				holder.quantityView = (TextView) convertView.findViewById(R.id.txtNoProductsScanned);
				holder.sizeView = (TextView) convertView.findViewById(R.id.sizeDescription);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Unlike getProduct, this reads the list directly, so the position must lie within
			// visibleProducts.
			CustomerProduct product = visibleProducts.get(position);

			if (product != null) {
				holder.nameView.setText(product.getProductDescription());
				holder.quantityView.setText(String.valueOf(product.getQuantity()));
				holder.sizeView.setText(product.getSizeDescription());

				// The quantity is hidden only when it is zero and the product has not been
				// counted; a counted product still shows 0.
				if ((product.getQuantity() == 0) && (!product.isCounted())) 
					holder.quantityView.setVisibility(View.GONE);
				else
					holder.quantityView.setVisibility(View.VISIBLE);
				
				holder.nameView.setTextColor(Color.parseColor("#717171"));
				holder.sizeView.setTextColor(Color.parseColor("#717171"));
			}
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView quantityView;
		TextView sizeView;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Every row can be selected, including the product with a negative id that was moved to
	    // the bottom.
	    return true;
	}

}
