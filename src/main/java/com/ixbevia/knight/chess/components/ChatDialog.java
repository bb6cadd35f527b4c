/*
 * Shows the chat screen for a running game as a dialog: the message list is bound to the given
 * DiscussArrayAdapter, and the send button or the Enter key passes the typed text to sendMessage
 * and clears the field. sendMessage wraps the text in a CHAT_MESSAGE ChessCommand carrying
 * player1's name and the game id. It sends the command through GCMPlugin for cloud games with a
 * logged-in user, or through BluetoothPlugin for bluetooth games, then closes the dialog. The
 * inflated layout is also stored in the static field layout, shared across instances.
 */
package com.ixbevia.knight.chess.components;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.adapters.DiscussArrayAdapter;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.BluetoothPlugin;
import com.ixbevia.knight.chess.plugins.GCMPlugin;
import com.ixbevia.knight.chess.utils.ChessUtil;

public class ChatDialog extends Dialog {
	private String message;
	private DiscussArrayAdapter adapter;
	/**
	 * Static, so each new ChatDialog overwrites it with its own inflated view.
	 */
	public static View layout;
	public ChatDialog(Context context, DiscussArrayAdapter adapter) {
		super(context);
		this.adapter = adapter;
	    LayoutInflater inflater = SahModel.context.getLayoutInflater();
	    View layout = inflater.inflate(R.layout.chat,(ViewGroup) SahModel.context.findViewById(R.id.chatcontainer));
	    ChatDialog.layout = layout;
	    ListView lv = (ListView) layout.findViewById(R.id.messageList);
	    // Always-scroll transcript mode plus selecting the last item keeps the newest message in
	    // view when the dialog opens and as messages arrive.
	    lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    lv.setAdapter(this.adapter);
	    lv.setSelection(adapter.getCount()-1);

	    final EditText messageInputField = (EditText)layout.findViewById(R.id.messageInputField);
	    Button sendMessageButton = (Button)layout.findViewById(R.id.sendMessageButton);
	    Button closeButton = (Button)layout.findViewById(R.id.closeButton);
	    sendMessageButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendMessage(messageInputField.getText().toString());
				messageInputField.setText("");
			}			
	    });
	    closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}	    	
	    });
	    messageInputField.setOnKeyListener(new View.OnKeyListener() {

	    	@Override
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	    // If the event is a key-down event on the "enter" button
	    	    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	    	        (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	    	sendMessage(messageInputField.getText().toString());
	    			messageInputField.setText("");
	    	      // Returning true consumes the Enter key, so the EditText does not also insert a
	    	      // line break.
	    	      return true;
	    	    }
	    	    return false;
	    	}
	    });
	    
	    // requestWindowFeature has to run before setContentView, because Android throws if a
	    // window feature is requested after content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void sendMessage(String message) {
		Game game = SahModel.getInstance().getGame();
		// Null or empty text sends nothing and leaves the dialog open.
		if (message != null && message.length() > 0) {
			ChessCommand cmd = new ChessCommand();
			cmd.setType(CommandType.CHAT_MESSAGE);
			cmd.setMessage(message);
			Player player = new Player();
			player.setName(game.getPlayer1().getName());
			cmd.setPlayer(player);
			cmd.setGameId(game.getGameId());
			// A game of any other type, or a cloud game with no logged user, builds the command
			// but sends it nowhere, and the dialog still closes.
			if (NewGame.CLOUD_GAME.equals(game.getGameType()) && SettingsModel.getInstance().getLoggedUser() != null) {
				cmd.setGcmIdFrom(ChessUtil.getUser().getGcmId());
				cmd.setGcmIdTo(game.getPlayer2().getGcmId());
				GCMPlugin.getInstance().sendCommand(cmd, false);
			} else if (NewGame.BLUETOOTH.equals(game.getGameType())) {
				BluetoothPlugin.getInstance().sendCommand(cmd);
			}
			dismiss();
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		TextView text = (TextView) findViewById(R.id.toast_layout_root).findViewById(R.id.text);
		text.setText(message);
	}

	public DiscussArrayAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(DiscussArrayAdapter adapter) {
		this.adapter = adapter;
	}
}
