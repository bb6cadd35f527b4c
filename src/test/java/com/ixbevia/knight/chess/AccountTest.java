/*
 * Drives the real account screens with Robolectric. The app only fires intents, so started() takes
 * the next started intent that matches, open() builds the target screen from it, and
 * returnResult() passes a finished screen's result back to its caller. newProcess() clears static
 * singletons by reflection before each test, and one test also calls it midway, so each model is
 * rebuilt from the preferences that remain. The portal side is reached through PortalCalls, and
 * async work is polled with waitFor.
 */
package com.ixbevia.knight.chess;

import static com.ixbevia.knight.chess.PortalCalls.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.GCMPlugin;

/**
 * Sign-in, Facebook, registration and profile, then the checks of the sign-in,
 * registration and update-profile forms.
 */
public class AccountTest extends ChessAppTestBase {

	// A new process: the app's singletons go, its saved preferences stay.
	@Before
	public void newProcess() throws Exception {
		// Each row is class, static field name, new value: firstCall goes back to true, and the
		// two model fields go to null so the next getInstance builds them again.
		for(Object[] field : new Object[][] {{SahMatActivity.class, "firstCall", true}, {SettingsModel.class, "model", null}, {SahModel.class, "instance", null}}) {
			// getDeclaredField reaches private fields and setAccessible allows writing them; the
			// receiver is null because the fields are static.
			Field f = ((Class<?>)field[0]).getDeclaredField((String)field[1]);
			f.setAccessible(true);
			f.set(null, field[2]);
		}
		// Cleared too, because the SahModel constructor hands this context to both clocks.
		SahModel.context = null;
		GCMPlugin.reset();
		BKCClient.instance = null;
	}

