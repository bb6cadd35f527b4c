/*
 * Uploads a game to "/games/New" when a user is logged in, parses the reply as a Base, and reports
 * the outcome with a toast on the UI thread. On success it also marks the matching domain game as
 * published. With nobody logged in, run does nothing at all and shows no toast.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.Base;
import com.ixbevia.knight.chess.common.Game;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import org.codehaus.jackson.map.ObjectMapper;

public class PublishGameCall implements Runnable {

	private Game game;
	private SahMatActivity context;
	private Base base = null;
	private com.ixbevia.knight.chess.domain.Game chessGame;
	
	/**
	 * The common Game is the upload payload; the domain Game is the local object whose published
	 * flag gets set.
	 */
	public PublishGameCall(Game game, com.ixbevia.knight.chess.domain.Game chessGame, SahMatActivity context) {
		this.context = context;
		this.game = game;
		this.chessGame = chessGame;
	}
	
	@Override
	public void run() {
		// The upload is skipped silently when no user is logged in.
		if (SettingsModel.getInstance().getLoggedUser()!=null) {
			try {
				byte[] result = BKCClient.getInstance().put(game, "/games/New");
				ObjectMapper objectMapper = new ObjectMapper();
				base = objectMapper.readValue(result, Base.class);
			}
			catch (Exception e) {
				// A null result, a network error or bad JSON all become an unsuccessful Base,
				// which leads to the failure toast below.
				base = new Base(false, "");
			}
			
			if (base.getSuccess()) {
				//mark chess game as published
				context.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// chessGame may be null; the success toast is still shown.
							if (chessGame!=null) {
								chessGame.setPublished(true);
							}
							//notify user the publish was successful
							Utils.displayToastMessage(context, context.getResources().getString(R.string.game_published_successfully));
						}
						catch (Exception e) {
							//do nothing
						}
					}
				});
				
			}
			else {
				context.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_publish_game));
						}
						catch (Exception e) {
							//do nothing
						}
					}
				});
			}
		}
	}
}
