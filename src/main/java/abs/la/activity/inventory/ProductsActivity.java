/*
 * Shows the customer products of one consumption point, taken from the "CP" Intent extra, and
 * records hand counts and tag scans for them. The product list lives in LinenAssistantApp: it is
 * loaded from the database only while unset, CountProductActivity edits the same objects, and
 * closeScreen clears it. Validated tags arrive at onScanValidated, and handleScan picks one of
 * three paths on the UI thread. Each path holds queueLock while it updates the list, queues or
 * updates a ScanTransaction and refreshes the view. Saving may ask whether to mark the department,
 * through onYes3 and onNo3. Leaving with session changes asks to discard them, and onYes deletes
 * those transactions in one database transaction.
 */
package abs.la.activity.inventory;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.activity.stockrotation.StockRotationCheckActivity;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppLog;
import unnamed.ProductListAdapter;
import unnamed.ScanActivity2;
import unnamed.ToastHelper;
import unnamed.TransactionNoCache;
import unnamed.TransactionUtil;
import unnamed.YesNoCancelDialog;
import unnamed.YesNoDialog;

public class ProductsActivity extends ScanActivity2 implements YesNoCancelDialog.YesNoCancelListener, YesNoDialog.YesNoListener
{
	private static final String TAG = ProductsActivity.class.getName();
	/**
	 * List of products that will be displayed in this "screen"
	 */
	private List<CustomerProduct> products;
	private ProductListAdapter productAdapter;
	private ListView productList;

	private TextView departmentNameView;
	private TextView consumptionPointNameView;
	/**
	 * Whether scans with days exist; enables the stock info menu item
	 */
	private boolean daysLoaded;

