/*
 * Asks a three-way question with yes, no and cancel buttons and reports the answer to the hosting
 * activity, using a title and message from the arguments. onCreateDialog reads the arguments, and
 * onCreateView then inflates the themed layout and shows the message. Each button calls its
 * YesNoCancelListener method, onYes3, onNo3 or onCancel3, on the activity and then dismisses the
 * dialog, so the host must implement that interface. Its fields are protected for subclasses.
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

public class YesNoCancelDialog extends DialogFragment
{
	protected TextView messageView;
	protected Button yesButton;
	protected Button noButton; 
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
      // Without arguments the title stays unset and message stays null.
      dialog.setTitle(arguments.getString("PARAM_TITLE"));
      message = arguments.getString("PARAM_MESSAGE");
    }
        
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_yes_no_cancel, null);
	    
    messageView = (TextView)contextThemeInflater.findViewById(R.id.txtMessageYesNo);
    messageView.setText(message);
    
    yesButton = (Button)contextThemeInflater.findViewById(R.id.btnY);
    yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((YesNoCancelListener)activity).onYes3();
				// The callback runs before dismiss, so the host handles the answer while the
				// dialog is still showing.
				dismiss();
			}
		});
    
    noButton = (Button)contextThemeInflater.findViewById(R.id.btnN);
    noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((YesNoCancelListener)activity).onNo3();
				dismiss();
			}
		});
    
    // Cancel has its own id, btnC, separate from the yes and no ids shared with the two-button
    // layouts.
    cancelButton = (Button)contextThemeInflater.findViewById(R.id.btnC);
    cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((YesNoCancelListener)activity).onCancel3();
				dismiss();
			}
		});
      
    return contextThemeInflater;
  }
	
	public interface YesNoCancelListener
	{
		void onNo3();
		void onCancel3();
		void onYes3();
	}
}
