/*
 * Base screen for tag scanning: it keeps a list of customer products with per-scan quantities and
 * queues a scan transaction for each tag read. Each validated scan goes to handleScan, which takes
 * one of three paths. It may count a tag seen before, add to a known product, or count the tag on
 * a per-customer dummy product whose id is the negated customer id. Products missing from the list
 * are loaded from the database and appended. Every read or change of products happens under the
 * queueLock semaphore from the parent class, and redraws are posted to the UI thread. Leaving with
 * pending scans asks first, and a yes deletes their transactions in one database transaction.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Activity class for scanning products.
 */
public abstract class LaundryScanningItemsGenericActivity extends ScanActivity2 implements YesNoDialog.YesNoListener {
	
	protected static final String TAG = LaundryScanningItemsGenericActivity.class.getName();
	
	/**
	 * Loaded lazily by refreshProductList through loadProducts and then shared by the scan handler
	 * and the UI, so every access goes under queueLock.
	 */
	protected List<CustomerProduct> products;
	
	protected ListView listProducts;
	
	private ProductListAdapter2 adapter;
	
	/**
	 * Stamps the first scan time once (firstScanTime of -1 means no scan yet), so every
	 * transaction of the session carries the same first time, then queues a transaction built from
	 * the scan type, product id and tag.
	 */
	private void addScanTransaction(long customerProductId, String tagCode) {
		
		if (firstScanTime == -1)
			firstScanTime = System.currentTimeMillis();
		
		ScanTransaction scanTransaction = TransactionUtil.createScanTransaction(this.getScanType(), customerProductId, tagCode, null, firstScanTime);
		
		transactionQueue.add(scanTransaction);
	}
	
	/**
	 * Lists the product as scanned once, under queueLock like every other change of the list.
	 */
	private void listScannedProduct(CustomerProduct product) throws InterruptedException {
		try {
			queueLock.acquire();
			products.add(product);
			product.setScanned(true);
			product.setCurrentlyScanned(true);
			product.setQuantity(1);
		} finally {
			queueLock.release();
		}
	}
	
