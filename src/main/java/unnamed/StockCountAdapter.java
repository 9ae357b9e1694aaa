/*
 * Drives the stock-count product list through two lists: items, the full list handed in or set,
 * and the static products, the rows currently shown. products starts as the same list and is
 * replaced by filter results. getCount, getProduct, getItemId and getView read products, while the
 * filter searches items, so each search starts from the full list. getView binds a recycled row
 * through a ViewHolder and sets visibility from product flags, device preferences and the
 * activity's compact mode.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.stockcount.ProductsStockCountActivity;
import abs.la.dao.CustomerProduct;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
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

/**
 * Adapter for the products list on the stock count screen, filterable by product code and description.
 */
public class StockCountAdapter extends BaseAdapter implements Filterable {

	static class ViewHolder {

		TextView productName;
		TextView noScannedText;
		TextView sizeText;
		TextView actionText;
		TextView shouldNotBeScanned;
		ImageView nextScreenImage;
		ImageView sortHandle;

	}

	/**
	 * Static, so it is shared by every instance of this adapter, and the last constructor or
	 * filter result wins.
	 */
	protected static List<CustomerProduct> products;
	private List<CustomerProduct> items;
	private Activity activity;
	private LayoutInflater inflater;
	private ViewHolder holder;

	public StockCountAdapter(Activity activity, List<CustomerProduct> items) {
		this.items = items;
		this.activity = activity;
		StockCountAdapter.products = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomerProduct getProduct(int position) {

		return StockCountAdapter.products.size() > position ? StockCountAdapter.products.get(position) : null;
	}

	public List<CustomerProduct> getProducts() {
		return items;
	}

	/**
	 * Replaces only the list the filter searches; the displayed products stay as they are until
	 * the next filter run.
	 */
	public void setProducts(List<CustomerProduct> products) {
		this.items = products;
	}

	@Override
	public int getCount() {
		return StockCountAdapter.products != null ? StockCountAdapter.products.size() : 0;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread after performFiltering; swapping the displayed list here
				// and notifying makes the view redraw from the filtered rows.
				products = (List<CustomerProduct>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<CustomerProduct> automaticProductList = new ArrayList<>();

				// A null or empty query restores the full list instead of matching products one by
				// one.
				if (constraint == null || constraint.length() == 0) {
					results.values = items;
					results.count = items.size();
				} else {
					for (int i = 0; i < items.size(); i++) {
						CustomerProduct p = items.get(i);
						// Code and description are joined before matching, so a query can span
						// both: code T12 with description Towel gives t12towel, which matches
						// 2tow.
						if ((p.getProductCode() + p.getProductDescription()).toLowerCase()
								.contains(constraint.toString().toLowerCase())) {
							automaticProductList.add(p);
						}
					}

					results.values = automaticProductList;
					results.count = automaticProductList.size();
				}
				return results;
			}
		};
	}

	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	/**
	 * Returns the customer product id of a list row
	 * 
	 * @param position
	 *            index from list row
	 * @return id from product row, 0 if the row has no product or -1 if the position is out of range
	 */
	@Override
	public long getItemId(int position) {
		long result;
		if (position >= 0 && position < StockCountAdapter.products.size()) {
			result = 0;

			CustomerProduct product = this.getProduct(position);

			if (product != null) {
				result = product.getCustomerProductId();
			}
		} else {
			result = -1;
		}
		return result;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_products_stock_count, null);
			holder = new ViewHolder();
			holder.productName = convertView.findViewById(R.id.productName);
			holder.noScannedText = convertView.findViewById(R.id.txtNoProductsScanned);
			holder.sizeText = convertView.findViewById(R.id.sizeDescription);
			holder.actionText = convertView.findViewById(R.id.txtAction);
			holder.shouldNotBeScanned = convertView.findViewById(R.id.shouldNotBeScanned);
			holder.nextScreenImage = convertView.findViewById(R.id.imgNextScreenProducts);
			holder.sortHandle = convertView.findViewById(R.id.imgSortHandle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CustomerProduct product = StockCountAdapter.products.get(position);
		if (product != null) {
			holder.productName.setText(product.getProductDescription());
			holder.noScannedText.setText(String.valueOf(product.getQuantity()));

			holder.sizeText.setText(product.getSizeDescription());
			// Reset on every bind because a recycled row may still show the warning set for a
			// previous product.
			holder.shouldNotBeScanned.setVisibility(View.GONE);

			if (!ProductsStockCountActivity.compactMode) {

				// Scan mode: a uniquely coded product not ordered with method 2, with both
				// multiread and stock-count scanning enabled on the device, shows its count
				// instead of the next-screen arrow.
				if ((product.isUniquelyCodedYN().equalsIgnoreCase("Y")) && (product.getOrderingMethod() != 2)
						&& LinenAssistantApp.loadDevicePreferences().isMultiread()
						&& LinenAssistantApp.loadDevicePreferences().isStockCountScan()) {

					holder.nextScreenImage.setVisibility(View.GONE);
					holder.noScannedText.setVisibility(View.VISIBLE);
				} else {

					holder.nextScreenImage.setVisibility(View.VISIBLE);
					holder.noScannedText.setVisibility(View.GONE);
				}
			} else {
				holder.nextScreenImage.setVisibility(View.GONE);
				holder.sortHandle.setVisibility(View.GONE);
				holder.noScannedText.setVisibility(View.GONE);
			}

			// Overrides the choice above for the count: it shows whenever the product has a
			// quantity above zero or has been counted, and never in compact mode.
			if ((product.getQuantity() > 0 || product.isCounted()) && !ProductsStockCountActivity.compactMode) {
				holder.noScannedText.setVisibility(View.VISIBLE);
			} else {
				holder.noScannedText.setVisibility(View.GONE);
			}

			// The colour is reset first so recycled rows do not keep red text; a negative customer
			// product id then marks the row red and hides its size.
			holder.productName.setTextColor(
					ContextCompat.getColor(activity, R.color.listTextLine2Color));
			holder.sizeText.setTextColor(
					ContextCompat.getColor(activity, R.color.listTextLine2Color));
			if (product.getCustomerProductId() < 0) {
				holder.productName.setTextColor(
						ContextCompat.getColor(activity, R.color.textColorRed));
				
				
				holder.sizeText.setVisibility(View.GONE);
			} else {
				holder.sizeText.setVisibility(View.VISIBLE);
				// Displays text
				if (product.isAdded() && ("N".equalsIgnoreCase(product.isUniquelyCodedYN())
                        || "N".equalsIgnoreCase(product.isOnSiteInventory()))) {
					// Products added to the count that are either not uniquely coded or not
					// on-site inventory show the should-not-be-scanned warning in place of the
					// arrow.
					holder.shouldNotBeScanned.setVisibility(View.VISIBLE);
					holder.nextScreenImage.setVisibility(View.GONE);
				}
			}

			// Ordering method 2 labels the row as an order; extraless products with a positive
			// quantity then show it with a plus sign, e.g. quantity 3 as +3.
			if (product.getOrderingMethod() == 2) {
				holder.actionText.setText(convertView.getResources().getString(R.string.actionOrder));
				if (product.getQuantity() > 0 && product.isExtralessYN()) {
					holder.noScannedText.setText(String.valueOf("+" + product.getQuantity()));
				}
			} else {
				if ("Y".equalsIgnoreCase(product.isUniquelyCodedYN())
						&& LinenAssistantApp.loadDevicePreferences().isMultiread()
						&& LinenAssistantApp.loadDevicePreferences().isStockCountScan()) {
					holder.actionText.setText(convertView.getResources().getString(R.string.actionScan));
				} else {
					holder.actionText.setText(convertView.getResources().getString(R.string.actionCount));
				}
			}

			// Copies are handled last, so these settings win: the count shows, the arrow hides,
			// and the warning hides only when both flags are exactly Y, matched case-sensitively,
			// unlike the checks above.
			if (product.isCopy()) {
				holder.nextScreenImage.setVisibility(View.GONE);
				holder.noScannedText.setVisibility(View.VISIBLE);
				if ("Y".equals(product.isUniquelyCodedYN()) && "Y".equals(product.isOnSiteInventory())) {
					holder.shouldNotBeScanned.setVisibility(View.GONE);
				} else {
					holder.shouldNotBeScanned.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
