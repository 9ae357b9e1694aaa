package abs.la.activity.reallocation;

import abs.la.R;
import abs.la.dao.CountTransaction;
import abs.la.dao.CustomerProduct;

import android.os.Bundle;
import android.widget.TextView;

/**
 * PAR level counterpart of AllocateProductStockedActivity, for products with a standard delivery
 * quantity (the PAR level of the day). The user enters the quantity counted at the destination;
 * the quantity stocked is the PAR level less that count. Both are stored in a type 3 count
 * transaction from the source to the destination consumption point, the count as normStockQty
 * and the stocked quantity as enteredQuantity, which the allocation product queries read back as
 * countedqty and stockedqty. Navigation hands products without a standard delivery quantity back
 * to the stocked screen.
 */
public class AllocateProductPARLevelActivity extends AllocateProductStockedActivity {

	private TextView parLevelText;

	/**
	 * The PAR level layout replaces the stocked one the sibling has just set.
	 */
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_allocate_product_par_level);
		super.initViews();
		parLevelText = (TextView) findViewById(R.id.txtParLevelValue);
	}

	/**
	 * Shows the PAR level, and for a counted product the count entered rather than the stocked
	 * quantity.
	 */
	@Override
	protected void showProduct(final CustomerProduct customerProduct) {
		super.showProduct(customerProduct);
		parLevelText.setText(String.valueOf(customerProduct.getStandardDeliveryQty()));
		if (customerProduct.isCounted()) {
			quantityInput.setText(String.valueOf(customerProduct.getNormStockQty()));
			quantityInput.selectAll();
		}
	}

	@Override
	protected void takeQuantity(CustomerProduct product, long countedQuantity) {
		product.setNormStockQty((int) countedQuantity);
		product.setQuantity(product.getStandardDeliveryQty() - countedQuantity);
	}

	@Override
	protected void fillTransaction(CountTransaction countTransaction, CustomerProduct product) {
		countTransaction.setNormStockQty(product.getNormStockQty());
		countTransaction.setStandardDelivQty(product.getStandardDeliveryQty());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showProduct(customerProduct);
	}
}
