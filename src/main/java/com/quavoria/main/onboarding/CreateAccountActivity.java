/*
 * Collects a new account's name, email, password and an optional photo, and hands them back to the
 * calling screen. The photo button opens a chooser that starts the camera or a content picker, or
 * restores the placeholder; onActivityResult decodes what comes back, and processBitmap crops it
 * into a square for the image view. On create, the fields are checked and copied into the shared
 * LoginChildrenResultManager, the shown photo is written as a JPEG to a fixed file in the public
 * pictures folder, and the activity finishes with RESULT_OK.
 */
package com.quavoria.main.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.R;
import com.quavoria.utils.ExternalMediaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreateAccountActivity extends CineActivity {
	
    /**
     * These request codes let onActivityResult tell a picker result from a camera result.
     */
    private static final int REQUEST_PHOTO_GALLERY = 1;
    private static final int REQUEST_PHOTO_CAMERA = 2;
	
	private ImageView mPhoto;
	private EditText mName;
	private EditText mEmail;
	private EditText mPassword;
	private Button mCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		mPhoto = (ImageView) findViewById(R.id.account_photo);
		mName = (EditText) findViewById(R.id.account_name);
		mEmail = (EditText) findViewById(R.id.account_email);
		mPassword = (EditText) findViewById(R.id.account_password);
		mCreate = (Button) findViewById(R.id.account_create);
		
		InputFilter[] filters;
		filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			// Any listed character in typed or pasted text rejects the whole inserted chunk:
			// returning an empty string drops it, while null keeps the input as typed, so pasting
			// "ab#c" inserts nothing.
			char[] restrictedChars = {'/', '\"', '=', '~', '|', '{', '}', '@', '#',
								    '$', '%', '^', '&', '*', '!', '(', ')', '<', '>', '?', ';', ',', ':', '[', ']', '+', '\\'};
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        if (end > start) {
		            for (int index = start; index < end; index++) {
		                if (new String(restrictedChars).contains(String.valueOf(source.charAt(index)))) {
		                    return "";
		                }
		            }
		        }
		        return null;
		    }

		};
		mName.setFilters(filters);
		
		mPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						
						case DialogInterface.BUTTON_POSITIVE:
							dispatchTakePictureIntent();
							break;

						case DialogInterface.BUTTON_NEUTRAL:
							dispatchPickImageIntent();
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							resetPicture();
							break;
						
						}
					}
					
				};
				
				new AlertDialog.Builder(CreateAccountActivity.this)
					.setTitle(R.string.account_photo_title)
					.setMessage(R.string.account_photo_prompt)
					.setNeutralButton(R.string.account_photo_gallery, dialogClickListener)
					.setPositiveButton(R.string.account_photo_camera, dialogClickListener)
					.setNegativeButton(R.string.account_photo_clear, dialogClickListener)
					.show();
			}
		});
		
		findViewById(R.id.ob_btn_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands off to the email login screen and closes this one, reporting
				// RESULT_CANCELED rather than an account to create.
				startActivityForResult(new Intent(CreateAccountActivity.this, LoginEmailActivity.class), LoginEmailActivity.REQUEST_CODE);
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		
		mCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = mName.getText().toString();
				String email = mEmail.getText().toString();
				String password = mPassword.getText().toString();
				
				// Name and email need at least 2 characters and the password 4; the first failing
				// field gets a toast and focus, and nothing is stored.
				if (name.length() < 2) {
					AppUtils.showToastToUser(CreateAccountActivity.this, R.string.account_invalid_name);
					mName.requestFocus();
					return;
				}
				else if (email.length() < 2) {
					AppUtils.showToastToUser(CreateAccountActivity.this, R.string.account_invalid_email);
					mEmail.requestFocus();
					return;
				}
				else if (password.length() < 4) {
					AppUtils.showToastToUser(CreateAccountActivity.this, R.string.account_invalid_password);
					mPassword.requestFocus();
					return;
				}
				
				// Data leaves through the shared singleton rather than the result Intent.
				LoginChildrenResultManager result = LoginChildrenResultManager.getInstance();
				result.setResultCode(RESULT_OK);
				// Marks the stored result as coming from the email sign-up request.
				result.setRealRequestCode(LoginActivity.REQUEST_EMAIL_SIGNUP);
				result.setName(name);
				result.setEmail(email);
				result.setPassword(password);
				
				try {
					FileOutputStream fos = new FileOutputStream(getTempFilePath());
					((BitmapDrawable)mPhoto.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, fos);
					fos.close();
					result.setPhotoPath(getTempFilePath().getAbsolutePath());
				}
				catch (IOException ex) {
					// A write failure stops here; the manager already holds the name, email and
					// password but no photo path, and the activity stays open.
					AppUtils.showToastToUser(CreateAccountActivity.this, R.string.account_invalid_path);
					return;
				}
				
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	private File getTempFilePath() throws ExternalMediaException {
		// mkdirs creates the public pictures folder if it is absent; the file inside it always has
		// the same name.
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		file.mkdirs();
		
		return new File(file, "temp.jpg");
	}
	
	private void dispatchTakePictureIntent() {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    startActivityForResult(takePictureIntent, REQUEST_PHOTO_CAMERA);
	}
	
	private void dispatchPickImageIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_PHOTO_GALLERY);
	}
	
	private void resetPicture() {
		mPhoto.setImageResource(R.drawable.icon_profile_nophoto);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker leaves the current photo unchanged.
		if(resultCode == RESULT_OK) {
			
			Bitmap bitmap;
			
			int maxScaleSize = getResources().getDimensionPixelSize(R.dimen.user_photo_max_size);
			
			switch (requestCode) {
				case REQUEST_PHOTO_GALLERY:
					BitmapFactory.Options options;
					
					try {
				        options = new BitmapFactory.Options();
				        // The first pass reads only the image dimensions, so sizing does not load
				        // the full image into memory.
				        options.inJustDecodeBounds = true;
				        InputStream stream = getContentResolver().openInputStream(data.getData());
				        BitmapFactory.decodeStream(stream, null, options);
				        stream.close();
						
				    	int inWidth = options.outWidth;
				    	int inHeight = options.outHeight;
				    	int inSampleSize = 1;
				    	
				    	// Halves both sides until the shorter one is at most maxScaleSize,
				    	// doubling the sample size each step. With a 2000x1500 image and a limit
				    	// of 300 the shorter side goes 1500, 750, 375, 187, giving inSampleSize 8
				    	// and a decoded size near 250x187, which processBitmap then scales up to
				    	// 300x300.
				    	while (Math.min(inWidth, inHeight) > maxScaleSize) {
				    		inWidth /= 2;
				    		inHeight /= 2;
				    		inSampleSize *= 2;
				    	}
				    	
				        options = new BitmapFactory.Options();
				        options.inSampleSize = inSampleSize;
				    	// The stream is opened a second time because the bounds pass consumed the
				    	// first one.
				    	stream = getContentResolver().openInputStream(data.getData());
				    	bitmap = BitmapFactory.decodeStream(stream, null, options);
				    	stream.close();
				    	
				    	processBitmap(bitmap, maxScaleSize);
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					} 
					break;
				
				case REQUEST_PHOTO_CAMERA:
					try {
						// The camera app returns a small bitmap in the "data" extra; if that is
						// missing, the lookup or cast throws and the fallback below is tried.
						bitmap = (Bitmap) data.getExtras().get("data");
				    	processBitmap(bitmap, maxScaleSize);
					} 
					catch (Exception e) {
						try {
							Uri selectedImage = data.getData();
							// The fallback treats the last segment of the returned Uri as a media
							// store image id and loads its micro thumbnail; a non-numeric segment
							// makes parseLong throw, which ends in a toast.
							String path = selectedImage.getLastPathSegment();
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(path), MediaStore.Images.Thumbnails.MICRO_KIND, null);
							processBitmap(bitmap, maxScaleSize);
						}
						catch(Exception newe) {
							Toast.makeText(this, newe.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}  
					break;
			}
		}
	}
	
	private void processBitmap(Bitmap bitmap, int maxScaleSize) {
		// extractThumbnail scales and center-crops to a square of maxScaleSize on each side, so a
		// 300x200 image with a limit of 100 loses equal strips from left and right.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxScaleSize, maxScaleSize);
		mPhoto.setImageBitmap(bitmap);
	}

}
