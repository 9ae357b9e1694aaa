/*
 * Gates entry to SettingsActivity: the user picks view mode or edit mode, and edit mode needs the
 * settings password stored in the database. onCreate keeps this fragment and the activity for the
 * listeners, and onCreateDialog sets the title from the arguments. onCreateView inflates the
 * layout and wires the two radio buttons, the OK and cancel buttons and the Enter key. The radios
 * enable or clear the password field and show or hide the keyboard. OK either opens
 * SettingsActivity with access mode 1 or 2 or shows an error toast.
 */
package unnamed;

import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.sql.SQLException;

public class SettingsPasswordDialog extends DialogFragment
{
	private static String TITLE_PARAM = "PARAM_TITLE";
	private Activity activity;
	private Button okButton;
	private Button cancelButton; 
	private RadioButton viewModeRadio;
	private RadioButton editModeRadio;
	private EditText passwordField;
	private DialogFragment dialogFragment;
	   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Kept so the anonymous listeners can reach the fragment and its dialog window.
	    dialogFragment = this;
	    activity = getActivity();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    final Dialog dialog = super.onCreateDialog(savedInstanceState);
	    Bundle arguments = getArguments();	    
	    if (arguments != null)
	    {
	    	dialog.setTitle(arguments.getString(TITLE_PARAM));       
	    }
	        
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_settings_password, null);
		    
	    viewModeRadio = (RadioButton)contextThemeInflater.findViewById(R.id.radioViewMode);
		editModeRadio = (RadioButton)contextThemeInflater.findViewById(R.id.radioEditMode);
		passwordField = (EditText)contextThemeInflater.findViewById(R.id.passwordSettings);
		// The field starts enabled only if the layout has the edit radio checked.
		passwordField.setEnabled(editModeRadio.isChecked());

		viewModeRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				passwordField.setEnabled(false);
				passwordField.setText(null);
				dialogFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		editModeRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				passwordField.setEnabled(true);
				CommonUtils.toggleKeyboard((Context) dialogFragment.getActivity());
			}
		});
		
		okButton = (Button)contextThemeInflater.findViewById(R.id.btnQYes);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// View mode needs no password and leaves the calling activity running underneath
				// SettingsActivity.
				if (viewModeRadio.isChecked())
				{
					dismiss();
					Intent intent = new Intent(activity, SettingsActivity.class);
					intent.putExtra("PARAM_ACCESS_MODE", 1);
					startActivity(intent);
				}
				else
				{
					try
					{
						String settingsPassword = DatabaseHelper.getInstance().getWebUserDbManager().getPDASettingsPassword();
						// Access is granted only when a non-empty password is stored and the
						// trimmed input equals it exactly; if none is stored, every entry in edit
						// mode is refused.
						if (settingsPassword != null && !settingsPassword.equals("") && passwordField.getText().toString().trim().equals(settingsPassword))
						{	
							dialogFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							dismiss();
							Intent intent = new Intent(activity, SettingsActivity.class);
							intent.putExtra("PARAM_ACCESS_MODE", 2);
							startActivity(intent);
							// Unlike view mode, a successful edit-mode entry also finishes the
							// calling activity.
							getActivity().finish();
						}
						else
						{
							ToastHelper.showBottomToast(activity, R.string.msgInvalidPassword);
						}
					}
					catch (SQLException e)
					{
						// A database error is logged and shown to the user. The dialog stays open.
						AppLog.logError("SettingsPasswordDialog", e.getMessage(), e);
						ToastHelper.showBottomToast(activity, R.string.CODE_UNEXPECTED);
					}
				}
			}
		});
				
		cancelButton = (Button)contextThemeInflater.findViewById(R.id.btnQNo);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel only closes the dialog and starts no activity.
				passwordField.setEnabled(false);
				dialogFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dialogFragment.dismiss();
			}
		});
		
		passwordField.setOnKeyListener(new View.OnKeyListener()
		{			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter on key down submits through the OK button, so the same checks run;
				// returning false lets the field still handle the key itself.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					okButton.performClick();
				}
				return false;
			}
		});
	      
  	return contextThemeInflater;
	}
}
