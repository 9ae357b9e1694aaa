/*
 * Lists the stock rotation products of one consumption point against a day threshold that the user
 * picks with a seek bar. The consumption point arrives as the "CP" intent extra, and the threshold
 * is read from and saved back to the last customer. onCreate finds the views and binds listeners,
 * while onResume loads the data, so the list is rebuilt on every return to the screen. Releasing
 * the seek bar saves the new threshold and reloads the list. Tapping a row opens TagFinderActivity
 * for that product.
 */
package abs.la.activity.stockrotation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.StockRotationProduct;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import unnamed.StockRotationAdapter;

public class StockRotationCheckActivity extends Activity {

    private TextView departmentName, consumptionPointName, daysAtCustomerText;
    private SeekBar daysSeekBar;
    private ListView stockRotationList;
    private TextView lessThanText, greaterThanText;
    private StockRotationAdapter stockRotationAdapter;
    private ConsumptionPoint consumptionPoint;
    private Customer customer;


    private void initViews() {
        departmentName = (TextView) findViewById(R.id.txtDepartmentName);
        consumptionPointName = (TextView) findViewById(R.id.txtConsumptionPoint);
        daysSeekBar = (SeekBar) findViewById(R.id.seekBar);
        daysAtCustomerText = (TextView) findViewById(R.id.txtDaysAtCustomer);
        stockRotationList = (ListView) findViewById(R.id.listStockRotation);
        lessThanText = (TextView) findViewById(R.id.txtLessThan);
        greaterThanText = (TextView) findViewById(R.id.txtGreaterThan);

    }

    /**
     * Queries the database on each call and swaps in a new adapter; the row click listener reads
     * this field, so it always uses the latest list.
     */
    private void loadStockRotationProducts(int days) {
        List<StockRotationProduct> stockRotationProducts = DatabaseHelper.getInstance().getCustomerProductDbManager().getStockRotationProducts(consumptionPoint.getConsumptionPointId(), days);
        stockRotationAdapter = new StockRotationAdapter(getApplicationContext(), StockRotationCheckActivity.this, stockRotationProducts);
        stockRotationList.setAdapter(stockRotationAdapter);
    }


    private void populateViews() {
        consumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("CP");
        customer = LinenAssistantApp.getLastCustomer();
        departmentName.setText(consumptionPoint.getDepartmentName());
        consumptionPointName.setText(consumptionPoint.getConsPointName());
        // A trigger value of 1 selects the days-not-seen label; any other value uses the
        // days-at-customer label.
        if(customer.getLossForPoolTrigger()==1) daysAtCustomerText.setText(getString(R.string.txtDaysNotSeen));
        else daysAtCustomerText.setText(getString(R.string.txtDaysAtCustomer));
        // Zero counts as no stored day count.
        if(customer.getLossForPoolDays()!=0) {
            loadStockRotationProducts(customer.getLossForPoolDays());
            // A programmatic setProgress that changes the value also fires onProgressChanged,
            // which refreshes the less-than and at-least labels.
            daysSeekBar.setProgress(customer.getLossForPoolDays());
        } else {
            // No day count stored yet: default to 30 and save it on the customer
            loadStockRotationProducts(30);
            daysSeekBar.setProgress(30);
            customer.setLossForPoolDays(30);
            DatabaseHelper.getInstance().getCustomerDbManager().update(customer);

        }
    }

    private void bindListeners(){
        daysSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value from onProgressChanged so that onStopTrackingTouch can save it
            // after the drag ends.
            int days = 1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                days=progress;
                // Keeps the threshold at least 1. For example, dragging to 0 shows "< 1" and "≥ 1"
                // and saves 1. This also stops 0 from being stored, which populateViews would
                // treat as unset.
                if(days==0) days=1;
                lessThanText.setText("< " + String.valueOf(days));
                greaterThanText.setText(String.valueOf("\u2265") + " " + String.valueOf(days));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving and reloading happen once per drag here, not on every progress tick.
                Toast.makeText(StockRotationCheckActivity.this, getString(R.string.msgNumberOfDays) + days, Toast.LENGTH_SHORT).show();
                lessThanText.setText("< " + String.valueOf(days));
                greaterThanText.setText(String.valueOf("\u2265") + " " + String.valueOf(days));
                customer.setLossForPoolDays(days);
                DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
                loadStockRotationProducts(days);
            }
        });

        stockRotationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent tagFinderIntent = new Intent(getApplicationContext(), TagFinderActivity.class);
                // Boxing to Long makes the extra a long, which the receiving activity reads under
                // "customerProductID".
                tagFinderIntent.putExtra("customerProductID", Long.valueOf(stockRotationAdapter.getItemId(position)));
                tagFinderIntent.putExtra("CP", consumptionPoint);
                startActivity(tagFinderIntent);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_rotation_check);
        // initViews must run first because bindListeners attaches the listeners to the views it
        // finds.
        initViews();
        bindListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not in onCreate, picks up the customer's stored days again each time the
        // user comes back to the screen.
        populateViews();
    }
}
