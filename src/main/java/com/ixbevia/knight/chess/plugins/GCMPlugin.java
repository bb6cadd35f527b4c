/*
 * Connects the game to push messaging. A lazily created singleton registers a broadcast receiver,
 * which routes each incoming ChessCommand to handleCommand. handleCommand first lets playMove
 * apply moves and stops, then handles game invitations, acceptances, declinations and chat lines.
 * Outgoing commands go through sendCommand, which queues a GCMSendMessageCall to the command's
 * single recipient id on the shared executor. requestOnlineGame starts the handshake with a fresh
 * game id and shows a waiting dialog that the peer's acceptance or declination hides, while
 * displayGCMUsers lists online users so the player can pick one to invite.
 */
package com.ixbevia.knight.chess.plugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevia.knight.chess.Manifest;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.adapters.DiscussArrayAdapter;
import com.ixbevia.knight.chess.calls.GCMPictureCall;
import com.ixbevia.knight.chess.calls.GCMSendMessageCall;
import com.ixbevia.knight.chess.calls.GCMUsersCall;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.GCMUser;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.domain.OneComment;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GCMPlugin extends ChessPlugin {

	/**
	 * Kept so that the row views and the click handler index the same list that displayGCMUsers
	 * received.
	 */
	private List<GCMUser> users;
	
	/**
	 * reset only drops this reference; the receiver stays registered until destroy is called on
	 * the old instance.
	 */
	private static GCMPlugin plugin;
	
	public static Boolean isInitialized() {
		return plugin != null;
	}
	
	public static void reset() {
		plugin = null;
	}
	
	/**
	 * Registers on construction, so each new instance adds its own receiver and needs
	 * SahModel.context to be non-null.
	 */
	public GCMPlugin() {
		// Only senders holding the app's own signature permission reach the receiver.
		SahModel.context.registerReceiver(mHandleMessageReceiver, new IntentFilter("com.ixbevia.knight.chess.RECEIVE_MESSAGE"), Manifest.permission.C2D_MESSAGE, null);
	}

	/**
	 * Method called on received message
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches through getInstance(), the current singleton, not necessarily the
			// instance that registered this receiver; any serializable that is not a ChessCommand
			// is only shown as a toast.
			Serializable obj = intent.getExtras().getSerializable("message");
			if (obj != null) {
				
				if (obj instanceof ChessCommand) {
					getInstance().handleCommand((ChessCommand)obj);
				} else {
					Utils.displayToastMessage(context, "Message received: " + obj.toString());
				}
			}
		}
	};
	
	/*
	 * SINGLETON
	 */
	
	public static GCMPlugin getInstance() {
		// Created and registered on the first call.
		if (plugin == null) {
			plugin = new GCMPlugin();
		}
		return plugin;
	}
	
	public void retrieveUsers() {
		// The spinner shown here is hidden again in displayGCMUsers.
		ProgressBar progressBarAndroidThinking = (ProgressBar)SahModel.context.findViewById(R.id.progressBarAndroidThinking);
		if (progressBarAndroidThinking != null) progressBarAndroidThinking.setVisibility(View.VISIBLE);
		GCMUsersCall call = new GCMUsersCall(SahModel.context);
		SettingsModel.EXECUTOR_SERVICE.execute(call);
	}
	
	public void destroy() {
		SahModel.context.unregisterReceiver(mHandleMessageReceiver);
	}
	
	public boolean sendCommand(ChessCommand cmd, Boolean closeOnFinish) {
		String[] registrationIds = new String[1];
		registrationIds[0] = cmd.getGcmIdTo();
		GCMSendMessageCall call = new GCMSendMessageCall(cmd, registrationIds, SahModel.context);
		call.setCloseOnFinish(closeOnFinish);
		// Called with currentPlayer true, playMove returns before applying a MOVE and skips its
		// STOP branch, so the local side's own command does not replay on its board.
		playMove(cmd, true);
		SettingsModel.EXECUTOR_SERVICE.execute(call);
		// Always returns true; the network send runs later on the executor, and its outcome is not
		// reported here.
		return true;
	}

	public void handleCommand(final ChessCommand cmd) {
		
		// Moves and stops are handled by playMove; the types below fall through it untouched.
		playMove(cmd, false);
		
		if (CommandType.NEW_GAME_REQUEST.equals(cmd.getType())) {

			try {
				
				// Any open game-finished alert is closed first so that the invitation dialog is
				// the one shown.
				if (Utils.gameFinishedAlert != null) {
					try {
						Utils.gameFinishedAlert.cancel();
					} catch (Exception e) {
						
					}
					Utils.gameFinishedAlert = null;
				}
				
				pDialog.hide();
				AlertDialog.Builder builder = new AlertDialog.Builder(SahModel.context);
				builder.setTitle(SahModel.context.getResources().getString(R.string.accept_game_invitation));
				builder.setMessage(SahModel.context.getResources().getString(R.string.accept_player) + ": " + cmd.getPlayer().getName());
				builder.setCancelable(true);
				// Cancelling the invitation, e.g. with the back button, is answered with a
				// declination.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
					 
					@Override
					public void onCancel(DialogInterface dialog) {
						ChessCommand reply = new ChessCommand();
						reply.setType(CommandType.NEW_GAME_DECLINATION);
						// From and to ids are swapped so the reply goes back to the sender.
						reply.setGcmIdFrom(cmd.getGcmIdTo());
						reply.setGcmIdTo(cmd.getGcmIdFrom());
						sendCommand(reply, false);
					} 
				});
				builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Runnable run = new Runnable() {
							
							@Override
							public void run() {
								if (Utils.alert != null) {
									Utils.dontCancel = true;
									try {
										Utils.alert.cancel();
									} catch (Exception e) {
										// ignore
									}
									Utils.alert = null;
								}
								// The board starts from the challenger's FEN. The local player
								// plays Black and the challenger, who requested as White, becomes
								// player2 and the current player, so White moves first.
								SahModel.getInstance().reset(cmd.getFen());
								SahModel.getInstance().getGame().getPlayer1().setName(getUser().getUsername());
								SahModel.getInstance().getGame().getPlayer1().setWhitePlayer(false);
								SahModel.getInstance().getGame().getPlayer1().setGcmId(getUser().getGcmId());
								SahModel.getInstance().getGame().setPlayer2(cmd.getPlayer());
								SahModel.getInstance().getGame().setCurrentPlayer(SahModel.getInstance().getGame().getPlayer2());
								SahModel.getInstance().getGame().setGameDuration(cmd.getGameDuration());
								SahModel.getInstance().getGame().setPlayOnClock(cmd.isPlayOnClock());
								SahModel.getInstance().getGame().setGameId(cmd.getGameId());
								
								// The acceptance echoes the FEN, game id and clock setting so that
								// both devices set up the same game.
								ChessCommand reply = new ChessCommand();
								reply.setType(CommandType.NEW_GAME_ACCEPTANCE);
								reply.setPlayer(SahModel.getInstance().getGame().getPlayer1());
								reply.setFen(cmd.getFen());
								reply.setGcmIdFrom(cmd.getGcmIdTo());
								reply.setGcmIdTo(cmd.getGcmIdFrom());
								reply.setGameId(cmd.getGameId());
								reply.setPlayOnClock(cmd.isPlayOnClock());
								sendCommand(reply, false);
								
								try {
									SahModel.context.playNewGame(NewGame.CLOUD_GAME, false);
								} catch (Exception e) {
									// ignore
								}
								
							}
						};
						
						// Utils.finishGame also receives run; the runnable is invoked directly
						// only when finishGame returns true.
						if(Utils.finishGame(SahModel.context, false, run)) run.run();
						
					}
				});
				builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChessCommand reply = new ChessCommand();
						reply.setGcmIdFrom(cmd.getGcmIdTo());
						reply.setGameId(cmd.getGameId());
						reply.setGcmIdTo(cmd.getGcmIdFrom());
						reply.setType(CommandType.NEW_GAME_DECLINATION);
						sendCommand(reply, false);
					}
				});
				AlertDialog acceptPlayer = builder.create();
				acceptPlayer.show();
			} catch (Exception e) {
				// ignore
			}
			
		} else if (CommandType.NEW_GAME_ACCEPTANCE.equals(cmd.getType())) {
			
			// Requester side: the local player is White and the current player, and the game id
			// comes from the acceptance so later moves match it.
			Runnable run = new Runnable() {
				
				@Override
				public void run() {
					try {
						waitingForResponseDialog.hide();
						SahModel.getInstance().reset(cmd.getFen());
						SahModel.getInstance().getGame().getPlayer1().setName(getUser().getUsername());
						SahModel.getInstance().getGame().getPlayer1().setWhitePlayer(true);
						SahModel.getInstance().getGame().getPlayer1().setGcmId(getUser().getGcmId());
						SahModel.getInstance().getGame().setCurrentPlayer(SahModel.getInstance().getGame().getPlayer1());
						SahModel.getInstance().getGame().setPlayer2(cmd.getPlayer());
						SahModel.getInstance().getGame().setGameId(cmd.getGameId());
						Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.request_accepted));
						SahModel.context.playNewGame(NewGame.CLOUD_GAME, false);
					} catch (Exception e) {
						// ignore
					}
				}
			};
			
			if(Utils.finishGame(SahModel.context, false, run)) run.run();
			
		} else if (CommandType.NEW_GAME_DECLINATION.equals(cmd.getType())) {

			try {
				// Closes the waiting dialog opened by requestOnlineGame.
				waitingForResponseDialog.hide();
				Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.request_declined));
			} catch (Exception e) {
				// ignore
			}
			
		} else if (CommandType.CHAT_MESSAGE.equals(cmd.getType())) {
			
			// The incoming chat line is appended to the shared chat adapter with the sender's name
			// and the arrival time.
			DiscussArrayAdapter adapter = ChatModel.getInstance().getAdapter();
			OneComment cmt = new OneComment(true, cmd.getMessage());
			cmt.timestamp = (new Date()).getTime();
			cmt.username = cmd.getPlayer().getName();
			cmt.left = false;
			adapter.add(cmt);
			
		}
	}
	
	public void displayGCMUsers(final SahMatActivity activity, final List<GCMUser> gcmUsers) {
		
		// Stored before anything else so that getView and the click handler can read it.
		this.users = gcmUsers;
		
		ProgressBar progressBarAndroidThinking = (ProgressBar)activity.findViewById(R.id.progressBarAndroidThinking);
		// Hides the spinner shown by retrieveUsers.
		if (progressBarAndroidThinking != null) progressBarAndroidThinking.setVisibility(View.INVISIBLE);
		
		if (gcmUsers.size() == 0) {
			Utils.displayToastMessage(activity, activity.getResources().getString(R.string.no_online_gcm_users));
		} else {
		
			ArrayAdapter<GCMUser> adapter = 
					new ArrayAdapter<GCMUser>(activity, android.R.layout.select_dialog_item, android.R.id.text1, users) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
   
				    /// Inflate the row layout for this user
				    View v = ((LayoutInflater)this.getContext()
				            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				            .inflate(R.layout.gcm_user_row, null);
					
					GCMUser user = users.get(position);
	   
				    TextView tv = (TextView)v.findViewById(R.id.nameTextView);
				   
				    // For example, user "knight" with rating 1500 and 42 games shows as
				    // "knight\n[1500 / 42]".
				    String usernameString = user.getUsername() + "\n[" + user.getRating() + " / " + user.getGamesPlayed() + "]";
				    
				    tv.setText(usernameString);
				   
				    ImageView imageView = (ImageView)v.findViewById(R.id.pictureView);
				    
				    Map<String, Bitmap> map = CacheModel.getInstance().getCacheBitmaps();
				    // Pictures are cached by username; on a miss, GCMPictureCall fetches one on
				    // the executor and is given the ImageView to fill.
				    if (map.containsKey(user.getUsername())) {
				    	imageView.setImageBitmap(map.get(user.getUsername()));
				    } else {
				    	GCMPictureCall call = new GCMPictureCall(user.getUsername(), imageView, activity);
						SettingsModel.EXECUTOR_SERVICE.execute(call);
				    }
				    
				   
				    ImageView sexImageView = (ImageView)v.findViewById(R.id.sexImageView);
				   
				    // Gender is compared case-insensitively; any other value leaves the default
				    // icon.
				    if (user.getGender() != null) {
				   
					    if ("male".equals(user.getGender().toLowerCase())) {
					        sexImageView.setImageResource(R.drawable.male_icon);
					    }
					    else
					    if ("female".equals(user.getGender().toLowerCase())) {
					        sexImageView.setImageResource(R.drawable.female_icon);
				   
					    }
				    }
				   
				    TextView activityTextView = (TextView)v.findViewById(R.id.activityTextView);
				   
				    if (user.getDetails() != null && user.getDetails().length() > 0) {
				    	// Enum.valueOf needs getActivity to match a constant name exactly and
				    	// throws otherwise; non-empty details add the " against " suffix.
				    	activityTextView.setText(ActivityEnum.valueOf(user.getActivity()).getMessage() + " against " + user.getDetails());
				    } else {
				    	activityTextView.setText(ActivityEnum.valueOf(user.getActivity()).getMessage());
				    }
				    		
				    /// the view must be returned to our activity
				    return v;
				   
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.play_online_google_clud) + ":");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Tapping a user without a GCM id does nothing.
					if (users.get(item).getGcmId() != null) {
						requestOnlineGame(users.get(item).getGcmId());
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	public void requestOnlineGame(String gcmId) {
		String[] registrationIds = new String[1];
		registrationIds[0] = gcmId;
		
		ChessCommand cmd = new ChessCommand();
		cmd.setType(CommandType.NEW_GAME_REQUEST);
		// The duration comes from the current game and the clock flag from the settings; the
		// requester always offers to play White.
		cmd.setGameDuration(SahModel.getInstance().getGame().getGameDuration());
		cmd.setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
		cmd.setFen(getFen());
		cmd.setGcmIdFrom(getUser().getGcmId());
		cmd.setGcmIdTo(registrationIds[0]);
		// A random UUID becomes the game id that the acceptance and all later moves and stops must
		// carry.
		cmd.setGameId(UUID.randomUUID().toString());
		Player player = new Player(getUser().getUsername());
		player.setGcmId(getUser().getGcmId());
		player.setWhitePlayer(true);
		cmd.setPlayer(player);
		sendCommand(cmd, false);
		
		try {
			waitingForResponseDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_response));
			// Cancelling the waiting dialog only closes it; no message is sent to the peer.
			waitingForResponseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			waitingForResponseDialog.show();
		} catch (Exception e) {
			// ignore
		}
		
		// Stores the same clock flag that was sent, so both sides agree once the game starts.
		SahModel.getInstance().getGame().setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
	}

	/**
	 * Getter of the property <tt>loggedUser</tt>
	 * @return  Returns the loggedUser.
	 */
	private User getUser() {
		// The logged-in user supplies the local name and GCM id for requests and replies.
		return SettingsModel.getInstance().getLoggedUser();
	}

}