	/**
	 * Example: multiread on, Bluetooth off and an ORCA50 reader hide the connection and status
	 * indicators but show the scan count, with no toast. Any other reader hides all three and
	 * shows the Bluetooth toast. The consumption point must be set here before loadProducts
	 * queries by it.
	 */
	private void initViews()
	{
		productList = (ListView) findViewById(R.id.listProducts);
		departmentNameView = (TextView) findViewById(R.id.departmentName);
		consumptionPointNameView = (TextView) findViewById(R.id.consumptionPointName);

		connectionView = findViewById(R.id.conectivityIndicator);
		statusText = (TextView) findViewById(R.id.workingIndicator);
		countText = (TextView) findViewById(R.id.noOfProductsScanned);

		initInventoryViews();

		boolean multireadOnAndTransportMode = LinenAssistantApp.loadDevicePreferences().isMultiread() &&
				bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().
				getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50);
		connectionView.setVisibility(multireadOnAndTransportMode ? View.VISIBLE : View.GONE);
		statusText.setVisibility(LinenAssistantApp.loadDevicePreferences().isMultiread() && bluetoothAdapter.isEnabled() ? View.VISIBLE : View.GONE);
		boolean multireadOrTransport = LinenAssistantApp.loadDevicePreferences().isMultiread() &&
				(bluetoothAdapter.isEnabled() || LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() == UhfTagReaderType.toCode(UhfTagReaderType.ORCA50));
		countText.setVisibility(multireadOrTransport ? View.VISIBLE : View.GONE);
		if (LinenAssistantApp.loadDevicePreferences().isMultiread() && !bluetoothAdapter.isEnabled()
				&& LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50))
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
		}

		consumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("CP");
		departmentNameView.setText(consumptionPoint.getDepartmentName());
		consumptionPointNameView.setText(consumptionPoint.getConsPointName());

	}

	/**
	 * Later checks overwrite earlier titles, so without multiread the title is always the count
	 * title, whatever the products are.
	 */
	private void updateTitle()
	{
		setTitle(getResources().getString(R.string.titleScanAndCountProducts));
		if (TransactionUtil.noUniquelyCodedProducts(productAdapter.getAllProducts()))
		{
			setTitle(getResources().getString(R.string.titleCountProducts));
		}
		if (TransactionUtil.noNonUniquelyCodedProducts(productAdapter.getAllProducts()))
		{
			setTitle(getResources().getString(R.string.titleScanProducts));
		}
		if(! LinenAssistantApp.loadDevicePreferences().isMultiread())
		{
			setTitle(getResources().getString(R.string.titleCountProducts));
		}
	}

	/**
	 * Opens the count screen for non-uniquely coded products that are not copies; with multiread
	 * off, any product opens it.
	 */
	private void bindListeners()
	{
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CustomerProduct cp = productAdapter.getProduct(position);
				if ((cp.isUniquelyCodedYN().equalsIgnoreCase("N") && !cp.isCopy()) || LinenAssistantApp.loadDevicePreferences().isMultiread() == false)
				{
					openCountScreen(cp, position);
				}
			}
		});
	}

	/**
	 * The cache maps the tag to a customer product id and a days value; either may be null, and
	 * handleScan chooses its path from them.
	 */
	@Override
	protected void onScanValidated(String tagId)
	{
		final Long transNo = TransactionNoCache.getInstance().getNo(tagId);
		final Integer days = TransactionNoCache.getInstance().getCount(tagId);

		handleScan(transNo, tagId, days);
	}

	@Override
	protected void refreshProductList()
	{
		//Display scan count
		countText.setText(String.valueOf(scanCount));
		loadProducts();
	}

	private void exitOrConfirmDiscard()
	{
		if (hasSessionChanges())
		{
			showDiscardDialog();
		}
		else
		{
			closeScreen();
		}
	}

	/**
	 * The adapter is built on the first call only; later calls just notify it after sorting.
	 */
	private void loadProducts()
	{
		try
		{
			// The shared list is loaded from the database only while unset; closeScreen resets it.
			// CountProductActivity uses the same list, so edits made there show up here.
			if (LinenAssistantApp.getCustomerProducts() == null)
			{
				products = DatabaseHelper.getInstance().getCustomerProductDbManager().
						getProductsForDepartment(consumptionPoint);
				LinenAssistantApp.setCustomerProducts(products);
			}
			else
			{
				products = LinenAssistantApp.getCustomerProducts();
			}
			this.sortProducts(products, false);
			if (productAdapter == null)
			{
				productAdapter = new ProductListAdapter(this, products);
				productList.setAdapter(productAdapter);
			}
			else
			{
				productAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * firstScanTime is fixed at the first scan of the session and passed to every transaction
	 * created after it. The transaction is only queued here, not written. The menu is invalidated
	 * once, on the first scan carrying days, so onPrepareOptionsMenu can enable stock info.
	 */
	private void addScanTransaction(final long transNo, String tagCode, Integer days)
	{
		if (firstScanTime == -1)
		{
			firstScanTime = System.currentTimeMillis();
		}

		ScanTransaction st = TransactionUtil.createScanTransaction(1, transNo, tagCode,
				consumptionPoint, firstScanTime);
		st.setDays(days);
		//New scan means days were loaded
		if (days != null)
		{
			if (!daysLoaded)
			{
				daysLoaded = true;
				invalidateOptionsMenu();
			}
		}
		transactionQueue.add(st);
	}

	private void openCountScreen(CustomerProduct cp, int position)
	{
		Intent i = new Intent(this, CountProductActivity.class);
		i.putExtra("cp", cp);
		i.putExtra("ConsumptionPoint", consumptionPoint);
		i.putExtra("position", position);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Used for tags that already have a scan transaction; cpId is that transaction's consumption
	 * point id, or null.
	 */
	private void saveScanTransaction(ScanTransaction st, Long cpId)
	{
		try
		{
			//Used to sequentially add records in scan transactions table
			queueLock.acquire();
			if (firstScanTime == -1)
			{
				firstScanTime = System.currentTimeMillis();
			}
			//Unknown products are stored under the negative customer id
			if (st.getCustomerProductId() < 0 && st.getCustomerProductId() != -LinenAssistantApp.getLastCustomer().getCustomerId())
			{
				st.setCustomerProductId(-LinenAssistantApp.getLastCustomer().getCustomerId());
			}

			try
			{
				// A failed update is only logged; the scan is still added to the list below.
				TransactionUtil.updateScanTransaction2(st, 1, consumptionPoint, null);
			} catch (SQLException e)
			{
				AppLog.logError(TAG, "", e);
			}

			TransactionUtil.addScannedProduct(st, products, cpId, consumptionPoint);
			//Done "processing" this record
			refreshProductList();
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
		finally
		{
			queueLock.release();
		}
	}

	/**
	 * The database lookup runs on the calling thread, while each of the three paths runs on the UI
	 * thread. The existing transaction comes first, then a cached product id, and only otherwise
	 * is the tag treated as an unknown product.
	 */
	private void handleScan(final Long transNo, final String tagCode, final Integer days)
	{
		try
		{
			//Tags with an existing scan transaction are handled as such
			ScanTransaction st = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction(tagCode);
			if (st != null)
			{
				//Final copy for the runnable
				final ScanTransaction stTemp = st;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						saveScanTransaction(stTemp, stTemp.getConsumptionPoint() != null ? stTemp.getConsumptionPoint().getConsumptionPointId() : null);
					}
				});
			}
			else if (transNo != null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						countScannedProduct(transNo, tagCode, days);
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						handleProductScan(tagCode, days);
					}
				});
			}
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * The list and adapter go to findOrAddProduct, and the scan is queued under the id of the
	 * product it returns.
	 */
	private void handleProductScan(String tagCode, Integer days)
	{
		try
		{
			queueLock.acquire();
			CustomerProduct cp = TransactionUtil.findOrAddProduct(products, productAdapter);
			addScanTransaction(cp.getCustomerProductId(), tagCode, days);
			//Done "processing" this record
			refreshProductList();
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
		finally
		{
			queueLock.release();
		}
	}

	/**
	 * Called with 2 after an auto-count or when nothing was counted, and with 1 when the user
	 * declines marking the department.
	 */
	private void submitScanType(final long type)
	{
		try
		{
			TransactionUtil.saveConsPointStatus(this, type, 1, consumptionPoint, null);
		}
		catch (SQLException e)
		{
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * Counts a scanned product. If the product is not in the list of loaded products, it is looked up in the DB.
	 *
	 * @param transNo Customer product id of the scanned product
	 * @param barcode Scanned tag code
	 */
	private void countScannedProduct(final Long transNo, String barcode, Integer days)
	{
		try
		{
			queueLock.acquire();
			boolean added = false;
			Iterator<CustomerProduct> i = products.iterator();
			while (i.hasNext())
			{
				CustomerProduct cp = i.next();
				if (cp.getCustomerProductId() == transNo)
				{
					boolean done = false;
					if ("N".equalsIgnoreCase(cp.isUniquelyCodedYN()) || "N".equalsIgnoreCase(cp.isOnSiteInventory()))
					{
						//Already copied
						if (cp.isCopy())
						{
							cp.setQuantity(cp.getQuantity() + 1);
							done = true;
						}
						else if (!cp.isAlreadyCopied())
						{
							//If not yet copied, do it now
							CustomerProduct cpNew = cp.copyCustomerProduct();
							cpNew.setScanned(true);
							cpNew.setCurrentlyScanned(true);
							cpNew.setQuantity(cp.getQuantity() + 1);
							cpNew.setAdded(true);
							products.add(cpNew);
							addScanTransaction(cpNew.getCustomerProductId(), barcode, days);

							added = true;
							// Leaving the loop right after adding to the list keeps the iterator
							// from touching the modified list.
							break;
						}
						else
						{
							done = true;
						}
					}
					if(!done)
					{
						cp.setQuantity(cp.getQuantity() + 1);
					}
					cp.setCurrentlyScanned(true);
					// notifyAll wakes any thread waiting on the transaction queue's monitor once
					// the new transaction is in it.
					synchronized (transactionQueue)
					{
						addScanTransaction(cp.getCustomerProductId(), barcode, days);
						transactionQueue.notifyAll();
						added = true;
					}
					break;
				}
			}
			if (!added)
			{
				//Product not in the list, look it up in the DB
				CustomerProduct cp = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(transNo);
				if (cp != null)
				{
					cp.setScanned(true);
					cp.setCurrentlyScanned(true);
					cp.setQuantity(cp.getQuantity() + 1);
					cp.setCopy(true);
					cp.setAdded(true);
					if (!products.contains(cp))
					{
						products.add(cp);
					}
					//Done "processing" this record
					refreshProductList();
					addScanTransaction(cp.getCustomerProductId(), barcode, days);
				}
			}
			//Done "processing" this record
			refreshProductList();
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, e.getMessage(), e);
		}
		finally
		{
			queueLock.release();
		}
	}

	/**
	 * Discards the scans and counts of this consumption point and closes the screen.
	 */
	@Override
	public void onYes()
	{
		try
		{
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>()
					{
						public Void runInTransaction()
						{
							try
							{
								queueLock.acquire();
								Customer customer = LinenAssistantApp.getLastCustomer();
								for (CustomerProduct cp : products)
								{
									if (cp.isCurrentlyCounted() || cp.isCurrentlyScanned())
									{
										DatabaseHelper.getInstance().getCountTransactionDbManager().
												deleteCountTransactions(consumptionPoint, cp);
										//Update count transaction number only when item was counted, if just scanned then count stays the same
										if (cp.isCurrentlyCounted())
										{
											customer.setLastCountTransactionNo(customer.getLastCountTransactionNo() - 1);
										}
									}
									if (cp.isCurrentlyScanned())
									{
										DatabaseHelper.getInstance().getScanTransactionDbManager().
												deleteScanTransactions(consumptionPoint, cp);
										TransactionUtil.updateLastScanTransactionNo();
									}
								}
								closeScreen();
							}
							catch (Exception e)
							{
								AppLog.logError(TAG, e.getMessage(), e);
								throw new RuntimeException(e);
							}
							finally
							{
								queueLock.release();
							}
							return null;
						}

						@Override
						public Void call()
						{
							return runInTransaction();
						}
					});
		}
		catch (SQLException e)
		{
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * Declining the discard keeps the screen and all its data.
	 */
	@Override
	public void onNo()
	{
	}

	@Override
	protected int getScanType()
	{
		return 1;
	}

	/**
	 * The department is not marked; the status is submitted as type 1 without auto-counting.
	 */
	@Override
	public void onNo3()
	{
		submitScanType(1L);
	}

	@Override
	public void onCancel3()
	{
		//User cancelled
	}

	/**
	 * submitScanType runs after the lock is released, even when the auto-count threw.
	 */
	@Override
	public void onYes3()
	{
		try
		{
			this.queueLock.acquire();
			TransactionUtil.autoCountProducts(products, 1, consumptionPoint, null);
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
		finally
		{
			this.queueLock.release();
		}
		submitScanType(2L);
	}

	/**
	 * A nonzero quantity or a counted flag on any product means something was counted. On error,
	 * true sends Save straight to type 2 without the dialog; the finally block still releases the
	 * lock after an early return.
	 */
	protected boolean isNothingCounted()
	{
		try
		{
			queueLock.acquire();
			for (CustomerProduct cp : products)
			{
				if (cp.getQuantity() != 0 || cp.isCounted())
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
			//Consider an error as nothing scanned
			return true;
		}
		finally
		{
			queueLock.release();
		}
	}

	/**
	 * Only changes made in this session count. On error, false lets Back close the screen without
	 * asking.
	 */
	protected boolean hasSessionChanges()
	{
		try
		{
			queueLock.acquire();
			for (CustomerProduct cp : products)
			{
				if (cp.isCurrentlyCounted() || cp.isCurrentlyScanned())
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "", e);
		}
		finally
		{
			queueLock.release();
		}
		return false;
	}

	/**
	 * Clearing the shared list makes the next loadProducts query the database again.
	 */
	protected void closeScreen()
	{
		LinenAssistantApp.setCustomerProducts((List<CustomerProduct>) null);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	protected void showMarkDepartmentDialog()
	{
		FragmentManager fm = getFragmentManager();
		YesNoCancelDialog dialog = new YesNoCancelDialog();
		String msg = getString(R.string.msgMarkDepartment);
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", msg);
		dialog.setArguments(bundle);
		dialog.show(fm, "");
	}

	protected void showDiscardDialog()
	{
		FragmentManager fm = getFragmentManager();
		YesNoDialog dialog = new YesNoDialog();

		String msg = getString(R.string.msgDiscardScansAndCounts);
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", this.getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", msg);
		dialog.setArguments(bundle);
		dialog.show(fm, "");
	}

	/**
	 * initViews must set the consumption point before refreshProductList loads by it. updateTitle
	 * needs the adapter that loadProducts creates; if loading failed, the resulting error is
	 * logged here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_products);
			this.initViews();
			this.bindListeners();
			this.refreshProductList();
			updateTitle();
			//To keep the screen from going to sleep and of course from restarting/resetting the apps
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "Failed to start ProductsActivity", e);
		}
		finally
		{
			AppLog.logDebugException(TAG, "Started ProductsActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_products_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.exitOrConfirmDiscard();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// While scans are pending, every menu action is refused with a toast.
		if(pendingScans.size() > 0)
		{
			ToastHelper.showBottomToast(this, getResources().getString(R.string.msgReadingOrProcessingInProgress));
			return false;
		}
		Intent i;
		switch (item.getItemId())
		{
			case R.id.action_saveCount:
				//If anything was scanned or counted, ask if this CP is to be marked as counted
				if(!isNothingCounted())
				{
					showMarkDepartmentDialog();
				}
				else
				{
					submitScanType(2L);
				}
				break;
			case R.id.action_cancelCount:
				this.exitOrConfirmDiscard();
				break;
			case R.id.action_stockInfo:
				i = new Intent(this, StockRotationCheckActivity.class);
				i.putExtra("CP", consumptionPoint);
				startActivity(i);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stock info shows only when the customer's last download included days. Once daysLoaded is
	 * true it is not queried again. mutate keeps the alpha of 95 out of 255 from changing the
	 * shared drawable state of other uses of the icon.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem stockInfo = menu.findItem(R.id.action_stockInfo);
		stockInfo.setVisible(LinenAssistantApp.getLastCustomer().isLastDownloadWIthDaysYN());
		if (stockInfo.isVisible())
		{
			if (!daysLoaded)
			{
				daysLoaded = DatabaseHelper.getInstance().getScanTransactionDbManager().
						existsAnyScanTransactionForCp(LinenAssistantApp.getLastSelectedConsumptionPoint().getConsumptionPointId(),
								1);
			}
			if (!daysLoaded)
			{
				//Dim the icon while no days were loaded
				Drawable drawable = stockInfo.getIcon();
				drawable.mutate().setAlpha(95);
				stockInfo.setIcon(drawable);
			}
			stockInfo.setEnabled(daysLoaded);
		}
		return true;
	}
}
