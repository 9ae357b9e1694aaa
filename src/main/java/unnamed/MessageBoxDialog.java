/*
 * Shows an informational message with a single button that only closes the dialog. onCreateDialog
 * reads the title and message from the arguments. onCreateView inflates the themed layout, puts
 * the message into its text view and wires the button to dismiss. It has no listener interface, so
 * the hosting activity gets no callback when the user closes it.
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

public class MessageBoxDialog extends DialogFragment
{
	private static String TITLE_PARAM= "PARAM_TITLE";
  private static String MESSAGE_PARAM = "PARAM_MESSAGE";
	private TextView messageView;
	private Button okButton; 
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
    if (arguments != null)
    {
      // Missing arguments leave the title unset and the message null.
      dialog.setTitle(arguments.getString(TITLE_PARAM));
      message = arguments.getString(MESSAGE_PARAM);
    }
        
    return dialog;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contextThemeInflater = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_message_box, null);
	    
    messageView = (TextView)contextThemeInflater.findViewById(R.id.txtMessageYesNo);
    messageView.setText(message);
    
    // The single button reuses the btnY id found in the other question layouts.
    okButton = (Button)contextThemeInflater.findViewById(R.id.btnY);
    
    okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
      
    return contextThemeInflater;
	}
}
