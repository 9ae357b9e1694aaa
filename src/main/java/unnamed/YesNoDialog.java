/*
 * Asks a yes/no question in one of two modes chosen by the PARAM_SHOW argument. In plain mode the
 * buttons call onYes or onNo on a host implementing YesNoListener. In remember mode the buttons
 * record the customer's download choice and call onDownloadWithDays or onDownloadWithoutDays on a
 * host implementing YesNoRememberListener. If the remember box is ticked, they also store that
 * choice in the device preferences read when the view is built. onCreateDialog must fill the
 * argument fields before onCreateView uses them.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.Customer;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class YesNoDialog extends DialogFragment
{		
	private TextView messageView;
	private Button yesButton;
	private Button noButton;
	private CheckBox rememberCheckBox;
	private LinearLayout buttonsLayout;
	private Activity activity;
	private String message;
	private boolean showRemember;
	private DevicePreferences devicePreferences;
	private String secondButtonMessage;
	
	@Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activity = getActivity();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null)
    {
      dialog.setTitle(arguments.getString("PARAM_TITLE"));
      message = arguments.getString("PARAM_MESSAGE");
      // getBoolean gives false when the key is missing, so plain mode is the default.
      showRemember = arguments.getBoolean("PARAM_SHOW");
      secondButtonMessage = arguments.getString("PARAM_SECOND_BTN_MSG");
    }
        
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_yes_no, null);
    // Read once per view so the button handlers can change and store it.
    devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
    
    messageView = (TextView)contextThemeInflater.findViewById(R.id.txtMessageYesNo);
    yesButton = (Button)contextThemeInflater.findViewById(R.id.btnY);
    noButton = (Button)contextThemeInflater.findViewById(R.id.btnN);
    rememberCheckBox = (CheckBox)contextThemeInflater.findViewById(R.id.txtRememberChoice);
    messageView.setText(message); 
   
    if (showRemember)
    {
    	yesButton.setText(getResources().getString(R.string.btnYes));
    	noButton.setText(getResources().getString(R.string.btnNo)); 
    	rememberCheckBox.setVisibility(View.VISIBLE);
    	buttonsLayout = (LinearLayout)contextThemeInflater.findViewById(R.id.buttonsLayout);
    	// The cast assumes buttonsLayout sits in a RelativeLayout in this layout.
    	RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
      buttonsLayoutParams.topMargin = 0;
      buttonsLayout.setLayoutParams(buttonsLayoutParams);
    }
    // This check runs after the remember-mode labels are set, so a non-empty PARAM_SECOND_BTN_MSG
    // overrides the no label in either mode.
    if (secondButtonMessage != null && !secondButtonMessage.isEmpty())
    {
    	noButton.setText(secondButtonMessage);
    }
    
    yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (showRemember)
        {
          Customer currentCustomer = LinenAssistantApp.getLastCustomer();
          // The customer flag is saved on every yes in remember mode, whether or not the box is
          // ticked.
          currentCustomer.setLastDownloadWIthDaysYN(true);
          DatabaseHelper.getInstance().getCustomerDbManager().update(currentCustomer);
					((YesNoRememberListener)activity).onDownloadWithDays();
					if (rememberCheckBox.isChecked())
					{
						// remember the choice: download with days
						devicePreferences.setDownloadStockRotationInfo(2);
						// A ticked box maps yes to preference value 2 and no to 1; with the box
						// unticked the preferences stay as they were.
						LinenAssistantApp.setDevicePreferences(devicePreferences);
						ToastHelper.showBottomLongToast(activity, getResources().getString(R.string.msgChoiceCanBeChanged));
					}
				}
				else
				{
					((YesNoListener)activity).onYes();
				}
				dismiss();
			}
		});
    
    noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Mirrors the yes handler with the flag set to false and onDownloadWithoutDays.
				if (showRemember)
        {
          Customer currentCustomer = LinenAssistantApp.getLastCustomer();
          currentCustomer.setLastDownloadWIthDaysYN(false);
          DatabaseHelper.getInstance().getCustomerDbManager().update(currentCustomer);
					((YesNoRememberListener)activity).onDownloadWithoutDays();
					if (rememberCheckBox.isChecked())
					{
						// remember the choice: download without days
						devicePreferences.setDownloadStockRotationInfo(1);
						LinenAssistantApp.setDevicePreferences(devicePreferences);
						ToastHelper.showBottomLongToast(activity, getResources().getString(R.string.msgChoiceCanBeChanged));
					}
				}
				else
				{
					((YesNoListener)activity).onNo();
				}
				dismiss();
			}
		});
      
    return contextThemeInflater;
  }
	
	/**
	 * Implemented by hosts that open the dialog with PARAM_SHOW true.
	 */
	public interface YesNoRememberListener
	{
		void onDownloadWithDays();
		void onDownloadWithoutDays();
	}
	
	/**
	 * Implemented by hosts that open the dialog without PARAM_SHOW.
	 */
	public interface YesNoListener
	{
		void onYes();
		void onNo();
	}
}
