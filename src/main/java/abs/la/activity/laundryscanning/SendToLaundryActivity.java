/*
 * Shows the last customer's products recorded as sent to laundry, using the generic laundry
 * scanning screen with scan type 5. onCreate inflates the layout, then binds the base-class views,
 * refreshes the product list and keeps the screen on.
 */
package abs.la.activity.laundryscanning;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.CustomerProduct;
import abs.la.db.DatabaseHelper;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;
import unnamed.LaundryScanningItemsGenericActivity;

public class SendToLaundryActivity extends LaundryScanningItemsGenericActivity {

	@Override
	protected int getScanType() {
		// The base class receives scan type 5 for this screen.
		return 5;
	}

	@Override
	public List<CustomerProduct> loadProducts() throws SQLException {
		return DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsSentToLaundry(LinenAssistantApp.getLastCustomer().getCustomerId());
	}

	/**
	 * Binds the views the base class uses; it must run after setContentView.
	 */
	private void initViews() {
		listProducts = (ListView) findViewById(R.id.listProducts);
		connectionView = findViewById(R.id.conectivityIndicator);
		statusText = (TextView) findViewById(R.id.workingIndicator);
		countText = (TextView) findViewById(R.id.noOfProductsScanned);
		// Here the products are shown before initInventoryViews runs.
		if (products != null && products.size() > 0) {
			bindProductList();
		}
		initInventoryViews();
		// The working indicator is hidden at start, while the connectivity and count views are
		// shown.
		statusText.setVisibility(View.INVISIBLE);
		connectionView.setVisibility(View.VISIBLE);
		countText.setVisibility(View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_send_to_laundry);
			setTitle(getResources().getString(R.string.title_activity_send_to_laundry));

			// Must follow setContentView so the view lookups find this layout. The product list is
			// refreshed afterwards, and the screen is kept on during scanning.
			initViews();
			refreshProductList();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} catch (Exception e) {
			// Failures are logged rather than thrown, and the finally block logs the start either
			// way.
			AppLog.logError(TAG, "Failed to start LaundryScanningItemsGenericActivity", e);
		} finally {
			AppLog.logDebugException(TAG, "Started LaundryScanningItemsGenericActivity", null);
		}
	}

}