	@Test
	public void signInAutoSignInAndSignOut() throws Exception {
		start();
		// The account has to exist before sign-in; the JSON fragment gives its name and gender.
		register("bobby1", "\"name\":\"Bob\",\"gender\":\"Male\"");
		// Auto sign-in is on here, so the saved login lets the restarted app sign in by itself
		// further down.
		ProfileActivity profile = signIn("bobby1", "secret1", true);
		assertEquals("Bob", text(profile, R.id.welcomeText));
		assertEquals("1200.0", text(profile, R.id.ratingTextValue));
		click(profile, R.id.visitPortalButton);
		// started() skips every intent that is not ACTION_VIEW; the username travels as a query
		// parameter.
		assertEquals("http://www.board-portal.example?username=bobby1", started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
		click(profile, R.id.signoutbutton);
		assertNull(SettingsModel.getInstance().getLoggedUser());
		assertEquals(activity.getString(R.string.user_logged_out_successfully), toast());

		// the next start signs in by itself
		newProcess();
		// Preferences survive newProcess, so this fresh activity finds the saved login.
		activity = Robolectric.buildActivity(SahMatActivity.class).setup().get();
		// Auto sign-in finishes off the main thread, so the test polls for the user.
		waitFor(() -> SettingsModel.getInstance().getLoggedUser() != null);
		assertEquals("bobby1", SettingsModel.getInstance().getLoggedUser().getUsername());
		// With a user signed in, the account entry leads to the profile, whereas signed out it
		// leads to the sign-in screen.
		menu(4);
		assertEquals("Bob", text(open(ProfileActivity.class), R.id.welcomeText));
	}

	@Test
	public void facebookRegistersFirstThenLogsIn() throws Exception {
		start();
		menu(4);
		SignInActivity signIn = open(SignInActivity.class);
		click(signIn, R.id.facebookButton);
		// no account for this Facebook user yet: registration opens filled from Facebook
		RegistrationActivity registration = open(RegistrationActivity.class);
		String username = text(registration, R.id.usernameInputField);
		// An account created from Facebook gets a generated username that starts with fb.
		assertTrue(username.startsWith("fb"));
		assertEquals("Facebook User", text(registration, R.id.fullNameInputField));
		// the password may stay empty, but not be short
		fill(registration, R.id.passwordInputField, "abc", R.id.passwordAgainInputField, "abc");
		click(registration, R.id.registerButton);
		// Three letters are refused even though an empty password is accepted just below.
		assertEquals(registration.getString(R.string.password_too_short), error(registration, R.id.passwordInputField));
		fill(registration, R.id.passwordInputField, "", R.id.passwordAgainInputField, "");
		click(registration, R.id.registerButton);
		// Registration finishes and hands its result to sign-in, which then opens the profile.
		returnResult(registration, signIn);
		click(open(ProfileActivity.class), R.id.signoutbutton);

		menu(4);
		// The second Facebook sign-in finds the account and goes straight to the profile.
		click(open(SignInActivity.class), R.id.facebookButton);
		open(ProfileActivity.class);
		assertEquals(LoginType.FACEBOOK, SettingsModel.getInstance().getLoginType());
		assertEquals(username, SettingsModel.getInstance().getLoggedUser().getUsername());
	}

	@Test
	public void registrationWithPictureFromCameraAndFiles() throws Exception {
		start();
		menu(4);
		SignInActivity signIn = open(SignInActivity.class);
		click(signIn, R.id.registrationButton);
		RegistrationActivity registration = open(RegistrationActivity.class);
		fill(registration, R.id.usernameInputField, "alice1", R.id.passwordInputField, "secret1", R.id.passwordAgainInputField, "secret1",
				R.id.fullNameInputField, "Alice");

		// the camera's thumbnail fits in 250x250, then is turned a quarter
		click(registration, R.id.takePictureButton);
		Intent camera = started(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
		// The camera thumbnail comes in the data extra. Scaling 400x200 to fit 250x250 keeps the
		// aspect ratio, which gives 250x125.
		shadowOf(registration).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		assertEquals("250x125", size(registration.getPictureBitmap()));
		assertEquals(View.VISIBLE, registration.findViewById(R.id.rotateButton).getVisibility());
		click(registration, R.id.rotateButton);
		// A quarter turn swaps the sides.
		assertEquals("125x250", size(registration.getPictureBitmap()));

		// a file picked in the explorer replaces it
		File folder = Environment.getExternalStorageDirectory();
		// The file goes into the storage root so the explorer lists it.
		folder.mkdirs();
		try(FileOutputStream out = new FileOutputStream(new File(folder, "me.png"))) {
			Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(registration, R.id.browsePictureButton);
		AndroidExplorer explorer = open(AndroidExplorer.class);
		// Finds the row that shows me.png.
		int row = 0;
		while(!"me.png".equals(explorer.getListAdapter().getItem(row))) {
			row++;
		}
		shadowOf(explorer.getListView()).performItemClick(row);
		returnResult(explorer, registration);
		// 500x300 fitted into 250x250 gives 250x150. The file loads asynchronously, so the test
		// polls; size() returns null until a bitmap exists, which keeps the wait going.
		waitFor(() -> "250x150".equals(size(registration.getPictureBitmap())));

		click(registration, R.id.registerButton);
		returnResult(registration, signIn);
		ProfileActivity profile = open(ProfileActivity.class);
		assertEquals("Alice", text(profile, R.id.welcomeText));
		assertNotNull(((ImageView)profile.findViewById(R.id.pictureView)).getDrawable());
		// The portal keeps the uploaded picture under the username.
		assertFalse(PortalCalls.call("GET", "/pictures/alice1", null).isEmpty());
	}

	@Test
	public void profileUpdateAndGoogleCloud() throws Exception {
		start();
		register("bobby1", "\"name\":\"Bob\",\"gender\":\"Male\"");
		ProfileActivity profile = signIn("bobby1", "secret1", false);
		CheckBox cloud = (CheckBox)profile.findViewById(R.id.googleCloudcheckBox);
		assertTrue(cloud.isChecked());
		// opened with no extras, the profile shows the signed-in user's setting
		assertTrue(((CheckBox)Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.googleCloudcheckBox)).isChecked());
		// Switching the box adds the user to or removes them from the portal's player list
		// asynchronously. The quotes match the whole JSON string, not a longer name.
		waitFor(() -> cloudPlayers().contains("\"bobby1\""));
		cloud.setChecked(false);
		waitFor(() -> !cloudPlayers().contains("\"bobby1\""));
		cloud.setChecked(true);
		waitFor(() -> cloudPlayers().contains("\"bobby1\""));

		click(profile, R.id.updateProfileButton);
		UpdateProfileActivity update = open(UpdateProfileActivity.class);
		assertEquals("Bob", text(update, R.id.fullNameInputField));
		fill(update, R.id.fullNameInputField, "Robert", R.id.oldPasswordInputField, "secret1", R.id.newPasswordInputField, "newpass1",
				R.id.passwordAgainInputField, "newpass1");
		click(update, R.id.takePictureButton);
		Intent camera = started(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
		// A 100x80 bitmap stands in for the camera result.
		shadowOf(update).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)));
		click(update, R.id.updateProfileButton);
		returnResult(update, profile);
		assertEquals("Robert", text(profile, R.id.welcomeText));

		// the portal keeps the new password, name and picture
		User user = new User();
		user.setUsername("bobby1");
		user.setPassword("newpass1");
		// Signing in directly with the new password proves the portal stored it.
		User stored = BKCClient.getInstance().login(user);
		assertEquals("Robert", stored.getName());
		assertNotNull(stored.getPicture());
	}

