/*
 * Lets a user edit their profile, starting from the User passed in the "user" intent extra.
 * onCreate fills the form from that user and wires the buttons. On submit, the password fields are
 * checked, and a fresh User with the edited fields is handed to UpdateProfileUserCall on
 * SettingsModel.EXECUTOR_SERVICE, together with the current picture and the cloud checkbox state.
 * A picture comes either from the camera (request code 0) or from the AndroidExplorer file picker
 * (request code 10101), whose path is loaded by LocalImageCall. The shared pictureBitmap field is
 * read on submit and rotated in place, and setPictureBitmap keeps the rotate button's visibility
 * in step with it.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.ixbevia.knight.chess.calls.LocalImageCall;
import com.ixbevia.knight.chess.calls.UpdateProfileImageCall;
import com.ixbevia.knight.chess.calls.UpdateProfileUserCall;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class UpdateProfileActivity extends Activity {

	
	/**
	 * Holds this activity so the anonymous listeners and the background calls can reach it; it is
	 * assigned early in onCreate, before any listener that uses it exists.
	 */
	private UpdateProfileActivity 	context;
	private User 					user;
	/**
	 * Picture to upload with the profile, or null when no new picture was chosen; it is replaced
	 * by each rotation and by setPictureBitmap.
	 */
	private Bitmap 					pictureBitmap;
	/**
	 * Created in onCreate before the country spinner is set up, because getCountryIndex searches
	 * this adapter.
	 */
	private ArrayAdapter<CharSequence> countriesAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();     
		context = this;
        // The rest of onCreate dereferences user without null checks, so this extra has to be
        // supplied by whoever starts the screen.
        if(extras !=null && extras.containsKey("user"))
        {
             user = (User)extras.getSerializable("user");
        }
		// The language is applied before setContentView so that the inflated layout and the title
		// use the chosen locale.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.updateprofile);
		
		countriesAdapter = ArrayAdapter.createFromResource(
                 this, R.array.country_list, android.R.layout.simple_spinner_item);
		
		ImageView pictureView = (ImageView)findViewById(R.id.pictureView);
		// The picture view starts collapsed to zero height; a camera result sets it back to
		// WRAP_CONTENT once there is an image to show.
		pictureView.getLayoutParams().height = 0;
		pictureView.setLayoutParams(pictureView.getLayoutParams());
		
		setTitle(context.getResources().getString(R.string.update_profile));
		
		final LinearLayout updateProfileView = (LinearLayout)findViewById(R.id.updateProfileView);
		final LinearLayout oldPasswordContainer = (LinearLayout)findViewById(R.id.oldPasswordContainer);
		final EditText usernameInputField = (EditText)findViewById(R.id.usernameInputField);
		final EditText oldPasswordInputField  = (EditText)findViewById(R.id.oldPasswordInputField); 
		final EditText newPasswordInputField  = (EditText)findViewById(R.id.newPasswordInputField);
		final EditText passwordAgainInputField  = (EditText)findViewById(R.id.passwordAgainInputField);
		final Spinner genderInputField  = (Spinner)findViewById(R.id.genderInputField);
		final Spinner countryInputField  = (Spinner)findViewById(R.id.countryInputField);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		final EditText fullNameInputField = (EditText)findViewById(R.id.fullNameInputField);
		final EditText aboutInputField = (EditText)findViewById(R.id.aboutInputField);
		final EditText cityInputField = (EditText)findViewById(R.id.cityInputField);
		final Button rotateButton = (Button)findViewById(R.id.rotateButton);
		ImageButton updateProfileButton = (ImageButton)findViewById(R.id.updateProfileButton);
		Button browsePictureButton = (Button)findViewById(R.id.browsePictureButton);
		Button takePictureButton = (Button)findViewById(R.id.takePictureButton);
		
		final CheckBox googleCloudcheckBox = (CheckBox)findViewById(R.id.googleCloudcheckBox);
		// The box starts checked only when the user already has a non-empty GCM id.
		googleCloudcheckBox.setChecked(user.getGcmId() != null && user.getGcmId().length() > 0);
		
		fullNameInputField.setFilters(new InputFilter[]{Utils.getTextFilter()});
		cityInputField.setFilters(new InputFilter[]{Utils.getTextFilter()});
		oldPasswordInputField.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
		newPasswordInputField.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
		passwordAgainInputField.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
		rotateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rotation does nothing until a picture exists; the rotated bitmap replaces the
				// stored one, so it is this version that gets uploaded.
				if(pictureBitmap != null){
					pictureBitmap = Utils.rotateImage(pictureBitmap);
					ImageView pictureView = (ImageView)findViewById(R.id.pictureView);
					pictureView.setImageBitmap(pictureBitmap);
				}
			}
		});
		
		// Users without a password have no old password to confirm
		if(user.getPassword() == null || user.getPassword().length() == 0){
			updateProfileView.removeView(oldPasswordContainer);
		}
		
		updateProfileButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null oldPassword means the account has no password, in which case the
				// old-password row was removed from the layout and is not checked.
				String oldPassword = null;
				if(user.getPassword() != null && user.getPassword().length() > 0){
					oldPassword = oldPasswordInputField.getText().toString();
				}
				final String newPassword = newPasswordInputField.getText().toString();
				final String passwordAgain = passwordAgainInputField.getText().toString();
				
				/*
				 * 
				 * Set Errors
				 * 
				 */
				
				if(oldPassword != null){
					// An empty old password is not flagged here; the new-password chain below
					// handles it.
					if(oldPassword.length() > 0 && !oldPassword.equals(user.getPassword())){
						oldPasswordInputField.setError(context.getResources().getString(R.string.wrong_password));
					}
					else{
						oldPasswordInputField.setError(null);
					}
				}
				
				
				// Each branch sets or clears the error, so errors from an earlier click never
				// linger. No old password: empty new is accepted (the password is left unchanged),
				// while 1–5 characters is too short. With an old password: an old "abc123" with an
				// empty new one takes the last branch and is flagged as too short. An empty old
				// with a non-empty new flags the old field. Empty old and empty new falls to the
				// else branch and passes.
				if(oldPassword == null && newPassword.length() == 0){
					newPasswordInputField.setError(null);
				}
				else if(oldPassword == null && newPassword.length() < 6){
					newPasswordInputField.setError(context.getResources().getString(R.string.password_too_short));
				}
				else if(oldPassword != null && oldPassword.length() == 0 && newPassword.length() > 0){
					if(newPassword.length() < 6){
						newPasswordInputField.setError(context.getResources().getString(R.string.password_too_short));
					}
					oldPasswordInputField.setError(context.getResources().getString(R.string.wrong_password));
				}
				else if(oldPassword != null && oldPassword.length() > 0 && newPassword.length() < 6){
					newPasswordInputField.setError(context.getResources().getString(R.string.password_too_short));
				}
				else{
					newPasswordInputField.setError(null);
				}
				
				// When both fields are empty they are equal, so no error is shown when the
				// password is left unchanged.
				if(!newPassword.equals(passwordAgain)){
					passwordAgainInputField.setError(context.getResources().getString(R.string.password_dont_match));
				}
				else{
					passwordAgainInputField.setError(null);
				}
				
				// The decision reads the errors back from the fields. The old-password field is
				// never given an error when oldPassword is null, so it cannot block that case.
				if(oldPasswordInputField.getError() != null ||
					newPasswordInputField.getError() != null ||
					passwordAgainInputField.getError() != null){
					return;
				}
				else{
					// The new User carries only what the form holds. The password is set only when
					// a new one was typed, so an empty entry leaves it unset.
					User newUser = new User();
					if(newPassword != null && newPassword.length() > 0){
						newUser.setPassword(newPassword);
					}
					
					newUser.setAbout(aboutInputField.getText().toString());
					newUser.setCity(cityInputField.getText().toString());
					newUser.setName(fullNameInputField.getText().toString());
					newUser.setUsername(usernameInputField.getText().toString());
					
					// With an ArrayAdapter the item id equals the position, so position 1 maps to
					// "Female" and every other position maps to "Male".
					String gender = "Male";
					if(genderInputField.getSelectedItemId() == 1){
						gender = "Female"; 
					}
					
					newUser.setGender(gender);
					newUser.setCountry(countryInputField.getSelectedItem().toString());
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();
					UpdateProfileUserCall call = new UpdateProfileUserCall(newUser, context);
					call.setPictureBitmap(pictureBitmap);
					call.setGoogleCloud(googleCloudcheckBox.isChecked());
					// The update runs off the UI thread. The progress bar shown above is not
					// hidden anywhere in this method.
					SettingsModel.EXECUTOR_SERVICE.execute(call);
				}
				
			}
		});
		
		browsePictureButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AndroidExplorer.class);
				// Request code 10101 is matched in onActivityResult, which reads the chosen path
				// from the "file" extra.
				startActivityForResult(intent, 10101);
				
			}
		});
		
		takePictureButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// startActivityForResult throws when no app handles ACTION_IMAGE_CAPTURE; that
				// case shows a toast instead of crashing.
				try{
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePictureIntent, 0);
				} catch(Exception e){
					Utils.displayToastMessage(context, getResources().getString(R.string.no_camera_supported));
				}
				
				
			}
		});
		
		genderInputField.setPrompt(getResources().getString(R.string.choose_gender));
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                 this, R.array.gender_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderInputField.setAdapter(adapter);
		// Position 0 is a default that is overridden below whenever the user's gender is "male" or
		// "female" in any letter case.
		genderInputField.setSelection(0);
		
		countryInputField.setPrompt(getResources().getString(R.string.choose_country));
		countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryInputField.setAdapter(countriesAdapter);
		// A country that is not in the list, including a null one, falls back to the index
		// returned by getCountryIndex.
		countryInputField.setSelection(getCountryIndex(user.getCountry()));
		
		fullNameInputField.setText(user.getName());
		aboutInputField.setText(user.getAbout());
		cityInputField.setText(user.getCity());
		usernameInputField.setText(user.getUsername());
		
		// getGender must be non-null here; any value other than male or female keeps position 0.
		if("male".equals(user.getGender().toLowerCase())){
			genderInputField.setSelection(0);
		}
		else if("female".equals(user.getGender().toLowerCase())){
			genderInputField.setSelection(1);
		}
		
		// An existing picture is fetched into pictureView in the background; an empty or null
		// picture skips the call.
		if(user.getPicture() != null && user.getPicture().length() > 0){
			UpdateProfileImageCall call = new UpdateProfileImageCall(context, user.getPicture(), pictureView); 
					
			SettingsModel.EXECUTOR_SERVICE.execute(call);
		}
		
		
	}
	
	/**
	 * Linear search comparing each entry with equals, so the match is exact and case-sensitive;
	 * when nothing matches it returns 21.
	 */
	private Integer getCountryIndex(String country){
		for(int i = 0 ; i < countriesAdapter.getCount() ; i++){
			if(countriesAdapter.getItem(i).equals(country)){
				return i;
			}
		}
		
		return 21;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera returns its image in the "data" extra, which is then scaled with 250 and 250
		// as the target size.
		if(requestCode == 0){
	
			if(data != null && data.getExtras() != null){
				Bitmap bitmap = null;
				ImageView pictureView = (ImageView)findViewById(R.id.pictureView);
				
				try{
					bitmap = (Bitmap) data.getExtras().get("data");
					bitmap = Utils.scaleProfileImage(bitmap, 250, 250);
					
					if(bitmap != null){
						bitmap = Bitmap.createBitmap(bitmap);
						pictureView.setImageBitmap(bitmap);
						pictureView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
						pictureView.setLayoutParams(pictureView.getLayoutParams());
						// Storing the picture through setPictureBitmap also reveals the rotate
						// button.
						context.setPictureBitmap(bitmap);
					}
				} catch(Exception e){}
			}
		}
		else if(requestCode == 10101){
			if(data != null && data.getExtras() != null){
				// The file is loaded on the executor rather than here, keeping the UI thread free.
				SettingsModel.EXECUTOR_SERVICE.execute(new LocalImageCall(this, data.getExtras().getString("file")));
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The saved language is reapplied before super handles the change, so a configuration
		// change does not fall back to the system locale.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
        super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the user received from the intent unless setUser has replaced it.
	 */
	public User getProfileUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Bitmap getPictureBitmap() {
		return pictureBitmap;
	}

	/**
	 * Runs the visibility update through runOnUiThread so this setter can be called from any
	 * thread; a null bitmap hides the rotate button but keeps its space.
	 */
	public void setPictureBitmap(final Bitmap pictureBitmap) {
		this.pictureBitmap = pictureBitmap;
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Button rotateButton = (Button)findViewById(R.id.rotateButton);
				if(pictureBitmap != null){
					rotateButton.setVisibility(View.VISIBLE);
				}
				else{
					rotateButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

}
