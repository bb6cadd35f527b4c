/*
 * Runs the sign-in screen, which offers three paths: a username and password login, a Facebook
 * login, and a jump to registration. refresh inflates the layout that matches the orientation and
 * wires all three buttons; their network work runs as call objects on
 * SettingsModel.EXECUTOR_SERVICE. The fields username, password, autoLoginValue and
 * googleCloudValue hold what the user entered, so onConfigurationChanged can save it before
 * refresh rebuilds the views and then restore it. onActivityResult sends a successful registration
 * on to ProfileActivity. It passes every other request code to the Facebook SDK so the login flow
 * can finish.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.calls.FBCall;
import com.ixbevia.knight.chess.calls.FacebookLoginOrRegisterUserCall;
import com.ixbevia.knight.chess.calls.LoginUserCall;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

public class SignInActivity extends Activity {

	/**
	 * Text copied back into the inputs on each refresh. It stays empty until
	 * onConfigurationChanged saves what the user typed.
	 */
	private String username = "";
	private String password = "";
	/**
	 * Holds this activity so the anonymous listeners and the calls they start can reach it as a
	 * context.
	 */
	private SignInActivity context;
	/**
	 * Boxed so that null means no choice has been made yet; refresh then fills it from the saved
	 * settings on first use.
	 */
	private Boolean autoLoginValue;
	/**
	 * The Google Cloud checkbox starts checked until onConfigurationChanged saves the user's
	 * choice.
	 */
	private Boolean googleCloudValue = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    
	    Bundle extras = getIntent().getExtras();
	    
		// The language must be applied before refresh inflates the layout, so the strings load in
		// the chosen language.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
	    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    refresh(getResources().getConfiguration());
	    
	    setTitle(context.getResources().getString(R.string.signin));
	    
	    // A caller can pass a "message" extra that is shown once as a toast.
	    if (extras != null && extras.containsKey("message")) {
	    	Utils.displayToastMessage(context, extras.getString("message"));
	    }
	    
	    EditText usernameInputField = (EditText)findViewById(R.id.usernameInputField);
	    EditText passwordInputField = (EditText)findViewById(R.id.passwordInputField);
	    
	    if (SettingsModel.getInstance(context).isAutoLogIn()) {
	        usernameInputField.setText(SettingsModel.getInstance(context).getUsername());
	        passwordInputField.setText(SettingsModel.getInstance(context).getPassword());
	    }
	}
	
	/**
	 * Each call replaces the whole content view, so every listener and filter is attached again to
	 * the new widgets. Any state not copied into the fields beforehand is lost.
	 */
	public void refresh(Configuration config) {
	    
	    // Landscape uses the signin layout; portrait and any other orientation use
	    // signin_vertical.
	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        setContentView(R.layout.signin);
	    } else {
	        setContentView(R.layout.signin_vertical);
	    }   
	    
	    final EditText usernameInputField = (EditText)findViewById(R.id.usernameInputField);
	    final EditText passwordInputField = (EditText)findViewById(R.id.passwordInputField);
	    
	    // Input filters limit which characters the user can type, using the generic username rule
	    // and the GMail-style password rule from the platform.
	    usernameInputField.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric() });
	    passwordInputField.setFilters(new InputFilter[] { new LoginFilter.PasswordFilterGMail() });
	    
	    usernameInputField.setText(username);
	    passwordInputField.setText(password);
	    
	    final ImageButton registrationButton = (ImageButton)findViewById(R.id.registrationButton);
	    ImageButton signinbutton = (ImageButton)findViewById(R.id.signinbutton);
	    
	    final CheckBox autoLogIncheckBox = (CheckBox)findViewById(R.id.autoLogIncheckBox);
	    final CheckBox googleCloudcheckBox = (CheckBox)findViewById(R.id.googleCloudcheckBox);
	    
	    // Example: with auto login off but Facebook auto login on in the settings, the box starts
	    // checked. After a rotation the saved user choice is kept instead.
	    if (autoLoginValue == null) {
	        autoLoginValue = SettingsModel.getInstance(context).isAutoLogIn() || SettingsModel.getInstance(context).isAutoLogInWithFacebook();
	    }
	    autoLogIncheckBox.setChecked(autoLoginValue);
	    googleCloudcheckBox.setChecked(googleCloudValue);
	    
	    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    
	    registrationButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            Intent intent = new Intent();
	            Bundle bundle = new Bundle();
	            
	            if (SettingsModel.getInstance(context).supportGCM(context)) {
	                bundle.putBoolean("googleCloud", googleCloudcheckBox.isChecked());
	            } else {
	                bundle.putBoolean("googleCloud", false);
	            }
	            
	            intent.putExtras(bundle);
	            intent.setClass(context, RegistrationActivity.class);
	            // request code of the registration screen, checked in onActivityResult
	            startActivityForResult(intent, 20202);
	        }
	    });
	    
	    ImageButton facebookButton = (ImageButton)findViewById(R.id.facebookButton);
	    facebookButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The Facebook session object is shared through SahModel, so onResume and
	            // onActivityResult work on the same instance.
	            final Facebook facebook = SahModel.getInstance().facebook;
	            
	            // Nothing is shown and no progress appears when there is no network.
	            if (!Utils.isNetworkAvailable(context)) {
	                Utils.displayAlertMessage(context, getResources().getString(R.string.unable_to_connect_to_server));
	            } else {
	                progressBar.setVisibility(View.VISIBLE);
	                progressBar.bringToFront();
	                
	                // A session that is still valid skips the login dialog and goes straight to
	                // FBCall.
	                if (!facebook.isSessionValid()) {
	                    facebook.authorize(context, new Facebook.DialogListener() {
	                        @Override
	                        public void onFacebookError(FacebookError e) {
	                            Utils.displayAlertMessage(context, getResources().getString(R.string.unable_to_connect_to_server) + ": " + e.getMessage());
	                            if (progressBar != null) {
	                            	progressBar.setVisibility(View.INVISIBLE);
	                            }
	                        }
	                        
	                        @Override
	                        public void onError(DialogError e) {
	                            Utils.displayAlertMessage(context, getResources().getString(R.string.unable_to_connect_to_server) + ": " + e.getMessage());
	                            if (progressBar != null) {
	                            	progressBar.setVisibility(View.INVISIBLE);
	                            }
	                        }
	                        
	                        @Override
	                        public void onComplete(Bundle values) {
	                            // The token and its expiry are stored before FBCall runs, and
	                            // processFacebookUser later reads them back into the User.
	                            SettingsModel.getInstance(context).setFacebookToken(facebook.getAccessToken());
	                            SettingsModel.getInstance(context).setFacebookTokenExpiration(facebook.getAccessExpires());
	                            FBCall call = new FBCall(context);
	                            SettingsModel.EXECUTOR_SERVICE.execute(call);
	                        }
	                        
	                        @Override
	                        public void onCancel() {
	                            if (progressBar != null) {
	                            	progressBar.setVisibility(View.INVISIBLE);
	                            }
	                        }
	                    });
	                } else {
	                    FBCall call = new FBCall(context);
	                    SettingsModel.EXECUTOR_SERVICE.execute(call);
	                }
	                
	            }
	        }
	    });
	    
	    signinbutton.setOnClickListener(new View.OnClickListener() {
	    
	        @Override
	        public void onClick(View arg0) {
	            String username = usernameInputField.getText().toString();
	            String password = passwordInputField.getText().toString();
	            Boolean autoLogIn = autoLogIncheckBox.isChecked();
	            
	            // Both fields need at least 6 characters. For example, "abcde" (5) gets the
	            // too-short error, while "abcdef" passes.
	            if (username.length() < 6) {
	                usernameInputField.setError(context.getResources().getString(R.string.username_too_short));
	            } else {
	                usernameInputField.setError(null);
	            }
	            
	            if (password.length() < 6) {
	                passwordInputField.setError(context.getResources().getString(R.string.password_too_short));
	            } else {
	                passwordInputField.setError(null);
	            }
	            
	            // This check works only because both branches above set or clear each error on
	            // every click, so an error left from an earlier click cannot block a valid retry.
	            if (usernameInputField.getError() == null && passwordInputField.getError() == null) {
	                progressBar.setVisibility(View.VISIBLE);
	                progressBar.bringToFront();
	                
	                User user = new User();
	                user.setUsername(username);
	                user.setPassword(password);
	                
	                LoginUserCall call = new LoginUserCall(user, context);
	                call.setAutoSignIn(autoLogIn);
	                
	                // When GCM is unsupported, setGoogleCloud is not called, so the call keeps
	                // whatever value it had.
	                if (SettingsModel.getInstance(context).supportGCM(context)) {
	                    call.setGoogleCloud(googleCloudcheckBox.isChecked());
	                }
	                
	                SettingsModel.EXECUTOR_SERVICE.execute(call);
	            }
	        }
	    });
	    
	    if (!SettingsModel.getInstance(context).supportGCM(context)) {
	        googleCloudcheckBox.setVisibility(View.INVISIBLE);
	    }
	}
	
	/**
	 * Parses a Facebook profile JSON string into a User and bundles the same fields as extras for
	 * RegistrationActivity. It hands both to FacebookLoginOrRegisterUserCall, which carries the
	 * intent as its register intent.
	 */
	public void processFacebookUser(String graph) {
		try {
			JSONObject json = new JSONObject(graph);
			
			final CheckBox googleCloudcheckBox = (CheckBox)findViewById(R.id.googleCloudcheckBox);
			final CheckBox autoLogIncheckBox = (CheckBox)findViewById(R.id.autoLogIncheckBox);
			
			User user = new User();
			// JSONObject.getString throws when a key is missing. Any absent field, including
			// location, ends in the catch block below.
			user.setUsername(json.getString("username"));
			user.setFacebookId(json.getString("id"));
			String gender = json.getString("gender");
			// The first letter is capitalised, so "male" becomes "Male"; an empty string is left
			// as it is.
			if (gender.length() > 0) {
				gender = String.valueOf(gender.charAt(0)).toUpperCase() + gender.substring(1);
			}
			user.setGender(gender);
			user.setName(json.getString("name"));
			user.setAbout(json.getString("bio"));
			user.setPicture(json.getString("picture"));
			// location must be a nested object; any other type throws ClassCastException, which
			// the catch block also handles.
			user.setCity(((JSONObject)json.get("location")).getString("name"));
			user.setFacebookToken(SettingsModel.getInstance(context).getFacebookToken());
			user.setFacebookTokenExpiration(SettingsModel.getInstance(context).getFacebookTokenExpiration());
			
			Bundle bundle = new Bundle();
			
			bundle.putString("facebookId", user.getFacebookId());
			bundle.putString("gender", user.getGender());
			bundle.putString("name", user.getName());
			bundle.putString("about", user.getAbout());
			bundle.putString("picture", user.getPicture());
			bundle.putString("city", user.getCity());
			bundle.putString("username", user.getUsername());
			bundle.putString("facebookToken", user.getFacebookToken());
			bundle.putLong("facebookTokenExpiration", user.getFacebookTokenExpiration());
			
			// The googleCloud extra is left out entirely when GCM is unsupported, not set to
			// false.
			if (SettingsModel.getInstance(context).supportGCM(context)) {
				bundle.putBoolean("googleCloud", googleCloudcheckBox.isChecked());
	        }
			
			bundle.putBoolean("autoLogIn", autoLogIncheckBox.isChecked());
			
			Intent intent = new Intent();
			intent.setClass(context, RegistrationActivity.class);
			intent.putExtras(bundle);
			
			// The progress bar is hidden here, before the call is queued, because the call runs on
			// the executor.
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			progressBar.setVisibility(View.INVISIBLE);
			
			FacebookLoginOrRegisterUserCall call = new FacebookLoginOrRegisterUserCall(user, context);
			call.setRegisterIntent(intent);
			SettingsModel.EXECUTOR_SERVICE.execute(call);
		} catch (Exception e) {
			Utils.displayAlertMessage(context, getResources().getString(R.string.unable_to_connect_to_server));
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final Facebook facebook = SahModel.getInstance().facebook;
		// Asks the Facebook SDK to extend the shared access token when it judges that necessary.
		// The null argument means no listener is told the outcome.
		facebook.extendAccessTokenIfNeeded(SignInActivity.this, null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final EditText usernameInputField = (EditText)findViewById(R.id.usernameInputField);
		final EditText passwordInputField = (EditText)findViewById(R.id.passwordInputField);
		final CheckBox autoLogIncheckBox = (CheckBox)findViewById(R.id.autoLogIncheckBox);
		final CheckBox googleCloudcheckBox = (CheckBox)findViewById(R.id.googleCloudcheckBox);
		
		// The current input is read from the old views before refresh replaces them; otherwise the
		// rebuilt screen would show stale values.
		username = usernameInputField.getText().toString();
		password = passwordInputField.getText().toString();
		autoLoginValue = autoLogIncheckBox.isChecked();
		googleCloudValue = googleCloudcheckBox.isChecked();
		
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
		
		refresh(this.getResources().getConfiguration());
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 20202) {
	    	if (resultCode == Activity.RESULT_OK) {
	    		// The "registered" extra must be present and true; any other result leaves the
	    		// user on this screen.
	    		if (data != null && data.getExtras() != null && data.getExtras().containsKey("registered") && data.getExtras().getBoolean("registered")) {
	    			Bundle bundle = new Bundle();
	    			
	    			User user = SettingsModel.getInstance(context).getLoggedUser();
	    			
		    		bundle.putBoolean("registered", data.getExtras().getBoolean("registered"));
		    		bundle.putString("message", data.getExtras().getString("message"));
		    		bundle.putBoolean("googleCloud", data.getExtras().getBoolean("googleCloud"));
		    		
		    		// For Facebook logins, the Facebook id and token are sent in place of the
		    		// username and password.
		    		if (LoginType.FACEBOOK.equals(SettingsModel.getInstance(context).getLoginType())) {
		    			bundle.putString("username", user.getFacebookId());
		    			bundle.putString("password", user.getFacebookToken());
		    		} else {
		    			bundle.putString("username", user.getUsername());
		    			bundle.putString("password", user.getPassword());
		    		}
		    		
		    		Intent intent = new Intent();
		    		intent.setClass(context, ProfileActivity.class);
		    		intent.putExtras(bundle);
		    		startActivity(intent);
		    		// Finishing removes the sign-in screen from the back stack once the profile
		    		// screen opens.
		    		finish();
	    		}
	        }
	    } else {
	    	// Any request code other than registration is treated as the Facebook authorize
	    	// result. Only RESULT_OK is passed to authorizeCallback; any other result just hides
	    	// the progress bar that the Facebook button showed.
	    	if (resultCode == Activity.RESULT_OK) {
	    		final Facebook facebook = SahModel.getInstance().facebook;
		        facebook.authorizeCallback(requestCode, resultCode, data);
	    	} else {
	    		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    		progressBar.setVisibility(View.INVISIBLE);
	    	}
	    }
	}

}
