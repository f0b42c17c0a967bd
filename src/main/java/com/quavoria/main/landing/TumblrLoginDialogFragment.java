package com.quavoria.main.landing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.social.TumblrController;

/**
 * Dialog that logs into Tumblr with an email and password and reports the outcome to the listener.
 */
public class TumblrLoginDialogFragment extends DialogFragment {
	EditText editTextEmail;
	EditText editTextPassword;
	/**
	 * Set through setListener; a dialog the system recreated has none, and then cancelling or
	 * logging in tells no one.
	 */
	LoginDialogListener delegate = null;
	
    public static interface LoginDialogListener {
    	public void onLogIn();
    	
    	public void onCancel();    	
    } 
    
    public void setListener(LoginDialogListener delegate){
    	this.delegate = delegate;
    }
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.login_tumblr, null);
        
        editTextEmail = (EditText)v.findViewById(R.id.et_email);
        editTextPassword = (EditText)v.findViewById(R.id.et_password);
        Button emailBtn = (Button)v.findViewById(R.id.btn_email_ok);
        
        // try to obtain email stored in tumblr account (if one exists)
        AccountManager accountManager = AccountManager.get(getActivity());
        String tumblrAcctType = "com.tumblr.account";
        Account[] accounts = accountManager.getAccountsByType(tumblrAcctType);
        // Only the first account of this type is used to prefill the email; with none, the field
        // stays empty.
        if (accounts.length > 0){
        	editTextEmail.setText(accounts[0].name);
        }
		
		emailBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				loginUser();
			}
		});

        return new AlertDialog.Builder(getActivity())
        .setTitle("Tumblr Login")
        .setView(v)
        .create();
    }
	
	/**
	 * An empty email does nothing; the password is sent as is, even when empty.
	 */
	private void loginUser(){
        // form validation, no email -> nothing happens
        int emailChars = editTextEmail.getText().length();
        if (emailChars != 0){
        	final ProgressDialog pDialog = AppUtils.getProgressDialog(getActivity());
    		pDialog.show();
    		AppUtils.FactAppData().getTumblrController().login(editTextEmail.getText().toString(), editTextPassword.getText().toString(), new TumblrController.Callback() {
    			
    			@Override
    			public void onSuccess() {
    				AppUtils.log("Success");
    				// The listener is told first, then the progress dialog and this dialog are
    				// closed; a dialog already detached has nothing left to close.
    				if (delegate != null) {
    					delegate.onLogIn();
    				}
    				AppUtils.dismissDialog(pDialog);
    				if (getActivity() != null) {
    					dismiss();
    				}
    			}
    			
    			@Override
    			public void onFailure(String message) {
    				// getActivity() is null if the fragment was detached before the callback
    				// arrives; there is then no screen to show the error on.
    				if (getActivity() == null) {
    					AppUtils.dismissDialog(pDialog);
    					return;
    				}
    				String errorMessage = getActivity().getResources().getString(R.string.error_message_tumblr_login)
    						+ (message != null ? "\n" + message : "");
	    			AppUtils.log("Fail");
	    			AppUtils.dismissDialog(pDialog);
		    		AlertDialog aDialog = new AlertDialog.Builder(getActivity())
			    		.setTitle(R.string.error_message_error)
			    		.setMessage(errorMessage)
			    		.create();
				    aDialog.show();
    			}		
    		});
        } // if email contains something
        
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Cancel tells the listener before the default handling runs.
		if (delegate != null) {
			delegate.onCancel(); // cancel tumblr connect
		}
		super.onCancel(dialogInterface);
	}

}
