/*
 * Builds the intro dialog from a layout whose text is a longer formatted message with one word,
 * itself a string resource, inserted into it and drawn in orange without underline. The caller
 * supplies the positive-button listener through newInstance; the negative button only closes the
 * dialog. The span only styles the word, since its click handler is empty.
 */
package com.quavoria.main.landing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FontTextView;

import com.quavoria.main.R;

public class IntroDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance; a copy the system recreates after a configuration change has null
     * here, and the positive button then just closes the dialog.
     */
    DialogInterface.OnClickListener positiveListener;
	
	public static IntroDialogFragment newInstance(DialogInterface.OnClickListener positiveBtnListener) {
		IntroDialogFragment frag = new IntroDialogFragment();
		frag.positiveListener = positiveBtnListener;
		
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.intro_layout, null);
        
        FontTextView tvContent = (FontTextView)v.findViewById(R.id.intro_content);
        
        final String strCines = getString(R.string.activity_intro_cines);
        // The highlighted word is substituted into the content format and then located by its
        // first occurrence; if the formatted text does not contain it, position is -1 and the text
        // is shown unstyled.
        String strContent = getString(R.string.activity_intro_content, strCines);
        final int position = strContent.indexOf(strCines);
        
        if (position >= 0){
        	SpannableStringBuilder spannable = new SpannableStringBuilder(strContent);
        	spannable.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.quavoria_orange));
                    ds.setUnderlineText(false); // set to false to remove underline
                }

                @Override
                public void onClick(View widget) {
                }
            }, position, position + strCines.length(), 0);
        	 tvContent.setText(spannable);
        }
        else{
        	 tvContent.setText(strContent);
        }
        
        
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		};
		
		String positiveBtnString = getResources().getString(R.string.activity_intro_positive_text);
		String negativeBtnString = getResources().getString(R.string.activity_intro_negative_text);
		
        return new AlertDialog.Builder(getActivity())
        		.setView(v)
                .setNegativeButton(negativeBtnString, negativeListener)
                .setPositiveButton(positiveBtnString, positiveListener)
                .create();
    }
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
	}

}
