/*
 * Asks the user to confirm or cancel and hands the answer to the hosting activity, using a title
 * and message passed in the arguments. onCreateDialog copies the arguments into the title and the
 * message field, and onCreateView then inflates the themed layout and shows that message. The yes
 * button calls onConfirm and the no button calls onCancel on the activity, which must implement
 * ConfirmOrdersListener; each button then dismisses the dialog. Its view and state fields are
 * protected, so subclasses can reach them.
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

public class ConfirmOrdersDialog extends DialogFragment
{		
	protected TextView messageView;
	protected Button confirmButton;
	protected Button cancelButton; 
	protected Activity activity;
	protected String message;
	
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
      // Keys are written inline here and must match what the caller puts in the arguments.
      dialog.setTitle(arguments.getString("PARAM_TITLE"));
      message = arguments.getString("PARAM_MESSAGE");
    }
        
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_confirm_orders, null);
	    
    messageView = (TextView)contextThemeInflater.findViewById(R.id.txtMessageYesNo);
    messageView.setText(message);
    
    confirmButton = (Button)contextThemeInflater.findViewById(R.id.btnY);
    confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ConfirmOrdersListener)activity).onConfirm();
				dismiss();
			}
		});
    
    cancelButton = (Button)contextThemeInflater.findViewById(R.id.btnN);
    cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ConfirmOrdersListener)activity).onCancel();
				dismiss();
			}
		});
      
    return contextThemeInflater;
  }
	
	public interface ConfirmOrdersListener
	{
		void onConfirm();
		void onCancel();
	}
}
