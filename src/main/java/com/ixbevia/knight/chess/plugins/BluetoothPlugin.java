/*
 * Runs a two-player chess game over Bluetooth. One shared plugin owns a BluetoothChessService
 * whose messages arrive through a Handler. The Handler deserializes them into ChessCommand objects
 * and routes them to handleCommand. The host side picks a paired or discovered device from a
 * dialog and sends a new-game request as soon as the peer's device name arrives. The joining side
 * waits behind a progress dialog and then accepts or declines. Accepting resets the shared
 * SahModel game from the requester's FEN on both sides, and the service is built in the
 * constructor from whatever SahModel.context holds at that moment.
 */
package com.ixbevia.knight.chess.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.adapters.DiscussArrayAdapter;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.domain.OneComment;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.support.BluetoothChessService;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class BluetoothPlugin extends ChessPlugin {
	
	/**
	 * Created lazily by getInstance. The discovery helpers below also reach the adapter through
	 * this shared instance rather than through this.
	 */
	private static BluetoothPlugin plugin = null;
	/**
	 * Request code passed to startActivityForResult when asking the user to switch Bluetooth on.
	 * onResult interprets the resultCode that comes back for that request.
	 */
	public static int REQUEST_ENABLE_BT = 9001;
	/**
	 * Rows of the device chooser dialogs. Device rows come first, followed by the discover and
	 * make-discoverable action rows. Picking discover removes its row, so make-discoverable stays
	 * last and newly found devices are inserted just before it.
	 */
	private ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
	/**
	 * The chooser dialog currently built. It is replaced on each showing, and hidden when
	 * discovery finds a new device so the list can be rebuilt.
	 */
	private AlertDialog alert;
	/**
	 * ACTION_FOUND receiver, registered in discoverDevice and handed to cancelDiscovery for
	 * unregistering.
	 */
	private BroadcastReceiver mReceiver;
	
	/**
	 * Set from MESSAGE_DEVICE_NAME and shown in the joining side's connected status message.
	 */
	private String mConnectedDeviceName = null;
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * True on the side that chooses a device and sends NEW_GAME_REQUEST, false on the side that
	 * waits for one; start and onResult branch on it.
	 */
	private boolean host;
	
	/**
	 * The no-argument Handler delivers on the looper of the thread that built the plugin. Bytes
	 * this device wrote and bytes it read are both decoded and passed to handleCommand, with
	 * received false for its own writes, so local and remote commands go through one path.
	 */
	private Handler handler = new Handler() {
		
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 1:
        		// Connection state changes need no handling here
	            switch (msg.arg1) {
	            default:
	                break;
	            }
	            break;
        	// A write is treated as a local command, so the player's own moves and chat lines are
        	// applied and displayed the same way as incoming ones.
        	case BluetoothChessService.MESSAGE_WRITE:            
	            byte[] writeBuf = (byte[]) msg.obj;
				Object obj = Utils.bytesToObject(writeBuf);
				if (obj != null) {
					// The cast assumes every non-null decoded object is a ChessCommand.
					ChessCommand cmd = (ChessCommand) obj;
					handleCommand(cmd, false);
				}
	            break;
        	case BluetoothChessService.MESSAGE_READ:
        
	            byte[] readBuf = (byte[]) msg.obj;
	            Object readObj = Utils.bytesToObject(readBuf);
	            if (readObj != null) {
					ChessCommand cmd = (ChessCommand) readObj;
					handleCommand(cmd, true);
	            }
	            break;
        	case BluetoothChessService.MESSAGE_DEVICE_NAME:
	            mConnectedDeviceName = msg.getData().getString("device_name");
	            // On the host, a completed connection immediately triggers the game request; the
	            // joiner only updates its waiting text.
	            if (host) {
	            	requestGame();	            	
	            } else {
	            	try {
	            		pDialog.setMessage(SahModel.context.getResources().getString(R.string.connected_to) + " " + mConnectedDeviceName + "! " + SahModel.context.getResources().getString(R.string.waiting_for_player));
	            	} catch (Exception e) {}
	            }
	            break;
        	case BluetoothChessService.MESSAGE_TOAST:
	            try {
	            	Utils.displayToastMessage(SahModel.context, msg.getData().getString("toast"));
	            } catch (Exception e) {}
	            break;
        	}
        }
	};
	private BluetoothChessService service;
	
	/**
	 * Shows a cancellable waiting dialog, where cancelling stops the service. It then sends
	 * NEW_GAME_REQUEST carrying the current duration, clock setting, FEN, a fresh game id and a
	 * white player named after the local adapter.
	 */
	public void requestGame() {
		try {
			waitingForResponseDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_response));
			waitingForResponseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					stop();
				}
			});
			waitingForResponseDialog.show();
		} catch (Exception e) {}
		
		ChessCommand cmd = new ChessCommand();				
		cmd.setType(CommandType.NEW_GAME_REQUEST);
		cmd.setGameDuration(SahModel.getInstance().getGame().getGameDuration());
		cmd.setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
		cmd.setFen(getFen());
		// The random id identifies this game; the joiner copies it into its own game and echoes it
		// back in NEW_GAME_ACCEPTANCE.
		cmd.setGameId(UUID.randomUUID().toString());
		
		Player player = new Player(mBluetoothAdapter.getName());
		// The requester plays white. The acceptor makes itself black and sets the requester as
		// current player, so white moves first on both boards.
		player.setWhitePlayer(true);
							
		cmd.setPlayer(player);
		sendCommand(cmd);
		// The clock flag is stored locally here because the acceptance branch of handleCommand
		// sets players and game id but not this flag.
		SahModel.getInstance().getGame().setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
	}
	
	public static BluetoothPlugin getInstance() {
		if(plugin == null) {
			plugin = new BluetoothPlugin();
		}
		return plugin;
	}
	
	/**
	 * Every command first goes to playMove, flagged as local when not received. Chat messages are
	 * then appended to the chat adapter. The three game-setup types are acted on only when they
	 * come from the peer, so the requester's own echoed request is ignored here.
	 */
	private void handleCommand(final ChessCommand cmd, boolean received) {
		playMove(cmd, !received);
		if (CommandType.CHAT_MESSAGE.equals(cmd.getType())) {
			DiscussArrayAdapter adapter = ChatModel.getInstance().getAdapter();
			OneComment cmt = new OneComment(true, cmd.getMessage());
			cmt.timestamp = new Date().getTime();
			cmt.username = cmd.getPlayer().getName();
			// Left marks lines this device wrote, right marks lines from the peer.
			cmt.left = !received;
			adapter.add(cmt);
		}		
		if (received) {
			if (CommandType.NEW_GAME_REQUEST.equals(cmd.getType())) {
				try {
					// Any leftover game-finished dialog is closed and cleared before the
					// invitation appears, so the two dialogs do not stack.
					if (Utils.gameFinishedAlert != null) {
						try {
							Utils.gameFinishedAlert.cancel();
						} catch (Exception e) {}
						 Utils.gameFinishedAlert = null;
					}
					pDialog.hide();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SahModel.context);
			
					builder.setTitle(SahModel.context.getResources().getString(R.string.accept_game_invitation));
					builder.setMessage(SahModel.context.getResources().getString(R.string.accept_player) + ": " + cmd.getPlayer().getName());
					builder.setCancelable(true);
					// Backing out of the invitation counts as declining: the peer is told and this
					// side goes back to waiting for a player.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							ChessCommand cmd = new ChessCommand();
							cmd.setType(CommandType.NEW_GAME_DECLINATION);
							sendCommand(cmd);
							try {
								pDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_player));
								pDialog.show();
							} catch (Exception e) {}
						}
					});
					builder.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The game switch is wrapped in a Runnable for
									// Utils.finishGame. When finishGame returns true it is run at
									// once; otherwise only finishGame holds it.
									Runnable run = new Runnable() {										
										@Override
										public void run() {
											// The joiner loads the requester's FEN, becomes black
											// and makes the requester current. It adopts the
											// requester's duration, clock setting and game id,
											// then replies with the same FEN and id.
											SahModel.getInstance().reset(cmd.getFen());											
											
											SahModel.getInstance().getGame().getPlayer1().setName(mBluetoothAdapter.getName());
											SahModel.getInstance().getGame().getPlayer1().setWhitePlayer(false);
											SahModel.getInstance().getGame().setPlayer2(cmd.getPlayer());
											SahModel.getInstance().getGame().setCurrentPlayer(SahModel.getInstance().getGame().getPlayer2());
											SahModel.getInstance().getGame().setGameDuration(cmd.getGameDuration());
											SahModel.getInstance().getGame().setPlayOnClock(cmd.isPlayOnClock());
											SahModel.getInstance().getGame().setGameId(cmd.getGameId());
											
											ChessCommand reply = new ChessCommand();
											reply.setType(CommandType.NEW_GAME_ACCEPTANCE);
											reply.setPlayer(SahModel.getInstance().getGame().getPlayer1());
											reply.setFen(cmd.getFen());
											reply.setGameId(cmd.getGameId());
											sendCommand(reply);
											
											try {
												SahModel.context.playNewGame(NewGame.BLUETOOTH, false);
											} catch (Exception e) {}
										}
									};
									if (Utils.finishGame(SahModel.context, false, run)) {
										run.run();
									}
								}
							});
					
					builder.setNegativeButton(R.string.decline,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ChessCommand cmd = new ChessCommand();
									cmd.setType(CommandType.NEW_GAME_DECLINATION);
									sendCommand(cmd);
									try {
										pDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_player));
										pDialog.show();
									} catch (Exception e) {}
								}
							});
					AlertDialog acceptPlayer = builder.create();
					acceptPlayer.show();
				} catch (Exception e) {}
			} else if (CommandType.NEW_GAME_ACCEPTANCE.equals(cmd.getType())) {
				try {
					// Host side of acceptance. It closes Utils.alert and the waiting dialog, loads
					// the FEN the joiner echoed back, stays white and current, takes the joiner as
					// player 2, and adopts the shared game id.
					Runnable run = new Runnable() {										
						@Override
						public void run() {
							if (Utils.alert != null) {
								// The flag is raised before the alert is cancelled, so whatever
								// reads Utils.dontCancel during that cancel sees it set.
								Utils.dontCancel = true;
								try {
									Utils.alert.cancel();
								} catch (Exception e) {}
								Utils.alert = null;
							}
							waitingForResponseDialog.hide();
							SahModel.getInstance().reset(cmd.getFen());
							
							SahModel.getInstance().getGame().getPlayer1().setName(mBluetoothAdapter.getName());
							SahModel.getInstance().getGame().getPlayer1().setWhitePlayer(true);
							SahModel.getInstance().getGame().setCurrentPlayer(SahModel.getInstance().getGame().getPlayer1());
							SahModel.getInstance().getGame().setPlayer2(cmd.getPlayer());									
							SahModel.getInstance().getGame().setGameId(cmd.getGameId());
							Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.request_accepted));
							SahModel.context.playNewGame(NewGame.BLUETOOTH, false);
						}
					};
					if (Utils.finishGame(SahModel.context, false, run)) {
						run.run();
					}					
				} catch (Exception e) {}
			} else if (CommandType.NEW_GAME_DECLINATION.equals(cmd.getType())) {
				try {
					waitingForResponseDialog.hide();
					Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.request_declined));
				} catch (Exception e) {}		
				// A declined request ends the session on the host. This call sits outside the try,
				// so it still runs when the dialog or toast code throws.
				stop();
			}
		}
		
	}

	/**
	 * Serializes the command and writes it to the service. Returns false and writes nothing when
	 * serialization yields null. Successful writes later reach the handler's MESSAGE_WRITE branch
	 * as local commands.
	 */
	public boolean sendCommand(ChessCommand cmd) {
		byte moveBytes[] = Utils.objectToBytes(cmd);
		if (moveBytes != null) {
			service.write(moveBytes);
			return true; 
		}
		return false;
	}
	
	public void stop() {
		service.stop();
	}
	
	/**
	 * When the adapter is off, this only asks the system to enable it, and onResult continues from
	 * there. Otherwise it clears the device rows and stops any earlier session. The host then
	 * opens the chooser, while the joiner shows a cancellable waiting dialog and starts the
	 * service.
	 */
	public void start() {
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    try {
		    	SahModel.context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		    } catch (Exception e) {}
		} else {
			devices.clear();
			stop();
			if (host) {
				chooseBlueToothPairedDevice(SahModel.context);
			} else {
				try {
					pDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_player));
					pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							stop();
						}
					});
					pDialog.show();
				} catch (Exception e) {}
				service.start();
			}
		}
	}
	
	/**
	 * Continues start after the enable request with the same host or joiner split. RESULT_CANCELED
	 * only shows a toast, and any other result code is ignored.
	 */
	public void onResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			devices.clear();
			if (host) {
				chooseBlueToothPairedDevice(SahModel.context);
			} else {
				try {
					stop();
					pDialog.setMessage(SahModel.context.getResources().getString(R.string.waiting_for_player));
					pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							stop();
						}
					});
					pDialog.show();
				} catch (Exception e) {}
				service.start();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			try {
				Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.bluetooth_not_enabled));
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Restarts the service, lists bonded devices as "name\naddress" rows with the Bluetooth icon,
	 * and appends the two action rows. Discover removes its own row and starts discovery.
	 * Make-discoverable asks the system for 300 seconds of visibility. A device row stops the
	 * service and connects to that device.
	 */
	public void chooseBlueToothPairedDevice(final SahMatActivity activity) {
		try {
			service.stop();
			service.start();
			Set<BluetoothDevice> pairedDevices = BluetoothPlugin.getInstance().getmBluetoothAdapter().getBondedDevices();
			// With no bonded devices, only the two action rows are shown.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					DeviceItem dv = new DeviceItem(device.getName() + "\n" + device.getAddress(), R.drawable.bluetooth);
					dv.setDevice(device);
					devices.add(dv);
				}
			}
				
			devices.add(new DeviceItem(SahModel.context.getResources().getString(R.string.discover_new_devices), R.drawable.empty));
			devices.add(new DeviceItem(SahModel.context.getResources().getString(R.string.make_discoverable_this_device), R.drawable.empty));
			
	    	ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity,
	    			android.R.layout.select_dialog_item, android.R.id.text1, devices) {
	    		public View getView(int position, View convertView, android.view.ViewGroup parent) {
	    			View v = super.getView(position, convertView, parent);
	    			TextView tv = (TextView) v.findViewById(android.R.id.text1);
	    			tv.setTextSize(16);
	    			// Action rows use the empty icon and get no drawable. Device rows get their
	    			// icon with 5dp of padding; at density 2.0 this gives (int)(5*2.0+0.5) = 10
	    			// pixels.
	    			if (devices.get(position).icon != R.drawable.empty) {
		    			tv.setCompoundDrawablesWithIntrinsicBounds(devices.get(position).icon, 0, 0, 0);
		    			final float scale = activity.getResources().getDisplayMetrics().density;
		    			int dp5 = (int) (5 * scale + 0.5f);
		    			tv.setCompoundDrawablePadding(dp5);
	    			}
	    			return v;
	    		};
	    	};
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SahModel.context.getResources().getString(R.string.play_new_game_against));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	// Rows are told apart by comparing their text with the localized action
			    	// labels, so a device whose name and address matched a label would be treated
			    	// as that action.
			    	DeviceItem deviceItem = devices.get(item);
			    	if (SahModel.context.getResources().getString(R.string.discover_new_devices).equals(deviceItem.text)) {
			    		devices.remove(deviceItem);
			    		discoverDevice(activity);
			    	} else if (SahModel.context.getResources().getString(R.string.make_discoverable_this_device).equals(deviceItem.text)) {			    		
				    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);					    	
				        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				        activity.startActivity(discoverableIntent);
			    	} else {
			    		service.stop();
			    		service.connect(deviceItem.getDevice());			    		
			    	}
			    }
			});
			alert = builder.create();
			alert.show();
		} catch (Exception e) {}
	}
	
	/**
	 * Registers the ACTION_FOUND receiver, starts discovery and shows the current list straight
	 * away. Each device reported later is added only if no row already has the same
	 * "name\naddress" text. The open dialog is then hidden and the list shown again with the new
	 * row.
	 */
	public void discoverDevice(final SahMatActivity activity) {
		try {
	    	// Create a BroadcastReceiver for ACTION_FOUND
			mReceiver = new BroadcastReceiver() {
			    public void onReceive(Context context, Intent intent) {
			        String action = intent.getAction();
			        // When discovery finds a device
			        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			            // Get the BluetoothDevice object from the Intent
			            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			            boolean found = false;
			            for(DeviceItem item : devices) {
			            	if ((device.getName() + "\n" + device.getAddress()).equals(item.text)) {
			            		found = true;
			            		break;
			            	}
			            }
			            if (!found) {
				            DeviceItem dv = new DeviceItem(device.getName() + "\n" + device.getAddress(), R.drawable.bluetooth);
				            dv.setDevice(device);
				            // Inserting at size()-1 keeps make-discoverable as the last row. For
				            // example, two paired devices plus the action row give size 3, so the
				            // new device lands at index 2.
				            devices.add(devices.size() - 1, dv);
			            	if (alert != null) {
			    				alert.hide();
				            }
				            showDiscoveredDevices(activity);
			            }
			        }
			    }
			};		
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			activity.registerReceiver(mReceiver, filter);
			BluetoothPlugin.getInstance().getmBluetoothAdapter().startDiscovery();
			showDiscoveredDevices(activity);
		} catch (Exception e) {}
	}
	
	/**
	 * Chooser used while discovery runs, with the same row rendering as the paired-device list.
	 * Cancelling it ends discovery and unregisters the receiver. Make-discoverable reopens the
	 * list after the system prompt, and any other row connects and then ends discovery.
	 */
	public void showDiscoveredDevices(final SahMatActivity activity) {
		try {
	    	ListAdapter adapter = new ArrayAdapter<DeviceItem>(activity,
	    			android.R.layout.select_dialog_item, android.R.id.text1, devices) {
	    		public View getView(int position, View convertView, android.view.ViewGroup parent) {
	    			View v = super.getView(position, convertView, parent);
	    			TextView tv = (TextView) v.findViewById(android.R.id.text1);
	    			tv.setTextSize(16);
	    			if (devices.get(position).icon != R.drawable.empty) {
		    			tv.setCompoundDrawablesWithIntrinsicBounds(devices.get(position).icon, 0, 0, 0);
		    			final float scale = activity.getResources().getDisplayMetrics().density;
		    			int dp5 = (int) (5 * scale + 0.5f);
		    			tv.setCompoundDrawablePadding(dp5);
	    			}
	    			return v;
	    		};
	    	};
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SahModel.context.getResources().getString(R.string.play_new_game_against));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Utils.displayToastMessage(activity, SahModel.context.getResources().getString(R.string.device_discovery_shutdown) + "...");
					cancelDiscovery(activity, BluetoothPlugin.getInstance().getmBluetoothAdapter(), mReceiver);
				}
			});
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	DeviceItem deviceItem = devices.get(item);
			    	if (SahModel.context.getResources().getString(R.string.make_discoverable_this_device).equals(deviceItem.text)) {			    		
				    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);					    	
				        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				        activity.startActivity(discoverableIntent);
				        showDiscoveredDevices(activity);
			    	} else {
			    		service.connect(deviceItem.getDevice());
			    		cancelDiscovery(activity, BluetoothPlugin.getInstance().getmBluetoothAdapter(), mReceiver);
			    	}
			    }
			});
			alert = builder.create();
			alert.show();
		} catch (Exception e) {}
	}
	
	/**
	 * Does nothing when the receiver is null, as before discoverDevice has run. Exceptions from
	 * the adapter or from unregistering, such as a receiver already removed, are swallowed.
	 */
	public static void cancelDiscovery(final SahMatActivity activity, BluetoothAdapter adapter, BroadcastReceiver mReceiver) {
    	if (mReceiver != null) {
    		try {
	    		adapter.cancelDiscovery();
	    		activity.unregisterReceiver(mReceiver);
    		} catch (Exception e) {}
    	}
	}
	
	/**
	 * Public, though getInstance provides the shared copy. The service is bound to
	 * SahModel.context and to this plugin's handler at construction time.
	 */
	public BluetoothPlugin() {
		super();
		this.service = new BluetoothChessService(SahModel.context, handler);
	}
	
	public BluetoothChessService getService() {
		return service;
	}
	
	public BluetoothAdapter getmBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	
	public boolean isHost() {
		return host;
	}
	
	/**
	 * Must be set before start or onResult, because both choose the host or joining path from it.
	 */
	public void setHost(boolean host) {
		this.host = host;
	}

}