	@Test
	public void signInChecksAndWrongPassword() throws Exception {
		start();
		register("bobby1", "\"name\":\"Bob\",\"gender\":\"Male\"");
		menu(4);
		SignInActivity signIn = open(SignInActivity.class);
		// Both values are five characters long, and each is refused as too short.
		fill(signIn, R.id.usernameInputField, "bobb1", R.id.passwordInputField, "12345");
		click(signIn, R.id.signinbutton);
		assertEquals(signIn.getString(R.string.username_too_short), error(signIn, R.id.usernameInputField));
		assertEquals(signIn.getString(R.string.password_too_short), error(signIn, R.id.passwordInputField));

		fill(signIn, R.id.usernameInputField, "bobby1", R.id.passwordInputField, "secret2");
		// Well-formed but wrong, so the portal refuses it and the reply is shown in a dialog, not
		// as field errors.
		assertEquals(signIn.getString(R.string.incorrect_username_or_password), alertAfter(signIn, R.id.signinbutton));
		assertNull(error(signIn, R.id.usernameInputField));
		assertNull(error(signIn, R.id.passwordInputField));
		assertNull(SettingsModel.getInstance().getLoggedUser());
		// A refused sign-in keeps the screen open.
		assertFalse(signIn.isFinishing());
	}

	@Test
	public void registrationChecksAndNameTaken() throws Exception {
		start();
		register("bobby1", "\"name\":\"Bob\",\"gender\":\"Male\"");
		menu(4);
		SignInActivity signIn = open(SignInActivity.class);
		click(signIn, R.id.registrationButton);
		RegistrationActivity registration = open(RegistrationActivity.class);
		// opened with no extras, the form shows as well
		assertFalse(((CheckBox)Robolectric.buildActivity(RegistrationActivity.class).setup().get().findViewById(R.id.googleCloudcheckBox)).isChecked());
		// Three faults at once: bob12 is too short, 12345 is too short and 12346 does not match.
		fill(registration, R.id.usernameInputField, "bob12", R.id.passwordInputField, "12345", R.id.passwordAgainInputField, "12346");
		click(registration, R.id.registerButton);
		assertEquals(registration.getString(R.string.username_too_short), error(registration, R.id.usernameInputField));
		assertEquals(registration.getString(R.string.password_too_short), error(registration, R.id.passwordInputField));
		assertEquals(registration.getString(R.string.password_dont_match), error(registration, R.id.passwordAgainInputField));

		// a taken name is marked when the field is left, and the portal refuses it
		EditText username = (EditText)registration.findViewById(R.id.usernameInputField);
		// Giving the field focus and then moving focus away is what triggers the availability
		// check.
		username.requestFocus();
		// Bobby1 differs from the registered bobby1 only in case, and it is still marked as taken.
		fill(registration, R.id.usernameInputField, "Bobby1", R.id.passwordInputField, "secret1", R.id.passwordAgainInputField, "secret1");
		registration.findViewById(R.id.passwordInputField).requestFocus();
		waitFor(() -> username.getError() != null);
		assertEquals(registration.getString(R.string.username_already_exist), username.getError().toString());
		// The portal's refusal names the requested username.
		assertTrue(alertAfter(registration, R.id.registerButton).contains("Bobby1"));
		assertNull(error(registration, R.id.passwordInputField));
		assertNull(error(registration, R.id.passwordAgainInputField));
		assertFalse(registration.isFinishing());
	}

