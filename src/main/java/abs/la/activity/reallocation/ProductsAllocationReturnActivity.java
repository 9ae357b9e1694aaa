/*
 * Lists products that can be returned from a destination consumption point, opens the
 * returned-product screen for the one tapped, and records a transaction-type-7 status for the
 * destination when the user goes back. The app-wide product cache ties the screens together.
 * openAllocation stores the current list there before a child opens, loadProducts reads it while
 * it is set, and completeAllocation clears it after saving. Back always completes with status 2,
 * with no check on what was returned.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CustomerProduct;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

public class ProductsAllocationReturnActivity extends Activity {
	private ListView productListView;
	private TextView departmentNameView;
	private TextView consumptionPointNameView;

	private List<CustomerProduct> products;
	private ArrayList<CustomerProduct> displayedProducts;
	private ProductListAdapter2 productAdapter;

	private ConsumptionPoint sourceConsumptionPoint;
	private ConsumptionPoint destConsumptionPoint;

	/**
	 * Milliseconds since the epoch; a missing extra falls back to the current time.
	 */
	private long requestedDate;

	private void readIntentExtras() {
		sourceConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedSourceConsumptionPoint");
		destConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedDestConsumptionPoint");
		requestedDate = getIntent().getLongExtra("requestedDate", new Date().getTime());
	}

	/**
	 * The type-7 status is keyed by destination and the start of requestedDate's day. A row found
	 * for that day gets the new status and current time; otherwise a new row is created for the
	 * last customer. The cache is cleared and the screen finished only after the save, and an
	 * SQLException leaves both in place.
	 */
	private void completeAllocation(long newStatusTransactionType) {
		try {
			ConsPointStatus status = DatabaseHelper.getInstance().getConsPointStatusDbManager()
					.getConsPointStatusByDate(destConsumptionPoint, 7, CommonUtils.startOfDay(requestedDate));
	
			if (status == null) {
				status = new ConsPointStatus();
				status.setCustomer(LinenAssistantApp.getLastCustomer());
				status.setConsPointId(destConsumptionPoint.getConsumptionPointId());
				status.setTransactionType(7L);
				status.setTransactionDate(System.currentTimeMillis());
				status.setSelectedDate(CommonUtils.startOfDay(requestedDate));
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().create(status);
			} else {
				status.setTransactionDate(System.currentTimeMillis());
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().update(status);
			}

			LinenAssistantApp.setCustomerProducts(null);
			
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} catch (SQLException e) {
			AppLog.logError("ProductsAllocationReturnActivity", e.getMessage(), e);
		}
	}

	/**
	 * Like the add-extra list, the requested date goes to the child screen, which stores it on
	 * the transaction; there is no schedule extra.
	 */
	private void openAllocation(CustomerProduct product, int position) {
		Intent intent;
		intent = new Intent(this, AllocateProductReturnedActivity.class);

		intent.putExtra("customerProduct", product);
		intent.putExtra("selectedDestConsumptionPoint", destConsumptionPoint);
		intent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		intent.putExtra("requestedDate", requestedDate);
		intent.putExtra("position", position);
		
		// Putting the list in the cache here is what lets loadProducts skip the query after the
		// child screen returns.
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

	private void loadProducts() {
		if (displayedProducts == null) {
			displayedProducts = new ArrayList<CustomerProduct>();
		} else {
			displayedProducts.clear();
		}

		if (products == null) {
			products = new ArrayList<CustomerProduct>();
		}

		try {
			// A fresh query result is not cached here, so on first start both onCreate and
			// onResume query the database; the cache is set only once openAllocation runs.
			if (LinenAssistantApp.getCustomerProducts() == null) {
				products = DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsForReturned(sourceConsumptionPoint, destConsumptionPoint, requestedDate);
			} else {
				products = LinenAssistantApp.getCustomerProducts();
			}

			// displayedProducts was cleared above, so each load shows exactly the current products
			// in the same order, which keeps adapter positions equal to indexes in products.
			displayedProducts.addAll(products);
			
			productAdapter = new ProductListAdapter2(this, displayedProducts);
			
			productListView = (ListView) findViewById(R.id.listProducts);
			productListView.setAdapter(productAdapter);

			productAdapter.setProducts(displayedProducts);

			// Both callers run on the UI thread, so this executes immediately.
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	productAdapter.notifyDataSetChanged();
	            }
	        });

		} catch (Exception e) {
			AppLog.logError("ProductsAllocationReturnActivity", e.getMessage(), e);
		}
	}

	/**
	 * Back skips the superclass and relies on completeAllocation to finish, so a failed save keeps
	 * the user here.
	 */
	@Override
	public void onBackPressed() {
		completeAllocation(2L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_products_allocation);

			findViews();
			setupItemClickListener();
			readIntentExtras();
			
			departmentNameView.setText(destConsumptionPoint.getDepartmentName());
			consumptionPointNameView.setText(destConsumptionPoint.getConsPointName());

			loadProducts();

			// Keeps the display on while this window is visible; it is not set if an earlier step
			// threw.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			AppLog.logError("ProductsAllocationReturnActivity", "Failed to start ProductsAllocationReturnActivity", e);
		} finally {
			AppLog.logDebugException("ProductsAllocationReturnActivity", "Started ProductsAllocationReturnActivity", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadProducts();
	}
}
