/*
 * Static helpers for the chess app: dialogs that start, continue, rematch, resign or abort games;
 * sound and vibration feedback; image scaling; Base64 and Java-serialization conversions; GCM
 * registration syncing; and fetching portal settings. Most methods reach the main activity through
 * SahModel.context and share state through the SahModel, SettingsModel, BluetoothPlugin and
 * GCMPlugin singletons. The game chooser dialogs reset the model first and then send the picked
 * list index to beginGame, beginComputerGame or an inline handler, which starts the game, sign-in,
 * profile or Bluetooth flow. The static alert, dontCancel, toast, gameFinishedAlert and lazily
 * built MediaPlayer fields keep at most one instance of each alive. Serialized input is read only
 * through commandInputStream, which restricts the classes it will build.
 */
package com.ixbevia.knight.chess.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevia.knight.chess.AddPGNGameActivity;
import com.ixbevia.knight.chess.ProfileActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.SettingsActivity;
import com.ixbevia.knight.chess.SignInActivity;
import com.ixbevia.knight.chess.StartPositionActivity;
import com.ixbevia.knight.chess.calls.GCMCall;
import com.ixbevia.knight.chess.calls.PublishActivityCall;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.BluetoothPlugin;
import com.ixbevia.knight.chess.plugins.GCMPlugin;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public class Utils {
	/**
	 * Cached pool that grows threads on demand and reuses idle ones.
	 */
	public static ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * 4096 bytes, the chunk size for copy and the buffered streams in loadBitmap and
	 * base64StringToBitmap.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * One lazily created player per sound. It is reused on later calls, so the clip is loaded at
	 * most once after a successful create.
	 */
	private static MediaPlayer mediaPlayerCheck;
	private static MediaPlayer mediaPlayerCheckmate;
	private static MediaPlayer mediaPlayerPlayer1Wins;
	private static MediaPlayer mediaPlayerPlayer2Wins;
	private static MediaPlayer mediaPlayerMove;
	private static MediaPlayer mediaPlayerCastle;
	private static MediaPlayer mediaPlayerCapture;
	/**
	 * The single toast on screen; displayToastMessage cancels it before showing a new one, so
	 * messages replace each other rather than queue.
	 */
	public static Toast toast;
	/**
	 * The chooser dialog currently shown by chooseNewGameType or chooseComputerLevel, kept so the
	 * next chooser can cancel it first.
	 */
	public static AlertDialog alert;
	/**
	 * Set just before a chooser cancels the previous one, so that dialog's cancel listener skips
	 * the fall-back to analysis mode; the listener clears it again.
	 */
	public static Boolean dontCancel = false;
	/**
	 * The end-of-game dialog, kept so a repeat call replaces rather than stacks it.
	 */
	public static AlertDialog gameFinishedAlert;

	/**
	 * Returns true when the system reports an active network; a null active network info means
	 * none, which also covers airplane mode.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null;
	}

	/**
	 * Shrinks to fit a width by height box while keeping the aspect ratio. Example with a 200x200
	 * box: 800x600 has width over 200, so rate 1.33 gives 200x150 and it returns. A 400x1000 image
	 * first becomes 200 by about 500; the recursive call then sees the height over the box and
	 * trims it to about 80x200. Images already inside the box are returned unchanged.
	 */
	public static Bitmap scaleProfileImage(Bitmap yourSelectedImage, int width, int height) {
		if (yourSelectedImage.getWidth() > width) {
			float scaleRate = (float) yourSelectedImage.getWidth() / yourSelectedImage.getHeight();
			yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, width, (int) (width / scaleRate), true);
		} else if (yourSelectedImage.getHeight() > height) {
			float scaleRate = (float) yourSelectedImage.getHeight() / yourSelectedImage.getWidth();
			yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, (int) (height / scaleRate), height, true);
		}

		// A width-driven pass can leave the height too tall, so recurse; each pass shrinks at
		// least one side, which makes the recursion end.
		if (yourSelectedImage.getWidth() > width || yourSelectedImage.getHeight() > height) {
			yourSelectedImage = scaleProfileImage(yourSelectedImage, width, height);
		}

		return yourSelectedImage;
	}

	/**
	 * Rotates by 90 degrees into a new bitmap, so the sides swap: 640x480 becomes 480x640. The
	 * filter flag smooths the resampling.
	 */
	public static Bitmap rotateImage(Bitmap orgBitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap rotatedBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	/**
	 * A null message shows nothing. The custom layout is inflated from the activity in
	 * SahModel.context and shown centred vertically for the short duration.
	 */
	public static void displayToastMessage(Context context, String message) {
		if (message != null) {
			LayoutInflater inflater = SahModel.context.getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast, (ViewGroup) SahModel.context.findViewById(R.id.toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(message);
			// Cancel the previous toast so a new message shows at once instead of waiting behind
			// it.
			if (toast != null) {
				toast.cancel();
			}
			toast = new Toast(SahModel.context.getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}
	
	/**
	 * Builds the end-of-game dialog. The positive button opens the new game chooser and the
	 * neutral one opens the PGN save screen. The third button depends on the game: published,
	 * cloud, Bluetooth or computer games get Share or Rematch, and any other game gets Close.
	 */
	public static AlertDialog displayGameFinishedMessage(final SahMatActivity context, String message) {
		  TextView myMsg = new TextView(context);
		  myMsg.setText(message);
		  myMsg.setTextSize(18);
		  myMsg.setPadding(10, 20, 10, 20);
		  myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		  
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
	      builder.setView(myMsg)
	             .setPositiveButton(context.getResources().getString(R.string.new_game), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 Utils.chooseNewGameType(SahModel.context);
	                 }
	             })
	             .setNeutralButton(context.getResources().getString(R.string.save_game), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 Intent intent = new Intent();
	         			 intent.setClass(SahModel.context, AddPGNGameActivity.class);
	         			 SahModel.context.startActivity(intent);
	                 }
	             });
	      // The game and its type are captured now, because later resets of the model would
	      // otherwise change what the buttons act on.
	      final Game game = SahModel.getInstance().getGame();
	      if (game != null && ( game.getPublished() || 
	    		  NewGame.CLOUD_GAME.equals(game.getGameType()) || 
	    		  NewGame.BLUETOOTH.equals(game.getGameType()) || 
	    		  NewGame.COMPUTER.equals(game.getGameType())
	    		  )) {
	    	  final NewGame gameType = game.getGameType();
	    	  // Share is offered only when player 1 is the winner (a reference comparison), the
	    	  // game isn't Bluetooth and a user is logged in; every other case in this branch
	    	  // offers a rematch.
	    	  if (game.getWinner() == game.getPlayer1() && 
	    			  !NewGame.BLUETOOTH.equals(game.getGameType()) && 
	    			  SettingsModel.getInstance().getLoggedUser() != null) {
	    		  builder.setNegativeButton(context.getResources().getString(R.string.share_game), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                	 // Sharing is refused with a toast while the game is unpublished,
		                	 // because the link needs a server-side game id.
		                	 if (game.getPublished()) {
		                		Utils.shareGame(context, game);
		                	 } else {
		                		 Utils.displayToastMessage(context, context.getResources().getString(R.string.game_is_not_published_cannot_share));
		                	 }
		                 }
		             });
	    	  } else {
	    		  builder.setNegativeButton(context.getResources().getString(R.string.rematch), new DialogInterface.OnClickListener() {
	    			  public void onClick(DialogInterface dialog, int id) {
	    				  Utils.rematchGame(context, gameType);
	    			  }
	    		  });
	    	  }
	      } else {
	    	  builder.setNegativeButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
	    		  public void onClick(DialogInterface dialog, int id) {
	    		  }
	    	  });
	      }
	      
	      // Any earlier end-of-game dialog is cancelled first; failures there, such as an already
	      // closed window, are ignored.
	      if (Utils.gameFinishedAlert != null) {
	    	  try {
	    		  Utils.gameFinishedAlert.cancel();
			} catch (Exception e2) {}
	      }
	      Utils.gameFinishedAlert = builder.create();
	      Utils.gameFinishedAlert.show();
	      return Utils.gameFinishedAlert;
	}
	
	/**
	 * Shares a plain-text link made of the service URL plus "/?gameId=" and the game id, through
	 * the system chooser so the user picks the app.
	 */
	public static void shareGame(Context context, Game game) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(com.ixbevia.knight.chess.common.utils.Utils.SERVICE_URL).append("/?gameId=").append(game.getGameId()).toString());
		context.startActivity(Intent.createChooser(sendIntent, "Share with"));
	}

	/**
	 * Shows a message in an OK-only dialog with centred 18sp text; a null message shows nothing.
	 */
	public static void displayAlertMessage(Context context, String message) {
		if (message != null) {
			TextView myMsg = new TextView(context);
			  myMsg.setText(message);
			  myMsg.setTextSize(18);
			  myMsg.setPadding(10, 20, 10, 20);
			  myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
			  
			  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		      builder.setView(myMsg)
		             .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                 }
		             });
		      AlertDialog alert = builder.create();
		      alert.show();
		}
	}

	/**
	 * Reads the local wall-clock fields and rebuilds them as if they were UTC, which shifts the
	 * instant by the zone offset and drops milliseconds. Example in UTC+2: 14:00 local becomes the
	 * instant 14:00 UTC, shown locally as 16:00. getYear and Date.UTC both count from 1900, so the
	 * year carries across unchanged.
	 */
	public static Date toUTC(Date date) {
		return new Date(Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()));
	}
	
	/**
	 * For one particular logged-in username, returns " - " followed by the Base64 SHA digest of
	 * the app's first signing certificate. Every other user, and any lookup or digest failure,
	 * gets an empty string, so callers can always append the result.
	 */
	public static String getFacebookKey(Context context) {
		if (SettingsModel.getInstance(context).getLoggedUser() != null && 
				"alex.sample".equals(SettingsModel.getInstance(context).getLoggedUser().getUsername())) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
				        "com.ixbevia.knight.chess", 
				        PackageManager.GET_SIGNATURES);
				
				Signature[] sigs = info.signatures;
				// Only the first signature is hashed; an empty array falls through to the empty
				// result.
				if(sigs.length != 0) {
					Signature sig = sigs[0];		
					
			        MessageDigest md = MessageDigest.getInstance("SHA");
			        md.update(sig.toByteArray());
			        String key = Base64.encodeBytes(md.digest());
			        
			        return " - " + key;
				}
				
			} catch (NameNotFoundException e) {

			} catch (NoSuchAlgorithmException e) {

			}
		}
		
		return "";
	}
	
	/**
	 * Shows the about text; the title is the app name with the getFacebookKey suffix, which is
	 * empty for most users.
	 */
	public static void displayAbout(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		String key = getFacebookKey(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.about_content)).setTitle(context.getResources().getString(R.string.app_name) + key).setIcon(R.drawable.icon)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the welcome text in a dialog with the app icon and a single OK button.
	 */
	public static void displayWelcome(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.welcome_message)).setTitle(context.getResources().getString(R.string.app_name)).setIcon(R.drawable.icon)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Resets the model to its default start position and stops both clocks, so no clock keeps
	 * ticking into the next game.
	 */
	public static void prepareForNewGame() {
		SahModel.getInstance().reset(null);
		SahModel.getInstance().getBlackClock().stop();
		SahModel.getInstance().getWhiteClock().stop();
	}

	/**
	 * Resets the game, then lists the opponents: human, computer, cloud, then Bluetooth host and
	 * guest only when an adapter exists, and last start position. The list index goes straight to
	 * beginGame, so the order here must match the index branches there.
	 */
	public static void chooseNewGameType(final SahMatActivity activity) {
		prepareForNewGame();
		final ArrayList<DeviceItem> gameOptions = new ArrayList<DeviceItem>();
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.human_device), R.drawable.human));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.computer_device), R.drawable.android));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.play_online_google_clud), R.drawable.cloud));
		if (BluetoothPlugin.getInstance().getmBluetoothAdapter() != null) {
			gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.bluetooth_host), R.drawable.bluetooth));
			gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.bluetooth_guest), R.drawable.bluetooth));
		}
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.set_start_position), R.drawable.startposition));

		ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, gameOptions) {

			public View getView(int position, View convertView, ViewGroup parent) {
				// setting the ID and text for every items in the list
				View v = super.getView(position, convertView, parent);

				// visual settings for the list item
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				// Each row shows its icon left of the text. The padding is 5 dp rounded to pixels:
				// at density 1.5, 5*1.5+0.5 = 8 px, and at density 2 it is 10.5, truncated to 10
				// px.
				tv.setCompoundDrawablesWithIntrinsicBounds(gameOptions.get(position).icon, 0, 0, 0);
				tv.setTextSize(18);
				final float scale = activity.getResources().getDisplayMetrics().density;
				int dp5 = (int) (5 * scale + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.play_new_game_against) + ":");
		// Backing out of the chooser starts analysis mode unless the cancel came from this class
		// replacing the dialog, which is marked by dontCancel.
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!dontCancel) {
					SahModel.context.playNewGame(NewGame.ANALIZE, false);
				} else {
					dontCancel = false;
				}

			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				beginGame(activity, item);
			}
		});
		// Set the flag before cancelling the old chooser so its listener consumes the flag instead
		// of starting analysis mode.
		if (Utils.alert != null) {
			Utils.dontCancel = true;
			try {
				Utils.alert.cancel();
			} catch (Exception e) {
			}
		}
		Utils.alert = builder.create();
		Utils.alert.show();
	}
	
	/**
	 * Offers easy, medium and hard computer levels; the picked index goes to beginComputerGame.
	 * Cancelling follows the same dontCancel handshake as the game chooser.
	 */
	public static void chooseComputerLevel(final SahMatActivity activity) {
		final ArrayList<DeviceItem> gameOptions = new ArrayList<DeviceItem>();
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.computer_device_easy_level), R.drawable.android));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.computer_device_medium_level), R.drawable.android));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.computer_device_hard_level), R.drawable.android));

		ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, gameOptions) {

			public View getView(int position, View convertView, ViewGroup parent) {
				// setting the ID and text for every items in the list
				View v = super.getView(position, convertView, parent);

				// visual settings for the list item
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(gameOptions.get(position).icon, 0, 0, 0);
				tv.setTextSize(18);
				final float scale = activity.getResources().getDisplayMetrics().density;
				int dp5 = (int) (5 * scale + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.choose_level) + ":");
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!dontCancel) {
					SahModel.context.playNewGame(NewGame.ANALIZE, false);
				} else {
					dontCancel = false;
				}

			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				beginComputerGame(activity, item);
			}
		});
		if (Utils.alert != null) {
			Utils.dontCancel = true;
			try {
				Utils.alert.cancel();
			} catch (Exception e) {
			}
		}
		Utils.alert = builder.create();
		Utils.alert.show();
	}
	
	/**
	 * Index 0, 1 and 2 store 1, 2 and 5000 in Game.COMPUTER_TIME. When a user is logged in, the
	 * matching activity is published on the settings executor and recorded as the last activity;
	 * then a computer game starts. Any other index does nothing.
	 */
	public static void beginComputerGame(SahMatActivity activity, int item) {
		if (item == 0) {
			Game.COMPUTER_TIME = 1;
			if (SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.PLAYING_AGAINST_ANDROID_EASY, SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), ""); 
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_AGAINST_ANDROID_EASY);
			}
			activity.playNewGame(NewGame.COMPUTER, false);
			
		} else if (item == 1) {
			Game.COMPUTER_TIME = 2;
			if (SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.PLAYING_AGAINST_ANDROID_NORMAL, SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), ""); 
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_AGAINST_ANDROID_NORMAL);
			}
			activity.playNewGame(NewGame.COMPUTER, false);
			
		} else if (item == 2) {
			Game.COMPUTER_TIME = 5000;
			if (SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.PLAYING_AGAINST_ANDROID_HARD, SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), ""); 
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_AGAINST_ANDROID_HARD);
			}
			activity.playNewGame(NewGame.COMPUTER, false);
		}
	}

	/**
	 * The index meaning depends on the chooser list. With a Bluetooth adapter: 0 human, 1
	 * computer, 2 cloud, 3 host, 4 guest, 5 start position. Without one the list has four rows, so
	 * index 3 is start position, which is why branch 3 checks for the adapter again.
	 */
	public static void beginGame(SahMatActivity activity, int item) {
		if (item == 0) {
			if (SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.PLAYING_AGAINST_HUMAN, SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), ""); 
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_AGAINST_HUMAN);
			}
			activity.playNewGame(NewGame.HUMAN, false);
		} else if (item == 1) {
			Utils.chooseComputerLevel(activity);
		} else if (item == 2) {
			// Cached portal settings, or a working network, are needed to try the cloud game.
			// Missing settings count as online; settings marked offline show either a plain
			// offline toast or, when they carry no timestamp, the portal message.
			final BKCSettings settings = SettingsModel.getInstance(activity).getPortalSettings();
			if (settings != null || Utils.isNetworkAvailable(activity)) {
				if (settings == null || (settings != null && settings.getOnline())) {
					User user = SettingsModel.getInstance(activity).getLoggedUser();
					// Cloud play needs a GCM id on the user: with one, the online user list is
					// fetched for a fresh game (null FEN); logged out goes to sign-in; logged in
					// without an id goes to the profile page to enable cloud messaging.
					if (user != null && user.getGcmId() != null) {
						GCMPlugin.getInstance().setFen(null);
						GCMPlugin.getInstance().retrieveUsers();
					} else {
						if (user == null) {
							Intent intent = new Intent();
							intent.setClass(activity, SignInActivity.class);
							Bundle b = new Bundle();    
							b.putString("message", activity.getResources().getString(R.string.login_please_to_play_online));
							intent.putExtras(b);
							activity.startActivity(intent);	
						} else {
							Utils.goToProfilePage(activity, activity.getResources().getString(R.string.enable_google_cloud_to_play_online));
						}
					}
				} else {
					if (settings.getTimestamp() != null) {
						Utils.displayToastMessage(activity, activity.getResources().getString(R.string.portal_offline));
					} else {
						Utils.displayPortalMessage(settings, activity);
					}
				}
			} else {
				Utils.displayToastMessage(activity, activity.getResources().getString(R.string.unable_to_connect_to_server));
			}
		} else if (item == 3) {
			if (BluetoothPlugin.getInstance().getmBluetoothAdapter() != null) {
				BluetoothPlugin.getInstance().setFen(null);
				BluetoothPlugin.getInstance().setHost(true);
				BluetoothPlugin.getInstance().start();
			} else {
				Intent intent = new Intent();
				intent.setClass(activity, StartPositionActivity.class);
				activity.startActivity(intent);
				if (SettingsModel.getInstance().getLoggedUser() != null) {
					PublishActivityCall call = new PublishActivityCall(ActivityEnum.CREATING_START_POSITION, SettingsModel.getInstance().getLoggedUser().getUsername(), 
							SettingsModel.getInstance().getLoggedUser().getName(), ""); 
					SettingsModel.EXECUTOR_SERVICE.execute(call);
					SettingsModel.getInstance().setLastActivity(ActivityEnum.CREATING_START_POSITION);
				}
			}
		} else if (item == 4) {
			// Guest mode: a fresh Bluetooth game that joins a host rather than hosting.
			BluetoothPlugin.getInstance().setFen(null);
			BluetoothPlugin.getInstance().setHost(false);
			BluetoothPlugin.getInstance().start();
		} else if (item == 5) {
			Intent intent = new Intent();
			intent.setClass(activity, StartPositionActivity.class);
			activity.startActivity(intent);
			if (SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.CREATING_START_POSITION, SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), ""); 
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.CREATING_START_POSITION);
			}
		}
	}
	
	/**
	 * Rematch by the game type captured when the dialog was built. A computer rematch reopens the
	 * level chooser through beginGame index 1. A cloud rematch needs a GCM id and asks the same
	 * opponent again. A Bluetooth rematch sends a game request. Other types do nothing.
	 */
	public static void rematchGame(SahMatActivity activity, NewGame type) {
		if (NewGame.COMPUTER.equals(type)) {
			if (Game.COMPUTER_TIME == 1) {
				Utils.prepareForNewGame();
				Utils.beginGame(activity, 1);
			} else {
				Utils.prepareForNewGame();
				Utils.beginGame(activity, 1);
			}
		} else if (NewGame.CLOUD_GAME.equals(type)) {
			User user = SettingsModel.getInstance(activity).getLoggedUser();
			if (user != null && user.getGcmId() != null) {
				GCMPlugin.getInstance().setFen(null);
				// The opponent's GCM id is read before prepareForNewGame resets the model, which
				// could otherwise lose it.
				Game game = SahModel.getInstance().getGame();
				GCMPlugin.getInstance().requestOnlineGame(game.getPlayer2().getGcmId());
				Utils.prepareForNewGame();
			}
		} else if (NewGame.BLUETOOTH.equals(type)) {
			BluetoothPlugin.getInstance().requestGame();
			Utils.prepareForNewGame();
		}		
	}

	/**
	 * Shows the FEN chooser with goToEnd set, so Bluetooth isn't offered, then retitles it and
	 * attaches the moves to the game as it stands after reset(fen).
	 */
	public static void chooseNewGameType(final SahMatActivity activity, final String fen, String white, String black, final ArrayList<Move> moves) {
		AlertDialog alert = chooseNewGameType(activity, fen, white, black, true);
		alert.setTitle(activity.getResources().getString(R.string.continue_game_against) + ":");
		Game game = SahModel.getInstance().getGame();
		game.setMoves(moves);
	}

	/**
	 * Resets the model to the given FEN and names the players, then offers human, computer and
	 * cloud, plus Bluetooth host when an adapter exists and goToEnd is false. Human play passes
	 * goToEnd on to playNewGame. Returns the shown dialog, which is also stored in alert.
	 */
	public static AlertDialog chooseNewGameType(final SahMatActivity activity, final String fen, String white, String black, final boolean goToEnd) {
		SahModel.getInstance().reset(fen);
		Game game = SahModel.getInstance().getGame();
		game.getPlayer1().setName(white);
		game.getPlayer2().setName(black);
		final ArrayList<DeviceItem> gameOptions = new ArrayList<DeviceItem>();
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.human_device), R.drawable.human));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.computer_device), R.drawable.android));
		gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.google_cloud), R.drawable.cloud));
		if (BluetoothPlugin.getInstance().getmBluetoothAdapter() != null && !goToEnd) {
			gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.bluetooth_host), R.drawable.bluetooth));
		}

		ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, gameOptions) {

			public View getView(int position, View convertView, ViewGroup parent) {
				// setting the ID and text for every items in the list
				View v = super.getView(position, convertView, parent);

				// visual settings for the list item
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(gameOptions.get(position).icon, 0, 0, 0);
				tv.setTextSize(18);
				final float scale = activity.getResources().getDisplayMetrics().density;
				int dp5 = (int) (5 * scale + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.play_new_game_against) + ":");
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!dontCancel) {
					SahModel.context.playNewGame(NewGame.ANALIZE, false);
				} else {
					dontCancel = false;
				}
			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					activity.playNewGame(NewGame.HUMAN, goToEnd);
				} else if (item == 1) {
					Utils.chooseComputerLevel(activity);
				} else if (item == 2) {
					// The FEN is handed to the plugin so the online game starts from this
					// position; without a logged-in user the sign-in screen opens instead.
					GCMPlugin.getInstance().setFen(fen);
					if (SettingsModel.getInstance().getLoggedUser() != null) {
						GCMPlugin.getInstance().retrieveUsers();
					} else {
						Intent intent = new Intent();
						intent.setClass(activity, SignInActivity.class);
						Bundle b = new Bundle();    
						b.putString("message", activity.getResources().getString(R.string.login_please_to_play_online));
						intent.putExtras(b);
						activity.startActivity(intent);					
					}
				} else if (item == 3) {
					BluetoothPlugin.getInstance().setFen(fen);
					BluetoothPlugin.getInstance().setHost(true);
					BluetoothPlugin.getInstance().start();
				}
			}
		});
		if (Utils.alert != null) {
			Utils.dontCancel = true;
			try {
				Utils.alert.cancel();
			} catch (Exception e) {
			}
		}
		Utils.alert = builder.create();
		Utils.alert.show();
		return Utils.alert;
	}
	
	/**
	 * Index 0 stores "ba" and index 1 stores "ee" as the language. The stored value is then
	 * applied to the resources and the main activity is restarted, so the screens are rebuilt in
	 * the new locale.
	 */
	public static void chooseLanguage(final SettingsActivity activity) {
		final ArrayList<DeviceItem> languages = new ArrayList<DeviceItem>();
		languages.add(new DeviceItem(activity.getResources().getString(R.string.bosnian_text), R.drawable.bih));
		languages.add(new DeviceItem(activity.getResources().getString(R.string.english_text), R.drawable.eng));
		ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, languages) {

			public View getView(int position, View convertView, ViewGroup parent) {
				// setting the ID and text for every items in the list
				View v = super.getView(position, convertView, parent);

				// visual settings for the list item
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(languages.get(position).icon, 0, 0, 0);
				tv.setTextSize(18);
				final float scale = activity.getResources().getDisplayMetrics().density;
				int dp5 = (int) (5 * scale + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.choose_language) + ":");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					SettingsModel.getInstance().setLanguage("ba");
				} else if (item == 1) {
					SettingsModel.getInstance().setLanguage("ee");
				}
				Utils.setLanguage(SettingsModel.getInstance().getLanguage(), activity);
				activity.finish();
				activity.finish();
				Intent intent = new Intent();
				intent.setClass(SahModel.context, SahMatActivity.class);
				activity.startActivity(intent);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sets the locale of the context's resource configuration from the lower-cased code, so "BA"
	 * and "ba" give the same locale. It affects resources loaded after this call.
	 */
	public static void setLanguage(String lang, final Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang.toLowerCase());
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Java-serializes an object. Any IOException, including NotSerializableException for an
	 * unserializable object, yields null rather than an exception.
	 */
	public static byte[] objectToBytes(Object yourObject) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] yourBytes = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(yourObject);
			// Closing flushes the object stream; reading the buffer before this could miss bytes.
			out.close();
			yourBytes = bos.toByteArray();
		} catch (IOException e) {
		}
		return yourBytes;
	}

	/**
	 * Vibrates only when the vibration setting is on; any failure to reach the vibrator is
	 * ignored.
	 */
	public static void vibrate(int milisec) {
		if (SettingsModel.getInstance().isVibration()) {
			try {
				Vibrator vibe = (Vibrator) SahModel.context.getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(milisec);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Vibrates 100 ms under its own setting even when sound is off; checkmate uses 200 ms.
	 */
	public static void playCheck() {
		vibrate(100);
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				// MediaPlayer.create can return null; the start call then throws, the catch
				// swallows it and the field stays null, so the next call tries to create the
				// player again.
				if (mediaPlayerCheck == null) {
					// Lets the hardware volume keys control the music stream that these clips play
					// on.
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerCheck = MediaPlayer.create(SahModel.context, R.raw.check);
				}
				mediaPlayerCheck.start();
			} catch (Exception e) {

			}
		}
	}

	public static void playCheckMate() {
		vibrate(200);
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerCheckmate == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerCheckmate = MediaPlayer.create(SahModel.context, R.raw.checkmate);
				}
				mediaPlayerCheckmate.start();
			} catch (Exception e) {
			}
		}
	}

	public static void playPlayer1Wins() {
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerPlayer1Wins == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerPlayer1Wins = MediaPlayer.create(SahModel.context, R.raw.playeronewins);
				}
				mediaPlayerPlayer1Wins.start();
			} catch (Exception e) {
			}
		}
	}
	

	public static void playPlayer2Wins() {
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerPlayer2Wins == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerPlayer2Wins = MediaPlayer.create(SahModel.context, R.raw.playertwowins);
				}
				mediaPlayerPlayer2Wins.start();
			} catch (Exception e) {

			}
		}
	}
	

	public static void playMove() {
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerMove == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerMove = MediaPlayer.create(SahModel.context, R.raw.move);
				}
				mediaPlayerMove.start();
			} catch (Exception e) {

			}
		}
	}
	
	public static void playCastle() {
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerCastle == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerCastle = MediaPlayer.create(SahModel.context, R.raw.castle);
				}
				mediaPlayerCastle.start();
			} catch (Exception e) {

			}
		}
	}
	
	public static void playCapture() {
		if (SettingsModel.getInstance().isPlaySound()) {
			try {
				if (mediaPlayerCapture == null) {
					SahModel.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
					mediaPlayerCapture = MediaPlayer.create(SahModel.context, R.raw.capture);
				}
				mediaPlayerCapture.start();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads one Java-serialized object through the class-restricted stream. A corrupt stream, an
	 * unknown class or a class outside COMMAND_CLASSES, which raises InvalidClassException and so
	 * an IOException, returns null.
	 */
	public static Object bytesToObject(byte[] yourBytes) {
		ByteArrayInputStream bis = new ByteArrayInputStream(yourBytes);
		ObjectInput in = null;
		Object o = null;
		try {
			in = commandInputStream(bis);
			o = in.readObject();
			bis.close();
			in.close();
			return o;
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	// The classes a ChessCommand is made of; another device's stream may hold no other.
	private static final List<String> COMMAND_CLASSES = Arrays.asList(ChessCommand.class.getName(), CommandType.class.getName(),
			Player.class.getName(), Enum.class.getName(), Integer.class.getName(), Long.class.getName(), Number.class.getName());

	/**
	 * Builds an ObjectInputStream whose class lookup rejects any class not in the list above
	 * before loading it, so a stream naming another class ends readObject with
	 * InvalidClassException. Enum and Number are listed because the stream also describes the
	 * superclasses of enum values and of Integer and Long.
	 */
	private static ObjectInputStream commandInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!COMMAND_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not part of a command");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Returns 1 for a landscape configuration and 0 for portrait or any other value.
	 */
	public static int getOrientation() {
		boolean isLandscape;
		int orientation = SahModel.context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		return isLandscape ? 1 : 0;
	}

	/**
	 * Returns the display rotation constant from 0 to 3. On API levels above 7, getRotation is
	 * called by reflection; if that fails, or on older levels, the deprecated getOrientation value
	 * is used.
	 */
	public static int getOldOrientation() {
		Display display = SahModel.context.getWindowManager().getDefaultDisplay();
		int orientation = 0;

		if (Build.VERSION.SDK_INT > 7) {
			try {
				// Use reflection to get around API level. The Display.getRotation()
				// method is only available in API level 8
				Method getRotation = display.getClass().getMethod("getRotation");
				orientation = ((Integer) getRotation.invoke(display)).intValue();
			} catch (Exception ex) {
				orientation = display.getOrientation();
			}
		} else {
			orientation = display.getOrientation();
		}
		return orientation;
	}

	/**
	 * Converts density-independent pixels to pixels and truncates: 10 dp at density 1.5 is 15 px,
	 * and at density 1.33 it is 13.3, which becomes 13 px.
	 */
	public static int convertDPItoPixels(int dpiValue) {
		Resources r = SahModel.context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpiValue, r.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Downloads the URL fully into memory and then decodes it. An IOException, or data the decoder
	 * can't read, gives null. Both streams are closed in finally.
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			// Flush the buffered stream so every byte reaches dataStream before it is copied out.
			out.flush();

			final byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (final IOException e) {
			}
		}
		return bitmap;
	}

	/**
	 * Copies in 4 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * keeps ownership.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * PNG is lossless, so the quality value 80 has no effect; the PNG bytes are then Base64
	 * encoded.
	 */
	public static String bitmapToBase64String(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 80, stream);
		byte[] byteArray = stream.toByteArray();
		return bytesToBase64String(byteArray);
	}

	/**
	 * Encodes with the DEFAULT flag, which wraps lines every 76 characters. Closing the Base64
	 * stream writes the final padding, so it must close before the buffer is read. Returns null on
	 * an IOException.
	 */
	public static String bytesToBase64String(byte[] data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Base64OutputStream b64 = new Base64OutputStream(out, android.util.Base64.DEFAULT);
			b64.write(data);
			b64.close();
			out.close();

			return new String(out.toByteArray());
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Serialize and encode an object
	 * 
	 * @param object
	 *            the object to serialize
	 * @return the base64 encoded string of the serialized object or
	 *         <code>null</code> if there is an error
	 */
	public static String objectToBase64String(Serializable object) {

		// The object stream is closed before reading the buffer so all serialized bytes are
		// flushed; then the bytes are Base64 encoded.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(o);
			oos.writeObject(object);
			oos.close();

			byte[] data = o.toByteArray();
			String result = bytesToBase64String(data);
			return result;

		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Accepts an encoded String and returns the deserialized object
	 * 
	 * @param encodedObject
	 *            the encoded object
	 * @return a serializable object, or <code>null</code> if there is an error
	 */
	public static Object base64StringToObject(String encodedObject) {
		Object newObject = null;
		try {
			// Decodes Base64 while reading and builds the object through the class-restricted
			// stream. Every exception, including one from a null argument, returns null.
			ObjectInputStream ois = commandInputStream(new Base64InputStream(new ByteArrayInputStream(encodedObject.getBytes()), android.util.Base64.DEFAULT));
			newObject = ois.readObject();
		} catch (Exception e) {
		}
		return newObject;
	}
	
	/**
	 * Drains the input into a new in-memory stream and returns that stream; the input isn't
	 * closed. Returns null on a read error.
	 */
	public static OutputStream inputStreamToOutputStream(InputStream inputStream) {
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			copy(inputStream, baos);
			return baos;
		} catch (IOException e) {
		} 
		return null;
		
	}
	
	/**
	 * Decodes the bytes with the platform default charset; a read error gives null.
	 */
	public static String inputStreamToString(InputStream inputStream) {
		byte[] data = inputStreamToByteArray(inputStream);
		if (data != null) {
			return new String(data);
		}
		return null;
	}
	
	public static byte[] inputStreamToByteArray(InputStream inputStream) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copy(inputStream, baos);
			return baos.toByteArray();
		} catch (IOException e) {
		} 
		return null;
		
	}

	/**
	 * Decodes Base64 text to bytes and then to a bitmap; any exception, or bytes the decoder can't
	 * read, gives null.
	 */
	public static Bitmap base64StringToBitmap(String encodedObject) {
		Bitmap newObject = null;
		try {
			final Base64InputStream inputStream = new Base64InputStream(new ByteArrayInputStream(encodedObject.getBytes()), android.util.Base64.DEFAULT);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(inputStream, out);
			out.flush();

			BitmapFactory.Options options = new BitmapFactory.Options();
			byte[] data = dataStream.toByteArray();

			newObject = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
		}
		return newObject;
	}

	/**
	 * Syncs push registration with the wanted state; null does nothing. Wanted on with an empty
	 * registration id from GCMRegistrar registers, and wanted off with a non-empty id unregisters.
	 * Otherwise the device state already matches, and the logged-in user's stored GCM id is set or
	 * cleared and pushed to the server through GCMCall when it disagrees.
	 */
	public static void processGCM(Boolean googleCloud, Context context) {
		if (googleCloud != null) {
			final String regId = GCMRegistrar.getRegistrationId(context);
			if (googleCloud && regId.equals("")) {
				GCMRegistrar.register(context, com.ixbevia.knight.chess.common.utils.Utils.PROJECT_ID);
			} else if (!googleCloud && !regId.equals("")) {
				GCMRegistrar.unregister(context);
			} else {
				final User user = SettingsModel.getInstance().getLoggedUser();
				if (user != null) {
					if (googleCloud && !regId.equals("") && user.getGcmId() == null) {
						user.setGcmId(regId);
						GCMCall call = new GCMCall(user, context);
						SettingsModel.EXECUTOR_SERVICE.execute(call);
					} else if (!googleCloud && regId.equals("") && user.getGcmId() != null) {
						user.setGcmId(null);
						GCMCall call = new GCMCall(user, context);
						SettingsModel.EXECUTOR_SERVICE.execute(call);
					}
				}
			}
		}
	}
	
	/**
	 * Expects a logged-in user, which is dereferenced without a check. Facebook logins pass the
	 * Facebook id and token as username and password, and other logins pass the stored
	 * credentials. The optional message goes along for the profile screen to show.
	 */
	public static void goToProfilePage(final Context context, String message) {
		final User user = SettingsModel.getInstance().getLoggedUser();
		Bundle b = new Bundle();    
		if (message != null) {
			b.putString("message", message);
		}
		if (LoginType.FACEBOOK.equals(SettingsModel.getInstance().getLoginType())) {
			b.putString("username",user.getFacebookId());
			b.putString("password", user.getFacebookToken());
		} else {
			b.putString("username",user.getUsername());
			b.putString("password", user.getPassword());
		}
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setClass(context, ProfileActivity.class);
		context.startActivity(intent);

	}
	
	/**
	 * Fetches settings from "/settings", with "?appVersion=" and the version appended when known,
	 * and maps the JSON with Jackson. No data or a parse error gives null.
	 */
	public static BKCSettings getPortalSettings() {
		BKCSettings settings = null;
		String command = "/settings";
		
		final String appVersion = SettingsModel.getInstance().getAppVersion();
		if (appVersion != null && appVersion.length() > 0) {				
			command = new StringBuilder(command).append("?appVersion=").append(appVersion).toString();
		}	
		
		byte[] serverData = BKCClient.getInstance().get(null, command);
		if (serverData != null) {
			try {
				final ObjectMapper mapper = new ObjectMapper();
				settings = mapper.readValue(serverData, BKCSettings.class);
			} catch (Exception e) {
			}
		}
		return settings;
	}
	
	/**
	 * Shows the portal info message once per settings timestamp. Example: a stored date T1 and a
	 * settings timestamp T2 later than T1 show the message and store T2; a second call with T2
	 * compares equal and shows nothing. Settings without a timestamp show every time and store
	 * nothing.
	 */
	public static void displayPortalMessage(final BKCSettings settings, final Activity context) {
		if ((SettingsModel.getInstance(context).getLastPortalMessageDate() == null || 
				settings.getTimestamp() == null ||
				SettingsModel.getInstance(context).getLastPortalMessageDate().compareTo(settings.getTimestamp()) < 0)) {				
			if (settings.getInfoMessage() != null && settings.getInfoMessage().length() > 0) {
				// Posted to the UI thread so this can be called from a background thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Utils.displayAlertMessage(context, settings.getInfoMessage());
						} catch (Exception e) {}
					}
				});									
			}
			if (settings.getTimestamp() != null) {
				SettingsModel.getInstance(context).setLastPortalMessageDate(settings.getTimestamp());
			}
		}
	}
	
	/**
	 * Returns true when the caller may close straight away and false when a confirmation dialog is
	 * shown, which later closes through sendStopCommand. For Bluetooth, cloud or computer games,
	 * no moves means abort and an unfinished game means resign; a finished game falls through.
	 * closeIfPositive requires the context to be a SahMatActivity.
	 */
	public static Boolean finishGame(Activity context, Boolean closeIfPositive, Runnable run) {
		final Game game = SahModel.getInstance().getGame();
		if (game != null) {
			NewGame type = game.getGameType();
			if (NewGame.BLUETOOTH == type || NewGame.CLOUD_GAME == type || NewGame.COMPUTER == type) {
				if (game.getMoves().size() == 0) {
					return abortGame(context, closeIfPositive, run);
				} else if (!game.isEndGame()) {
					return resignGame(context, closeIfPositive, run);
				}
			} 
		}
		if (closeIfPositive) {
			((SahMatActivity) context).forceStop();
		}
		return true;
	}
	
	/**
	 * Asks for confirmation and returns false at once, because the answer arrives later. Yes marks
	 * the game resigned by player 1, hides the previous-move button, sends the stop command and
	 * then runs the optional callback.
	 */
	public static Boolean resignGame(final Activity context, final Boolean closeIfPositive, final Runnable run) {
		  TextView myMsg = new TextView(context);
		  myMsg.setText(context.getResources().getString(R.string.are_you_sure_you_want_to_resign_game));
		  myMsg.setTextSize(18);
		  myMsg.setPadding(10, 20, 10, 20);
		  myMsg.setGravity(Gravity.CENTER_HORIZONTAL);

		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
	      builder.setView(myMsg)
	             .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 final Game game = SahModel.getInstance().getGame();
	                	 if (game != null) {
	                		 game.setResign(true);
	                		 game.resignGame(game.getPlayer1());
	                	 }
	                	 ImageButton buttonPrevious = (ImageButton) SahModel.context.findViewById(R.id.buttonPrevious);
							if (buttonPrevious != null) {
								buttonPrevious.setVisibility(View.INVISIBLE);
							}
	                	 Utils.sendStopCommand(context, closeIfPositive);	             
	                	 if (run != null) {
		                	 run.run();
		                 }
	                 }
	             })

	             .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                 }
	             });
	      builder.create().show();
	      return false;
	}
	
	/**
	 * Like resignGame but without resigning: yes only sends the stop command and runs the
	 * callback. It also returns false before the answer.
	 */
	public static Boolean abortGame(final Activity context, final Boolean closeIfPositive, final Runnable run) {
		  TextView myMsg = new TextView(context);
		  myMsg.setText(context.getResources().getString(R.string.are_you_sure_you_want_to_abort_game));
		  myMsg.setTextSize(18);
		  myMsg.setPadding(10, 20, 10, 20);
		  myMsg.setGravity(Gravity.CENTER_HORIZONTAL);

		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
	      builder.setView(myMsg)
	             .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 Utils.sendStopCommand(context, closeIfPositive);	             
	                	 if (run != null) {
		                	 run.run();
		                 }
	                 }
	             })

	             .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                 }
	             });
	      builder.create().show();
	      return false;
	}
	
	/**
	 * Bluetooth games send a STOP command for player 1 with the game id and close locally when
	 * asked. Cloud games, when a user is known, add sender and receiver GCM ids and pass
	 * closeIfPositive to GCMPlugin to act on. Every other case only closes locally when asked.
	 */
	public static void sendStopCommand(final Activity context, Boolean closeIfPositive) {
		final Game game = SahModel.getInstance().getGame();
		if (game != null) {
			NewGame type = game.getGameType();
			if (NewGame.BLUETOOTH == type || (NewGame.CLOUD_GAME == type && ChessUtil.getUser() != null)) {
				ChessCommand cmd = new ChessCommand();
				cmd.setType(CommandType.STOP);
				cmd.setPlayer(game.getPlayer1());
				cmd.setGameId(game.getGameId());
				
				if (NewGame.BLUETOOTH == type){
					BluetoothPlugin.getInstance().sendCommand(cmd);
					if (closeIfPositive) {
						((SahMatActivity) context).forceStop();
					}
				} else if (NewGame.CLOUD_GAME == type) {
					cmd.setGcmIdFrom(ChessUtil.getUser().getGcmId());
					cmd.setGcmIdTo(game.getPlayer2().getGcmId());
					GCMPlugin.getInstance().sendCommand(cmd, closeIfPositive);
				}
			} else if (closeIfPositive) {
				((SahMatActivity) context).forceStop();
			}
		} else if (closeIfPositive) {
			((SahMatActivity) context).forceStop();
		}
	}
	
	/**
	 * Rejects the whole inserted chunk if any character is neither a letter nor a space: pasting
	 * "ab1" inserts nothing. Returning null keeps the input as typed, so deletions, which have an
	 * empty source, always pass.
	 */
	public static InputFilter getTextFilter() {
		return new InputFilter() {  
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
				for (int i = start; i < end; i++) {  
					if (!Character.isLetter(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {  
						return "";  
					}  
				} 
				return null;  
			}  
		};
	}
	
	/**
	 * Same rule as getTextFilter, but digits are also allowed: "ab1" passes while "ab-1" is
	 * dropped whole.
	 */
	public static InputFilter getTextAndNumbersFilter() {
		return new InputFilter() {  
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
				for (int i = start; i < end; i++) {  
					if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {  
						return "";  
					}  
				} 
				return null;  
			}  
		};
	}

}
