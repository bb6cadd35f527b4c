/*
 * Shows a registration form, checks the username and passwords when the register button is
 * pressed, and hands a filled User to a RegisterUserCall run on the shared executor. Intent extras
 * can prefill the form and carry Facebook fields, and when a facebookId extra is present the
 * password may be left empty. A picture can come from the camera or from a file browser, and both
 * return through onActivityResult. A camera photo is stored through setPictureBitmap, which also
 * shows or hides the rotate button, while a chosen file is handed to a LocalImageCall. Username
 * availability is checked in the background each time the username field loses focus.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbevia.knight.chess.calls.CheckUsernameCall;
import com.ixbevia.knight.chess.calls.FacebookImageCall;
import com.ixbevia.knight.chess.calls.LocalImageCall;
import com.ixbevia.knight.chess.calls.RegisterUserCall;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class RegistrationActivity extends Activity {
	/**
	 * Holds this activity so the anonymous listeners and the background calls receive the activity
	 * itself rather than a listener instance.
	 */
	private RegistrationActivity context;
	/**
	 * Current profile picture, null until one is chosen; rotation replaces it, and it is sent with
	 * the registration as it stands.
	 */
	private Bitmap pictureBitmap;
	@Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);
        
        // The extras can be null when launched without any, so every later use of extras checks for
        // null first.
        final Bundle extras = getIntent().getExtras();
        context = this;
        // Runs before setContentView, so the layout is inflated after the language setting has
        // been applied.
        Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.register);
        
        // The picture view starts at zero height so it takes no space until a camera photo
        // switches it to wrap its content.
        ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
        LayoutParams lParams = pictureView.getLayoutParams();
        lParams.height = 0;
        pictureView.setLayoutParams(lParams);
        
        setTitle(context.getResources().getString(R.string.registration));
        
        final EditText usernameInputField = (EditText) findViewById(R.id.usernameInputField);
        final EditText passwordInputField = (EditText) findViewById(R.id.passwordInputField);
        final EditText passwordAgainInputField = (EditText) findViewById(R.id.passwordAgainInputField);
        final Spinner genderInputField = (Spinner) findViewById(R.id.genderInputField);
        final Spinner countryInputField = (Spinner) findViewById(R.id.countryInputField);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final EditText fullNameInputField = (EditText) findViewById(R.id.fullNameInputField);
        final EditText aboutInputField = (EditText) findViewById(R.id.aboutInputField);
        final EditText cityInputField = (EditText) findViewById(R.id.cityInputField);
        final Button rotateButton = (Button) findViewById(R.id.rotateButton);
        ImageButton registerButton = (ImageButton) findViewById(R.id.registerButton);
        Button browsePictureButton = (Button) findViewById(R.id.browsePictureButton);
        Button takePictureButton = (Button) findViewById(R.id.takePictureButton);
        final CheckBox googleCloudcheckBox = (CheckBox) findViewById(R.id.googleCloudcheckBox);
        // Checked only when the launching intent asked for it; the next block clears it again when
        // GCM is unsupported, so a hidden box never turns the option on.
        googleCloudcheckBox.setChecked(extras != null && extras.getBoolean("googleCloud"));
        if(!SettingsModel.getInstance(context).supportGCM(context)) {
        	googleCloudcheckBox.setVisibility(View.INVISIBLE);
        	googleCloudcheckBox.setChecked(false);
        }
        
        // Filters limit what can be typed, so the validation below only has to check lengths and
        // equality.
        usernameInputField.setFilters(new InputFilter[]{new LoginFilter.UsernameFilterGeneric()});
        fullNameInputField.setFilters(new InputFilter[]{Utils.getTextFilter()});
        cityInputField.setFilters(new InputFilter[]{Utils.getTextFilter()});
        passwordInputField.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
        passwordAgainInputField.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
        
        usernameInputField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// lose focus
					if(usernameInputField.getText().toString().length() > 3) {
						CheckUsernameCall call = new CheckUsernameCall(usernameInputField.getText().toString(), context);
	                	SettingsModel.EXECUTOR_SERVICE.execute(call);
					}
				}
			}
        	
        });
        rotateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rotation replaces the stored bitmap, so a later registration sends the rotated
				// picture.
				if(pictureBitmap != null) {
					pictureBitmap = Utils.rotateImage(pictureBitmap);
					ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
		        	pictureView.setImageBitmap(pictureBitmap);
				}
			}
        });
        registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameInputField.getText().toString();
				String password = passwordInputField.getText().toString();
				String passwordAgain = passwordAgainInputField.getText().toString();
				
								
				// Each check sets or clears an error on its field, and those errors are read back
				// below to decide whether to submit.
				if(username.length() < 6) {
        			usernameInputField.setError(context.getResources().getString(R.string.username_too_short));
				} else {
					usernameInputField.setError(null);
				}
				// A password is required unless a facebookId extra is present, but a non-empty one
				// must still reach six characters; with a facebookId, "" passes while "abc" fails
				// on the second branch.
				if(password.length() < 6 && (extras == null || !extras.containsKey("facebookId"))) {
					passwordInputField.setError(context.getResources().getString(R.string.password_too_short));
				} else if(password.length() > 0 && password.length() < 6) {
					passwordInputField.setError(context.getResources().getString(R.string.password_too_short));
				} else {
					passwordInputField.setError(null);
				}
				
				if(!password.equals(passwordAgain)) {
					passwordAgainInputField.setError(context.getResources().getString(R.string.password_dont_match));
				} else {
					passwordAgainInputField.setError(null);
				}
				
				// All three checks have already run and marked their fields, so the user sees
				// every problem at once before anything is sent.
				if(usernameInputField.getError() == null &&
						passwordInputField.getError() == null &&
						passwordAgainInputField.getError() == null) {
					User user = new User();
					user.setUsername(username);
					user.setPassword(password);
					user.setAbout(aboutInputField.getText().toString());
					user.setCity(cityInputField.getText().toString());
					user.setName(fullNameInputField.getText().toString());
					// Only the item with id 1 maps to "Female"; any other selection, including the
					// default index 0, sends "Male".
					String gender = "Male";
					if(genderInputField.getSelectedItemId() == 1) {
						gender = "Female";
					}
					user.setGender(gender);
					// The country is sent as the displayed text of the selected item, not as its
					// index.
					user.setCountry(countryInputField.getSelectedItem().toString());
					if(extras != null) {
						if(extras.containsKey("facebookId")) {
							user.setFacebookId(extras.getString("facebookId"));
						}
						if(extras.containsKey("facebookToken")) {
							user.setFacebookToken(extras.getString("facebookToken"));
						}
						if(extras.containsKey("facebookTokenExpiration")) {
							user.setFacebookTokenExpiration(extras.getLong("facebookTokenExpiration"));
						}
					}
					
					progressBar.setVisibility(View.VISIBLE);
					// Brought to front so it draws above the form while the call runs.
					progressBar.bringToFront();
					
					RegisterUserCall call = new RegisterUserCall(user, context);
					// May be null when no picture was chosen.
					call.setPictureBitmap(pictureBitmap);
					call.setGoogleCloud(googleCloudcheckBox.isChecked());
					SettingsModel.EXECUTOR_SERVICE.execute(call);
				}
			}
        });
        browsePictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AndroidExplorer.class);
				// Request code 10101 selects the onActivityResult branch that reads a "file"
				// extra.
				startActivityForResult(intent, 10101);
				
			}
        });
        takePictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the capture intent throws when no activity can handle it, which is
				// caught and reported with a toast.
				try {
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// Request code 0 selects the camera branch of onActivityResult.
					startActivityForResult(cameraIntent, 0);
				} catch(Exception e) {
					Utils.displayToastMessage(RegistrationActivity.this, getResources().getString(R.string.no_camera_supported));
				}
				
			}
        });
        
        TextView usernameLabel = (TextView) findViewById(R.id.usernameLabel);
        TextView passwordLabel = (TextView) findViewById(R.id.passwordLabel);
        TextView passwordAgainLabel = (TextView) findViewById(R.id.passwordAgainLabel);
        

        usernameLabel.setText("*" + usernameLabel.getText()); // required fields
        
        // Password labels are starred only when no facebookId extra exists, matching the password
        // rule used on submit.
        if(extras == null || !extras.containsKey("facebookId")) {
	        passwordLabel.setText("*" + passwordLabel.getText());
	        passwordAgainLabel.setText("*" + passwordAgainLabel.getText());
        }
        
		genderInputField.setPrompt(getResources().getString(R.string.choose_gender));
		 
		// Index 1 of this array is the one read as female on submit and selected for a female
		// gender extra.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.gender_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderInputField.setAdapter(adapter);
		genderInputField.setSelection(0);
		
		countryInputField.setPrompt(getResources().getString(R.string.choose_country));
		 
		ArrayAdapter<CharSequence> adapterCountry = ArrayAdapter.createFromResource(
				this, R.array.country_list, android.R.layout.simple_spinner_item);
		adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryInputField.setAdapter(adapterCountry);
		// Preselects the entry at index 21 of the country list.
		countryInputField.setSelection(21);
		
		if(extras != null) {
			if(extras.containsKey("name")) {
				fullNameInputField.setText(extras.getString("name"));
			}
			if(extras.containsKey("about")) {
				aboutInputField.setText(extras.getString("about"));
			}
			if(extras.containsKey("city")) {
				cityInputField.setText(extras.getString("city"));
			}
			if(extras.containsKey("username")) {
				usernameInputField.setText(extras.getString("username"));
			}
			if(extras.containsKey("picture")) {
				if(extras.getString("picture") != null && !"".equals(extras.getString("picture"))) {
					// The picture extra only has to be non-empty; the image is fetched by the
					// facebookId extra instead.
					FacebookImageCall call = new FacebookImageCall(this, "https://graph.facebook.com/" + extras.getString("facebookId") + "/picture&type=large");
	            	SettingsModel.EXECUTOR_SERVICE.execute(call);
				}
				
			}
			if(extras.containsKey("gender")) {
				// Gender matching ignores case; any other value keeps the default selection at
				// index 0.
				if("male".equals(extras.getString("gender").toLowerCase())) {
					genderInputField.setSelection(0);
				} else if("female".equals(extras.getString("gender").toLowerCase())) {
					genderInputField.setSelection(1);
				}
			}
			
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera returns its image in the "data" extra; it is scaled to at most 250 by 250,
		// shown and stored, and any exception leaves the current picture unchanged.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			if(data != null && data.getExtras() != null) {
				ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
				
            	try {
            		Bitmap photo = (Bitmap) data.getExtras().get("data");
            		photo = Utils.scaleProfileImage(photo, 250, 250);
            		if(photo != null) {
            			photo = Bitmap.createBitmap(photo);
    					pictureView.setImageBitmap(photo);
    					LayoutParams lParams = pictureView.getLayoutParams();
    					// Reveals the picture view that was collapsed to zero height in onCreate.
    					lParams.height = LayoutParams.WRAP_CONTENT;
    					pictureView.setLayoutParams(lParams);
    					context.setPictureBitmap(photo);
            		}
    			} catch (Exception e) {
    			}
			}
	    } else if(requestCode == 10101 && resultCode == Activity.RESULT_OK){
			// Passes the path from the browser's "file" extra to a LocalImageCall run on the
			// shared executor.
			if(data != null && data.getExtras() != null) {
            	LocalImageCall call = new LocalImageCall(this, data.getExtras().getString("file"));
            	SettingsModel.EXECUTOR_SERVICE.execute(call);
			}
	    }
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the saved language before the superclass handles the change.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
		super.onConfigurationChanged(newConfig);
	}
	public Bitmap getPictureBitmap() {
		return pictureBitmap;
	}
	/**
	 * Posts the rotate-button update to the UI thread, so this can be called from any thread; a
	 * null bitmap hides the button.
	 */
	public void setPictureBitmap(final Bitmap pictureBitmap) {
		this.pictureBitmap = pictureBitmap;
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button rotateButton = (Button) findViewById(R.id.rotateButton);
				if(pictureBitmap != null) {
					rotateButton.setVisibility(View.VISIBLE);
				} else {
					rotateButton.setVisibility(View.INVISIBLE);
				}
			}
        });
	}
	
}