	/**
	 * Handle a scanned tag.
	 */
	private void handleScan(Long productId, String tagCode) {
		
		
		try {
//      Check if this tag has already been scanned
			ScanTransaction scanTransaction = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction(tagCode, this.getScanType());
			
			// A tag with an existing transaction of this scan type is queued again as a
			// transaction, but no product quantity is raised on this path.
			if (scanTransaction != null) { // The tag was scanned before
				
				
				boolean customerProductExists = false;
				try {
					queueLock.acquire();
					for (CustomerProduct currentProduct : products) {
						if (currentProduct.getCustomerProductId() == scanTransaction.getCustomerProductId()) {
							customerProductExists = true;
							break;
						}
					}
				} finally {
					queueLock.release();
				}
				// Only a product whose id is the negated id of the last customer is appended here;
				// customer 42 gives dummy id -42. Any other unlisted product stays unlisted.
				if (!customerProductExists) {
//				Show the dummy product as scanned with a quantity of 1
					CustomerProduct product = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(scanTransaction.getCustomerProductId());
					if (product != null && product.getCustomerProductId() < 0 && product.getCustomerProductId() ==
							-LinenAssistantApp.getLastCustomer().getCustomerId()) {
						
						listScannedProduct(product);
						// bindProductList replaces the list adapter, so it is posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bindProductList();
							}
						});
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshProductList();
					}
				});
				addScanTransaction(productId, tagCode);
			} else {
				// Id looked up for the tag in TransactionNoCache; null means the tag has no known
				// product.
				if (productId != null) { // The product of the tag is known
					boolean productAdded = false;
					try {
						queueLock.acquire();
						for (CustomerProduct product : products) {
							if (product.getCustomerProductId() == productId)
							{
								product.setQuantity(product.getQuantity() + 1);
								product.setCurrentlyScanned(true);
								productAdded = true;
								
								// Synchronizing on transactionQueue and calling notifyAll wakes
								// threads waiting on the queue; in this class only this branch
								// notifies.
								synchronized (transactionQueue) {
									addScanTransaction(product.getCustomerProductId(), tagCode);
									transactionQueue.notifyAll();
								}

								break;
							}
						}
					} finally {
						queueLock.release();
					}
					// Product not in the list yet: load it, list it with quantity 1, queue its
					// transaction and rebind the adapter so the new row appears.
					if (!productAdded) {
						CustomerProduct product = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(productId);

						if (product != null) {
							listScannedProduct(product);
							addScanTransaction(product.getCustomerProductId(), tagCode);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindProductList();
								}
							});

						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshProductList();
						}
					});
					

				} else { // The tag is assigned to an unknown product type
					// Tags of unknown product are all counted on one dummy product per customer,
					// with id equal to minus the customer id.
					CustomerProduct dummyProduct = null;
					try {
						queueLock.acquire();
						for (CustomerProduct product : products) {
							if (product.getCustomerProductId() == -LinenAssistantApp.getLastCustomer().getCustomerId()) {
								dummyProduct = product;
								break;
							}
						}
					} finally {
						queueLock.release();
					}
					if (dummyProduct == null) {
						CustomerProduct product = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(-LinenAssistantApp.getLastCustomer().getCustomerId());
						if (product != null) {
							dummyProduct = product;
							
							// Starts at 0 because the increment below counts this tag, giving 1
							// after the first unknown tag.
							dummyProduct.setQuantity(0);
							try {
								queueLock.acquire();
								products.add(dummyProduct);
							} finally {
								queueLock.release();
							}
							dummyProduct.setCurrentlyScanned(true);
							dummyProduct.setScanned(true);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindProductList();
								}
							});
						}
					}
					// Without a dummy row in the database the tag is logged and dropped, and no
					// transaction is queued.
					if (dummyProduct == null) {
						AppLog.logError(TAG, "Dummy product null!", null);
						return;
					} else {
						dummyProduct.setQuantity(dummyProduct.getQuantity() + 1);
						addScanTransaction(dummyProduct.getCustomerProductId(), tagCode);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshProductList();
						}
					});

				}
			}
		} catch (Exception e) {
			// Any failure, including a database error or an interrupt while waiting for queueLock,
			// is logged and that scan is dropped.
			AppLog.logError(TAG, "", e);
		}
	}
	
	// Exit procedure when the button Back is pressed
	
	private void confirmExit() {
		// Asks before leaving only when some product is marked as currently scanned.
		if (hasScannedProducts()) {
			showDiscardDialog();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	/**
	 * Returns true at the first currently scanned product; an error is logged and the result is
	 * false.
	 */
	private boolean hasScannedProducts() {
		try {
			queueLock.acquire();
			for (CustomerProduct product : products) {
				if (product.isCurrentlyScanned())
					return true;
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, "", ex);
		} finally {
			queueLock.release();
		}
		return false;
	}
	
	/**
	 * The answer comes back through onYes and onNo, so this activity is the dialog's listener.
	 */
	private void showDiscardDialog() {
		FragmentManager fm = getFragmentManager();
		YesNoDialog yesNoFragmentDialog = new YesNoDialog();
		
		String confirmTitle = getString(R.string.titleWarning);
		String msg = getString(R.string.msgDiscardScans);
		
		Bundle arguments = new Bundle();
		arguments.putString("PARAM_TITLE", confirmTitle);
		arguments.putString("PARAM_MESSAGE", msg);
		yesNoFragmentDialog.setArguments(arguments);
		
		yesNoFragmentDialog.show(fm, "");
	}
	
	/**
	 * react to the user's response for the question of discarding unsaved scans
	 */
	@Override
	public void onYes() {
		DatabaseHelper helper = DatabaseHelper.getInstance();
		try {
			// Deletes the scan and count transactions of every currently scanned product inside
			// one database transaction. Errors are logged inside call and rethrown, so
			// callInTransaction rolls the transaction back.
			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
				public Void call() {
					try {
						// The lock is held across all deletes and the finish, so no scan can
						// change the list while it is being cleared.
						LaundryScanningItemsGenericActivity.this.queueLock.acquire();
						for (CustomerProduct product : products) {
							if (product.isCurrentlyScanned()) {
								DatabaseHelper.getInstance().getScanTransactionDbManager().deleteScanTransactions(product, LaundryScanningItemsGenericActivity.this.getScanType());
								DatabaseHelper.getInstance().getCountTransactionDbManager().deleteCountTransactions(product, LaundryScanningItemsGenericActivity.this.getScanType());
							}
						}
						
						// Runs inside the same database transaction as the deletes, before the
						// screen closes.
						TransactionUtil.updateLastScanTransactionNo();
						
						finish();
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
						
					} catch (Exception e) {
						AppLog.logError(TAG, "", e);
						throw new RuntimeException(e);
					} finally {
						queueLock.release();
					}
					return null;
				}
			});
		} catch (SQLException e) {
			AppLog.logError(TAG, e.getMessage(), e);
		}
	}
	
	
	@Override
	public void onNo() {
		// do nothing
	}
	
	
	// handle the first pending validated scan
	@Override
	protected void onScanValidated(String tagCode) {
		
		// Works on the first entry of pendingScans, using the product id cached for that tag in
		// TransactionNoCache.
		handleScan(TransactionNoCache.getInstance().getNo(pendingScans.get(0)), pendingScans.get(0));
		
		
	}
	
	public abstract List<CustomerProduct> loadProducts() throws SQLException;
	
	/**
	 * Reset the current view.
	 */
	@Override
	public void refreshProductList() {
		
		// A new list of the same product objects, so rows appended to products later show only
		// after the next refresh or bindProductList.
		List<CustomerProduct> list = null;
		list = new ArrayList<>();
		
		try {
			queueLock.acquire();
			
			if (products == null)
				products = loadProducts();
			
			list.addAll(products);
			
			// scanCount is kept by the parent class; the label is updated under the lock together
			// with the list.
			countText.setText(String.valueOf(scanCount));
			
			adapter = new ProductListAdapter2(LaundryScanningItemsGenericActivity.this, list);
			
			listProducts = (ListView) findViewById(R.id.listProducts);
			listProducts.setAdapter(adapter);
			adapter.setProducts(list);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});

		} catch (Exception e) {
			AppLog.logError(TAG, "", e);
		} finally {
			queueLock.release();
		}
		
		// The connection view is hidden when Bluetooth is off or the reader type matches the one
		// compared here; the toast below shows only when Bluetooth is off and the reader is
		// another type.
		connectionView.setVisibility(!bluetoothAdapter.isEnabled() || LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50) ? View.GONE : View.VISIBLE);
		
		if (!bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Unlike refreshProductList, this binds the live products list itself.
	 */
	protected void bindProductList() {
		try {
			queueLock.acquire();
			
			adapter = new ProductListAdapter2(LaundryScanningItemsGenericActivity.this, products);
			listProducts.setAdapter(adapter);
		} catch (InterruptedException e) {
			AppLog.logError(TAG, "", e);
		} finally {
			queueLock.release();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_products_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the device receiver after the parent's own teardown.
		unregisterDeviceReceiver();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		// consume back button press
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			confirmExit();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.action_cancelCount:
				confirmExit();
				break;
			case R.id.action_saveCount:
				// Saving keeps the queued transactions, updates the last transaction number and
				// closes without asking.
				TransactionUtil.updateLastScanTransactionNo();
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the app-wide reader-stopping flag on every resume, then rebuilds the list,
		// loading products on the first pass.
		LinenAssistantApp.setReaderStopping(false);
		refreshProductList();
	}
	
}
