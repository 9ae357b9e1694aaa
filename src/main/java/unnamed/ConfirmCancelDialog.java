/*
 * Shows a titled confirm/cancel prompt and reports which of its two buttons was pressed to the
 * hosting activity. The title and message come from the fragment arguments. onCreate keeps the
 * activity, and onCreateDialog copies the arguments into the dialog title and the message field.
 * onCreateView then inflates the themed layout, fills in the message and button labels, and wires
 * both buttons. Each button calls the matching ConfirmCancelListener method on the activity and
 * then dismisses the dialog, so the host must implement that interface.
 */
package unnamed;

import abs.la.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmCancelDialog extends DialogFragment
{
	/**
	 * Argument keys; callers must put the title and message under these exact strings.
	 */
	private static String TITLE_PARAM= "PARAM_TITLE";
  private static String MESSAGE_PARAM = "PARAM_MESSAGE";
	private TextView messageView;
	private Button confirmButton;
	private Button cancelButton; 
	private Activity activity;
	private String message;
	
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
    // When no arguments were set, the title stays unset and message stays null.
    if (arguments != null)
    {
      dialog.setTitle(arguments.getString(TITLE_PARAM));
      message = arguments.getString(MESSAGE_PARAM);
    }
        
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_confirm_cancel, null);
    messageView = (TextView)contextThemeInflater.findViewById(R.id.txtMessageYesNo);
    confirmButton = (Button)contextThemeInflater.findViewById(R.id.btnY);
    cancelButton = (Button)contextThemeInflater.findViewById(R.id.btnN);
		confirmButton.setText(R.string.txtConfirmCount);
		cancelButton.setText(R.string.txtCancelCount);
    messageView.setText(message);
    
    confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ConfirmCancelListener)activity).onConfirm2();
				dismiss();
			}
		});
    
    cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ConfirmCancelListener)activity).onCancel2();
				dismiss();
			}
		});
      
    return contextThemeInflater;
  }
	
	public interface ConfirmCancelListener
	{
		void onConfirm2();
		void onCancel2();
	}
}
