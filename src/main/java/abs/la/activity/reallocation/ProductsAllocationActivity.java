/*
 * Lists the customer products that a destination consumption point can receive from a source
 * point, lets the user open one product at a time for allocation, and records a completion status
 * for the destination when the user leaves. Products come from the database on first load and are
 * then kept in an app-wide cache. openAllocation fills that cache before a child screen opens, and
 * completeAllocation clears it on exit, so returning from a child re-shows the cached list without
 * a new query. Leaving by back either completes at once or, when a product is still unallocated,
 * asks through a yes/no/cancel dialog whose callbacks pick the status written.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.AppLog;
import unnamed.ProductListAdapter2;
import unnamed.YesNoCancelDialog;

public class ProductsAllocationActivity extends Activity implements YesNoCancelDialog.YesNoCancelListener {
	private static final String logTag = ProductsAllocationActivity.class.getName();

	private ListView productListView;
	private TextView departmentNameView;
	private TextView consumptionPointNameView;

	/**
	 * Full product list for this screen; openAllocation puts this same list object into the
	 * app-wide cache before a child screen opens.
	 */
	private List<CustomerProduct> products;
	/**
	 * Backing list handed to the adapter, cleared and refilled from products on every load in the
	 * same order, so an adapter position is also an index into products.
	 */
	private ArrayList<CustomerProduct> displayedProducts;
	private ProductListAdapter2 productAdapter;

	private ConsumptionPoint sourceConsumptionPoint;
	private ConsumptionPoint destConsumptionPoint;

	/**
	 * Null when the screen was opened without a schedule; that choice picks both the status date
	 * and the product query.
	 */
	private ReplenishmentSchedule replenishmentSchedule;
	private long requestedDate;

	private void readIntentExtras() {
		sourceConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedSourceConsumptionPoint");
		destConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedDestConsumptionPoint");
		replenishmentSchedule = (ReplenishmentSchedule) getIntent().getSerializableExtra("replenishmentSchedule");
		// A missing extra falls back to the current time, so the screen then works on today.
		requestedDate = getIntent().getLongExtra("requestedDate", System.currentTimeMillis());
	}

	/**
	 * Finds the destination's transaction-type-3 status for the chosen day and updates it, or
	 * creates one when none exists. The day is reduced to its start, so a time of 09:00 and one of
	 * 17:45 on the same day find the same row, and a second completion updates it. On SQLException
	 * the cache stays set, the screen stays open and the error is only logged.
	 */
	private void completeAllocation(long newStatusTransactionType) {
		try {
			ConsPointStatus status;
			
			if (replenishmentSchedule != null) {
				status = DatabaseHelper.getInstance().getConsPointStatusDbManager()
						.getConsPointStatusByDate(destConsumptionPoint, 3, CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
			} else {
				status = DatabaseHelper.getInstance().getConsPointStatusDbManager()
						.getConsPointStatusByDate(destConsumptionPoint, 3, CommonUtils.startOfDay(requestedDate));
			}
	
			if (status == null) {
				status = new ConsPointStatus();
				status.setCustomer(LinenAssistantApp.getLastCustomer());
				status.setConsPointId(destConsumptionPoint.getConsumptionPointId());
				status.setTransactionType(3L);
				status.setTransactionDate(System.currentTimeMillis());
				if (replenishmentSchedule != null) {
					status.setSelectedDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
				} else {
					status.setSelectedDate(CommonUtils.startOfDay(requestedDate));
				}
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().create(status);
			} else {
				status.setTransactionDate(System.currentTimeMillis());
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().update(status);
			}

			// Cleared only after the status is saved, so the next product list opened queries the
			// database afresh.
			LinenAssistantApp.setCustomerProducts(null);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} catch (SQLException e) {
			AppLog.logError(logTag, e.getMessage(), e);
		}
	}

	private void openAllocation(CustomerProduct product, int position) {
		Intent intent;
		// A non-zero standard delivery quantity sends the product to the PAR-level screen and zero
		// sends it to the stocked screen; for example 12 opens AllocateProductPARLevelActivity and
		// 0 opens AllocateProductStockedActivity.
		if (product.getStandardDeliveryQty() != 0) {
			intent = new Intent(this, AllocateProductPARLevelActivity.class);
		} else {
			intent = new Intent(this, AllocateProductStockedActivity.class);
		}

		intent.putExtra("customerProduct", product);
		intent.putExtra("selectedDestConsumptionPoint", destConsumptionPoint);
		intent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		intent.putExtra("replenishmentSchedule", replenishmentSchedule);
		intent.putExtra("requestedDate", requestedDate);
		intent.putExtra("position", position);
		
		// Caching the whole list here means that on return loadProducts finds the cache set and
		// shows this list without a new query.
		LinenAssistantApp.setCustomerProducts(products);

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void setupItemClickListener() {
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CustomerProduct product = productAdapter.getProduct(position);

				openAllocation(product, position);
			}

		});
	}

	private void findViews() {
		productListView = (ListView) findViewById(R.id.listProducts);
		departmentNameView = (TextView) findViewById(R.id.departmentName);
		consumptionPointNameView = (TextView) findViewById(R.id.consumptionPointName);
	}

	/**
	 * Queries the database only while the app-wide cache is empty and stores the result there.
	 * When the cache is set, an unset products field takes it and is shown. Any failure is logged
	 * and clears the products field, and the list keeps whatever was added before it.
	 */
	private void loadProducts() {
		if (displayedProducts == null) {
			displayedProducts = new ArrayList<CustomerProduct>();
		} else {
			displayedProducts.clear();
		}

		if (products == null) {
			// With the cache set and the field unset, the field takes the cached list; a field
			// that is already set keeps its own list, which openAllocation has placed in the
			// cache.
			products = LinenAssistantApp.getCustomerProducts() != null ? LinenAssistantApp.getCustomerProducts() : new ArrayList<CustomerProduct>();
		}

		try {
			// On first start onCreate and onResume both call this method; after a successful first
			// query the cache is set, so the second call skips the database.
			if (LinenAssistantApp.getCustomerProducts() == null) {
				// With a schedule the query uses the schedule's selected replenishment day and
				// date; without one it uses the ISO weekday and the time of requestedDate.
				if (replenishmentSchedule != null) {
					products = DatabaseHelper.getInstance().getCustomerProductDbManager()
							.getProductsForAllocation(sourceConsumptionPoint, destConsumptionPoint, replenishmentSchedule, replenishmentSchedule.getSelectedDayForReplenishment(), replenishmentSchedule.getSelectedDate().getTime());
				} else {
					products = DatabaseHelper.getInstance().getCustomerProductDbManager()
							.getProductsForAllocationNoSchedule(sourceConsumptionPoint, destConsumptionPoint, CommonUtils.getIsoDayOfWeek(new Date(requestedDate)), requestedDate);
				}
				LinenAssistantApp.setCustomerProducts(products);
			}

			displayedProducts.addAll(products);
			productAdapter = new ProductListAdapter2(this, displayedProducts);
			
			productListView = (ListView) findViewById(R.id.listProducts);
			productListView.setAdapter(productAdapter);

			productAdapter.setProducts(displayedProducts);

			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	productAdapter.notifyDataSetChanged();
	            }
	        });
			
		} catch (Exception e) {
			AppLog.logError(logTag, e.getMessage(), e);
			// A null field makes the next load fall back to the cache or an empty list.
			products = null;
		}
	}

	private void showUnallocatedWarning() {
		FragmentManager fm = getFragmentManager();
		YesNoCancelDialog yesNoCancelDialog = new YesNoCancelDialog();

		String utext = getString(R.string.msgNotAllProductsAreAllocated) + "\n" + getString(R.string.msgMarkDepartmentAllocationDone);

		Bundle args = new Bundle();
    	args.putString("PARAM_TITLE", getString(R.string.titleWarning));
    	args.putString("PARAM_MESSAGE", utext);
		yesNoCancelDialog.setArguments(args);
		
		yesNoCancelDialog.show(fm, "");
	}

	// A product is unallocated when it has no quantity and has not been counted.
	private boolean allProductsAllocated() {
		// An empty list counts as fully allocated. If iteration throws, the error is logged and
		// false is returned.
		try {
			for (CustomerProduct product : products) {
				if ((product.getQuantity() == 0) && !product.isCounted()) {
					return false;
				}
			}
		} catch (Exception e) {
			AppLog.logError(logTag, e.getMessage(), e);
			return false;
		}
		
		return true;
	}

	/**
	 * Dialog answers: No writes status 1, Yes writes status 2, and Cancel writes nothing and
	 * leaves the screen open.
	 */
	@Override
	public void onNo3() {
		completeAllocation(1L);
	}

	@Override
	public void onCancel3() {
	}

	@Override
	public void onYes3() {
		completeAllocation(2L);
	}

	/**
	 * Back never calls the superclass, so the screen closes only through the finish in
	 * completeAllocation; if saving fails the user stays here.
	 */
	@Override
	public void onBackPressed() {
		// After a failed load products is null, so this check returns false and the warning opens.
		if (allProductsAllocated()) {
			completeAllocation(2L);
		} else {
			showUnallocatedWarning();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must exist before the click listener is attached, and extras must be read before
		// the header and product load use destConsumptionPoint. Any exception leaves the screen
		// partly set up, and the finally block logs the start message in both cases.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_products_allocation);
			setTitle(getResources().getString(R.string.title_select_product_for_allocation));

			findViews();
			setupItemClickListener();
			readIntentExtras();
			
			departmentNameView.setText(destConsumptionPoint.getDepartmentName());
			consumptionPointNameView.setText(destConsumptionPoint.getConsPointName());

			loadProducts();
		} catch (Exception e) {
			AppLog.logError(logTag, "Failed to start ProductsAllocationActivity", e);
		} finally {
			AppLog.logDebugException(logTag, "Started ProductsAllocationActivity", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadProducts();
	}
	
}