	@Test
	public void updateProfileChecks() throws Exception {
		start();
		register("bobby1", "\"name\":\"Bob\",\"gender\":\"Male\"");
		ProfileActivity profile = signIn("bobby1", "secret1", false);
		click(profile, R.id.updateProfileButton);
		UpdateProfileActivity update = open(UpdateProfileActivity.class);
		String wrong = update.getString(R.string.wrong_password);
		String tooShort = update.getString(R.string.password_too_short);

		// Only the old password is wrong; the new one passes its checks.
		fill(update, R.id.oldPasswordInputField, "secret2", R.id.newPasswordInputField, "newpass1", R.id.passwordAgainInputField, "newpass1");
		click(update, R.id.updateProfileButton);
		assertEquals(wrong, error(update, R.id.oldPasswordInputField));
		assertNull(error(update, R.id.newPasswordInputField));

		// a new password needs the old one, six letters and the same again
		fill(update, R.id.oldPasswordInputField, "", R.id.newPasswordInputField, "new12", R.id.passwordAgainInputField, "new13");
		// All three rules fail together: no old password, five letters, and a second copy that
		// differs.
		click(update, R.id.updateProfileButton);
		assertEquals(wrong, error(update, R.id.oldPasswordInputField));
		assertEquals(tooShort, error(update, R.id.newPasswordInputField));
		assertEquals(update.getString(R.string.password_dont_match), error(update, R.id.passwordAgainInputField));

		// the old password given, the new one may not stay empty
		fill(update, R.id.oldPasswordInputField, "secret1", R.id.newPasswordInputField, "", R.id.passwordAgainInputField, "");
		click(update, R.id.updateProfileButton);
		assertNull(error(update, R.id.oldPasswordInputField));
		assertEquals(tooShort, error(update, R.id.newPasswordInputField));
		assertNull(error(update, R.id.passwordAgainInputField));
		assertFalse(update.isFinishing());

		// no password at all keeps the old one and updates the rest
		fill(update, R.id.oldPasswordInputField, "", R.id.newPasswordInputField, "", R.id.passwordAgainInputField, "");
		// The form is accepted and the screen closes on its own, so the test waits for it.
		click(update, R.id.updateProfileButton);
		waitFor(update::isFinishing);
		// The stored password is still the original one.
		assertEquals("secret1", SettingsModel.getInstance().getLoggedUser().getPassword());
	}

	/**
	 * Opens sign-in from the menu, fills in the form, sets auto sign-in and expects the profile to
	 * follow.
	 */
	private ProfileActivity signIn(String username, String password, boolean autoSignIn) {
		menu(4);
		SignInActivity signIn = open(SignInActivity.class);
		fill(signIn, R.id.usernameInputField, username, R.id.passwordInputField, password);
		((CheckBox)signIn.findViewById(R.id.autoLogIncheckBox)).setChecked(autoSignIn);
		click(signIn, R.id.signinbutton);
		return open(ProfileActivity.class);
	}

	// Waits for the app to start an activity that matches, passing over the others it started.
	private Intent started(Predicate<Intent> match) {
		// A one-element array lets the lambda hand the match out.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Every intent taken here is used up, matching or not, so intents started before a
			// match are never seen again.
			for(Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				found[0] = match.test(intent) ? intent : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	// Builds the screen the app started, with the intent it sent.
	private <T extends Activity> T open(Class<T> screen) {
		// Matches on the explicit component class; intents without a component, such as
		// ACTION_VIEW, are skipped.
		Intent intent = started(sent -> sent.getComponent() != null && screen.getName().equals(sent.getComponent().getClassName()));
		// Built with the app's own intent, so its extras reach the screen.
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return opened;
	}

	// Hands a finished screen's result to the screen that asked for it.
	private void returnResult(Activity from, Activity to) {
		waitFor(from::isFinishing);
		// The caller receives the intent that started from, together with the result code and data
		// that from set.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	// Field ids and texts, in pairs.
	private static void fill(Activity screen, Object... fields) {
		// The arguments alternate: a view id, then its text.
		for(int i = 0; i < fields.length; i += 2) {
			((EditText)screen.findViewById((Integer)fields[i])).setText((String)fields[i + 1]);
		}
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private String alertAfter(Activity screen, int button) {
		// Counts the dialogs shown before the click, so an older dialog is not taken for the new
		// one.
		int shown = ShadowDialog.getShownDialogs().size();
		click(screen, button);
		waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
		// The alert's text is read from the view its shadow holds.
		return ((TextView)shadowOf((AlertDialog)latestDialog()).getView()).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static String error(Activity screen, int id) {
		CharSequence error = ((EditText)screen.findViewById(id)).getError();
		return error != null ? error.toString() : null;
	}

	private static String size(Bitmap bitmap) {
		return bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : null;
	}

	// The portal's players for online play, as JSON.
	private static String cloudPlayers() {
		// The portal's player list for online play; the tests look for a quoted username in it.
		return PortalCalls.call("GET", "/gcm", null);
	}
}
