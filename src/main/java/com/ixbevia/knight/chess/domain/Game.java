/*
 * Holds the state of one chess game: the two players, the side to move, an ordered move list and a
 * cursor (selectedIndex) that counts how many of those moves are applied on the shown board. Most
 * queries scan only the moves before the cursor, so stepping back through the history changes
 * their answers. Board squares, clocks and the UI context come from the SahModel singleton. A
 * separate engine Board is loaded from the FEN built here, and engine searches run on a thread
 * pool and hand their move back to the UI thread. Resignation or timeout appends a result-only
 * move and may publish the game.
 */
package com.ixbevia.knight.chess.domain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.calls.PublishGameCall;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.components.ChessClock;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.ChessUtil;
import com.ixbevia.knight.chess.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mediocre.board.Board;
import mediocre.board.Evaluation;
import mediocre.engine.Engine;
import mediocre.engine.Engine.LineEval;

public class Game {

	/**
	 * Shared by every game. Values 1 and 2 lead to the same Engine.search call, and any other
	 * value is passed as the fifth search argument; value 1 also suppresses the landscape ad
	 * request in playComputer.
	 */
	public static int COMPUTER_TIME = 1;
	private String gameId;
	private Player winner;
	private Player currentPlayer;
	private Player player1;
	private Player player2;
	private ArrayList<Move> moves = new ArrayList<Move>();
	/**
	 * Moves at indices below this are in effect on the board; later entries stay in the list for
	 * forward navigation, which is why the scans below stop at this index rather than at
	 * moves.size().
	 */
	private int selectedIndex=0;
	private int gameDuration = 15;
	/**
	 * Only changed through setResign; resignGame does not touch it.
	 */
	private boolean resign;
	private boolean timeout;
	private NewGame gameType;
	private int eval;
	private Board board = new Board();
	/**
	 * Per-game pool used for engine work (computer moves and hints); publishing uses
	 * SettingsModel.EXECUTOR_SERVICE instead.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();
	Map<String, String> map = new LinkedHashMap<String, String>();
	/**
	 * When set, getPgnGameString returns this text instead of building it from the moves.
	 */
	private String pgnGameString;
	private boolean playOnClock;
	/**
	 * Puzzle length in full moves; isSolved compares twice this value with the applied half-move
	 * count.
	 */
	private Integer mateIn;
	private AlertDialog timeoutDialog;
	private Boolean published;
	
	/**
	 * Player1 starts as White and moves first. setGameDuration also writes the static
	 * ChessClock.GAME_DURATION, so constructing a Game resets the clock length for the whole app.
	 */
	public Game() {
		selectedIndex = 0;
		winner = null;
		moves = new ArrayList<Move>();
		gameId = UUID.randomUUID().toString();		
		published = false;
		
		//white and black players		
		player1 = new Player("White");
		player2 = new Player("Black");		
		player1.setWhitePlayer(true);
		player2.setWhitePlayer(false);

		//new game player is white
		currentPlayer = player1;
		setGameDuration(SettingsModel.getInstance().getGameDuration()); 
		setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
		
		board.setupStart();	
	}
	
	/**
	 * Toggle between players
	 */
	public void togglePlayer() {
		// Compares by reference, so currentPlayer must be one of the two player objects or the
		// toggle always lands on player1.
		if (currentPlayer == player1) {
			currentPlayer = player2;
		} else {
			currentPlayer = player1;
		}
	}

	/**
	 * A checkmate flag on any applied move counts, not only on the last one; moving the cursor
	 * back before that move makes this false again.
	 */
	public boolean isSahMat() {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isCheckmate()) {
				return true;
			}
		}
		return false;
	}

	public boolean isPat() {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isPat()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDraw() {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isDraw()) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Reads the per-move timeout flags, unlike isTimeout, which returns the field set by timeOut.
	 */
	public boolean isTimeout2() {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isTimeout()) {
				return true;
			}
		}
		return false;		
	}
	
	public boolean isEndGame() {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isEndGame()) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Decides whether Black may still castle toward column 2 or 6. History rejects it if any Black
	 * castle or king move was applied, or if a black rook moved from the corner column matching
	 * the requested side; a rook leaving column 7 blocks only column 6, for example. The board
	 * check then needs the matching rook in its corner on row 0 and the king on (0, 4).
	 */
	public boolean isBlackRokadaValid(Move move) {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isCastle() && Move.isFigureBlack(moves.get(i).getMovedFigure())) {
				return false;
			} else if (moves.get(i).getMovedFigure() == R.drawable.bk) {
				return false;
			} else if (moves.get(i).getMovedFigure() == R.drawable.br
					&& ((moves.get(i).getColumn() == 0 && move.getNewColumn() == 2) || (moves.get(i).getColumn() == 7 && move.getNewColumn() == 6))) {
				return false;
			}
		}
		
		if (move.getNewColumn() == 2 && SahModel.getInstance().getFigure(0, 0) != R.drawable.br) {
			return false;
		} else if (move.getNewColumn() == 6 && SahModel.getInstance().getFigure(0, 7) != R.drawable.br) {
			return false;
		} else if (SahModel.getInstance().getFigure(0, 4) == R.drawable.bk) {		
			return true;
		}
		
		return false;		
	}

	/**
	 * Mirror of isBlackRokadaValid for White, using row 7 as White's back rank and the white king
	 * and rook drawables.
	 */
	public boolean isWhiteRokadaValid(Move move) {
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).isCastle() && Move.isFigureWhite(moves.get(i).getMovedFigure())) {
				return false;
			} else if (moves.get(i).getMovedFigure() == R.drawable.wk) {
				return false;
			} else if (moves.get(i).getMovedFigure() == R.drawable.wr
					&& ((moves.get(i).getColumn() == 0 && move.getNewColumn() == 2) || (moves.get(i).getColumn() == 7 && move.getNewColumn() == 6))) {
				return false;
			}
		}
		
		if (move.getNewColumn() == 2 && SahModel.getInstance().getFigure(7, 0) != R.drawable.wr) {
			return false;
		} else if (move.getNewColumn() == 6 && SahModel.getInstance().getFigure(7, 7) != R.drawable.wr) {
			return false;
		} else if (SahModel.getInstance().getFigure(7, 4) == R.drawable.wk) {		
			return true;
		}
		
		return false;
	}

	/**
	 * Moves whose destroyed figure equals R.drawable.selector are skipped, so that value marks a
	 * move without a capture; the rest are split by the colour of the captured piece.
	 */
	public ArrayList<Integer> getDestroyedFigures(boolean white) {
		ArrayList<Integer> figures = new ArrayList<Integer>();
		for (int i=0; i<selectedIndex; i++) {
			if (moves.get(i).getDestroyedFigure() != R.drawable.selector && Move.isFigureWhite(moves.get(i).getDestroyedFigure()) && white) {
				figures.add(moves.get(i).getDestroyedFigure());
			} else if (moves.get(i).getDestroyedFigure() != R.drawable.selector && Move.isFigureBlack(moves.get(i).getDestroyedFigure()) && !white) {
				figures.add(moves.get(i).getDestroyedFigure());
			}
		}
		return figures;
	}

	/**
	 * Swaps only the references; currentPlayer and the white flags stay as they are, so afterwards
	 * player1 may be Black, which is why getTags and publishGame test isWhitePlayer.
	 */
	public void switchPlayers() {
		Player p = player1;
		player1 = player2;
		player2 = p;
	}
	
	/**
	 * resignPlayer is the loser and is matched by reference. If it is neither player, winner keeps
	 * its previous value, so it must already be non-null or the colour check below throws.
	 */
	public void resignGame(Player resignPlayer) {		
		if (resignPlayer == player1) {
			winner = player2;			
		} else if (resignPlayer == player2) {		
			winner = player1;					
		}
		
		// A result-only move with index 0 carries the PGN result; it is appended at the end of the
		// list and the cursor jumps past it so the result counts as applied.
		Move move = new Move(0);
		move.setEndGame(true);
		
		if (winner.isWhitePlayer()) {
			move.setResult("1-0");
		} else {
			move.setResult("0-1");
		}
		move.postProcessPGN();		
		moves.add(move);
		setSelectedIndex(moves.size());
		
		// Publishing needs a logged-in user and portal settings, and happens only for cloud and
		// computer games.
		if (SettingsModel.getInstance().getLoggedUser() != null && SettingsModel.getInstance().getPortalSettings() != null) {						
			if (NewGame.CLOUD_GAME.equals(getGameType())) {				
				publishGame();
			} else if (NewGame.COMPUTER.equals(getGameType())) {
				publishGame();
			}
		} 		
		
		SahModel.getInstance().getBlackClock().stop();
		SahModel.getInstance().getWhiteClock().stop();		
	}

	/**
	 * The timeout flag is set before resignGame so any publishing or result logic that reads it
	 * already sees it. Any earlier timeout dialog is cancelled first so only one stays open, and
	 * the game then switches to analysis mode.
	 */
	public void timeOut(Player resignPlayer) {		
		timeout = true;
		resignGame(resignPlayer);
		if (timeoutDialog != null) {
			timeoutDialog.cancel();
			timeoutDialog = null;
		}
		timeoutDialog = Utils.displayGameFinishedMessage(SahModel.context, SahModel.context.getResources().getString(R.string.time_out) + " " + winner.getName() + " " + SahModel.context.getResources().getString(R.string.win));
		setGameType(NewGame.ANALIZE);
	}

	/**
	 * On timeout the winner is the player not on move, taken from the game held by SahModel, which
	 * matches this object only when this is the model's current game. Without timeout the winner
	 * is cleared; no result move is recorded here.
	 */
	public void finish(boolean timeout) {			
		if (timeout) {
			Player other = player1;
			if (SahModel.getInstance().getGame().getCurrentPlayer() == player1) {
				other = player2;			
			}
			winner = other;					
		} else {
			winner = null;
		}
		 
		SahModel.getInstance().getWhiteClock().stop();
		SahModel.getInstance().getBlackClock().stop();		
	}

	/**
	 * Publish game to chess cloud 
	 */
	public void publishGame() {
		// Games with a FEN string in SahModel (set-up positions) are never published.
		if (SahModel.getInstance().getFenString() != null) {
			return;
		}		
		
		com.ixbevia.knight.chess.common.Game normalGame = new com.ixbevia.knight.chess.common.Game();
		normalGame.setKey(getGameId());
		normalGame.setCategory("Chess Cloud");
		normalGame.setPgn(getPgnGameString());
		normalGame.setDescription(getTagString());
		// The published record always lists White as player1 and Black as player2, whatever the
		// order of the fields here.
		if (player1.isWhitePlayer()) {
			normalGame.setPlayer1(getPlayer1().getName());
			normalGame.setPlayer2(getPlayer2().getName());					
		} else {
			normalGame.setPlayer1(getPlayer2().getName());
			normalGame.setPlayer2(getPlayer1().getName());								
		}
		
		normalGame.setResult(getResult());

		PublishGameCall publishGameCall = new PublishGameCall(normalGame, this, SahModel.context);
		SettingsModel.EXECUTOR_SERVICE.execute(publishGameCall);
	}
	
	/**
	 * Turns getTags into PGN tag lines with the Game tag overridden, for example [Game "Chess
	 * cloud game"] then [White "White"], one per line. The trailing newline is cut off; the check
	 * is true whenever at least one tag was written.
	 */
	private String getTagString() {		
		Map<String, String> map = getTags();		
		map.put("Game", "Chess cloud game");
		StringBuffer tagSaveString = new StringBuffer();
		for (String name : map.keySet()) {
			tagSaveString.append("[" + name + " \"" + map.get(name) + "\"]" + "\n");
		}
		
		if (tagSaveString.toString().contains("]")) {
			tagSaveString = new StringBuffer(tagSaveString.substring(0, tagSaveString.length()-1));
		}
		
		return tagSaveString.toString();
	}

	public int getGameDuration() {
		return gameDuration;
	}
	
	/**
	 * Minutes are converted to milliseconds for the clock: 15 gives 15 * 1000 * 60 = 900000.
	 */
	public void setGameDuration(int gameDuration) {
		this.gameDuration = gameDuration;
		ChessClock.GAME_DURATION = gameDuration * 1000 * 60;
	}
	
	public boolean isWhitePlay() {
		return currentPlayer.isWhitePlayer();
	}

	public NewGame getGameType() {
		return gameType;
	}

	public void setGameType(NewGame gameType) {
		this.gameType = gameType;
	}

	public Player getCurrentPlayer() {
		return currentPlayer;
	}

	public void setCurrentPlayer(Player currentPlayer) {
		this.currentPlayer = currentPlayer;
	}

	public Player getPlayer1() {
		return player1;
	}

	public void setPlayer1(Player player1) {
		this.player1 = player1;
	}

	public Player getPlayer2() {
		return player2;
	}

	public void setPlayer2(Player player2) {
		this.player2 = player2;
	}

	public Player getWinner() {
		return winner;
	}
	
	/**
	 * With no winner set this returns player1.
	 */
	public Player getLooser() {
		return player1 == winner ? player2 : player1;
	}
	
	public void setWinner(Player winner) {
		this.winner = winner;
	}

	public ArrayList<Move> getMoves() {
		return moves;
	}

	public void setMoves(ArrayList<Move> moves) {
		this.moves = moves;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int selectedPos) {		
		this.selectedIndex = selectedPos;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
		
	/**
	 * Resignation and draws are not included; only the timeout field, checkmate and stalemate
	 * flags end the game here.
	 */
	public boolean isFinished() {
		return timeout || isSahMat() || isPat();
	}
	
	/**
	 * play all moves till end from current move, and set last board position after
	 * the last move
	 */
	public void goToEnd() {
		// Replays forward one move at a time through SahModel.play and advances the cursor. It
		// looks at the following move before each step and halts when that move has a result text,
		// so the cursor never runs onto a result-only move.
		for (int i=selectedIndex; i < moves.size() - 1; i++) {
			if (moves.get(i+1).getResult().length() > 0) {
				break;
			}			
			SahModel.getInstance().play(i, false);
			selectedIndex = selectedIndex + 1;
		}
	}
	
	public void goToStart() {
		// If the last applied move is a result-only move, the cursor steps over it without
		// undoing, since it changed no squares.
		if (selectedIndex > 0 && moves.get(selectedIndex - 1).getResult().length() > 0) {
			selectedIndex = selectedIndex - 1;
		}
		// Undoes applied moves newest first, so each undo sees the board as it stood after that
		// move.
		for (int i=selectedIndex - 1; i >= 0; i--) {
			SahModel.getInstance().play(i, true);
		}		
		selectedIndex = 0;		
	}

	/**
	 * Whites' moves (even indices) get a move number and blacks' a space. For example index 0
	 * gives "1. e4", index 1 " e5" and index 2 " 2. Nf3". A move with empty PGN text writes its
	 * result instead, which is how "1-0" ends the string.
	 */
	public String toPGNGame() {
		StringBuffer pgnMove = new StringBuffer();
		for (int i=0; i<selectedIndex; i++) {
			if (i == 0) {
				pgnMove.append((i / 2 + 1) + ". ");
			} else if (i%2 == 0) {
				pgnMove.append(" " + (i / 2 + 1) + ". ");				
			} else {
				pgnMove.append(" ");								
			}
			if (moves.get(i).getPGNMove().length() == 0) {
				pgnMove.append(moves.get(i).getResult());
			} else {
				pgnMove.append(moves.get(i).getPGNMove());
			}
		}
		return pgnMove.toString();
	}
	
	public Map<String, String> getTags() {
		// Insertion order gives Game, White, Black, then Result. The Result tag is added only when
		// the last move in the list has one.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Game", "New game");
		if (player1.isWhitePlayer()) {
			map.put("White", player1.getName());
			map.put("Black", player2.getName());			
		} else {
			map.put("White", player2.getName());
			map.put("Black", player1.getName());						
		}
		if (getResult().length() > 0) {
			map.put("Result", getResult());
		}
		return map;
	}
	
	public String getResult() {
		// Reads the last move in the list, not the one at the cursor, so a result stays visible
		// while browsing earlier moves.
		return moves.size() == 0 ? "" : moves.get(moves.size()-1).getResult();
	}
	
	/**
	 * Builds the FEN string from SahModel's squares. Row 0 is written first, so it becomes the
	 * eighth rank. Empty squares are counted, and the count is flushed before a piece or at column
	 * 7. For example, a row with a rook at column 0 and a king at column 4 gives "r3k3". Each row
	 * ends with "/".
	 */
	public String getFEN() {
		StringBuffer fenBuffer = new StringBuffer();
		int counter = 0;
		for (int i=0; i<=7; i++) {
			for (int j=0; j<=7; j++) {
				String flag = ChessUtil.getFigureFANFlag(SahModel.getInstance().getFigure(i, j));
				if (flag.length() == 0) {
					counter = counter + 1;
				}
				if (j == 7) {
					if (flag.length() == 0) {
						fenBuffer.append(counter);
					} else {
						if (counter > 0) {
							fenBuffer.append(counter);
						}
						fenBuffer.append(flag);
					}
					fenBuffer.append("/");
					counter = 0;
				} else {
					if (flag.length() != 0) {
						if (counter > 0) {
							fenBuffer.append(counter);
							counter = 0;
						}
						fenBuffer.append(flag);
					}
				}
			}
		}
		// Removes the "/" written after the last row.
		fenBuffer.delete(fenBuffer.length() - 1, fenBuffer.length());
		
		String fenPlayer=null;
		if (isWhitePlay()) {
			fenPlayer = "w";
		} else {
			fenPlayer = "b";
		}
		String fenCastleWK = "", fenCastleWQ = "", fenCastleBK = "", fenCastleBQ = "";
		String halfMove = String.valueOf(getHalfMove());
		// Full-move number from applied half-moves: after 3 half-moves, 3 / 2 + 1 = 2.
		String fullMove = String.valueOf((selectedIndex / 2 + 1));
		// Dummy moves with target columns 6 and 2 query the kingside and queenside castling
		// checks.
		Move moveK = new Move(0);
		moveK.setNewColumn(6);
		Move moveQ = new Move(0);
		moveQ.setNewColumn(2);
		if (isWhiteRokadaValid(moveK)) {			
			fenCastleWK = "K";
		}
		if (isWhiteRokadaValid(moveQ)) {			
			fenCastleWQ = "Q";
		}
		if (isBlackRokadaValid(moveK)) {			
			fenCastleBK = "k";
		}
		if (isBlackRokadaValid(moveQ)) {			
			fenCastleBQ = "q";
		}
		String fenCastle = fenCastleWK + fenCastleWQ + fenCastleBK + fenCastleBQ;
		if (fenCastle.length() == 0) {
			fenCastle = "-";
		}
		
		String fenEnPassant = "";
		// Only a pawn that moved exactly two rows yields a target square, placed on the row it
		// passed over. For example, a pawn going from row 1 to row 3 gives row 2 at the
		// destination column.
		if (selectedIndex > 0) {
			Move lastMove = moves.get(selectedIndex - 1);
			if (lastMove.getMovedFigure() == R.drawable.bp || lastMove.getMovedFigure() == R.drawable.wp) {
				if (lastMove.getNewRow() - lastMove.getRow() == 2) {				
					fenEnPassant = ChessUtil.getChessCoords(lastMove.getNewColumn(), lastMove.getRow() + 1);
				} else if (lastMove.getNewRow() - lastMove.getRow() == -2) {
					fenEnPassant = ChessUtil.getChessCoords(lastMove.getNewColumn(), lastMove.getRow() - 1);
				}
			}
		}		
		if (fenEnPassant.length() == 0) {
			fenEnPassant = "-";
		}
		
		fenBuffer.append(" ").append(fenPlayer).append(" ").append(fenCastle).append(" ").append(fenEnPassant).append(" ").append(halfMove).append(" ").append(fullMove);
		
		return fenBuffer.toString();		
	}

	public void refreshBoard() {
		// Must run after the squares in SahModel change, since evaluation and searches read only
		// this engine board.
		board.inputFen(getFEN());
	}
	
	/**
	 * If evaluation fails, the label shows "---" and the stored eval keeps its previous value.
	 */
	public void calculateEval() {
		try {
			setEval(Evaluation.evaluate(board));
		} catch (Exception e) {			
			if (SahModel.context.getEvalTextView() != null) {
				SahModel.context.getEvalTextView().setText(SahModel.context.getResources().getString(R.string.evaluation) + ": " + "---");
			}
		}
	}
	
	public int getEval() {
		return eval;
	}

	/**
	 * Updates the evaluation label, when present, before storing the value.
	 */
	public void setEval(int eval) {
		if (SahModel.context.getEvalTextView() != null) {
			SahModel.context.getEvalTextView().setText(SahModel.context.getResources().getString(R.string.evaluation) + ": " + eval);
		}
		this.eval = eval;
	}
	
	/**
	 * Returns true at once while the move arrives later. The board grid is disabled and the
	 * navigation buttons hidden so the user cannot act while the engine runs; closeThinking
	 * restores them. The background task waits 600 ms, shows the progress bar, searches, waits 500
	 * ms and then plays the first move of the returned line on the UI thread.
	 */
	public boolean playComputer() {
		final GridView gridview = (GridView) SahModel.context.findViewById(R.id.gridview);
		final ImageButton buttonPrevious = (ImageButton) SahModel.context.findViewById(R.id.buttonPrevious);
		final ImageButton buttonNext = (ImageButton) SahModel.context.findViewById(R.id.buttonNext);
		
		if (gridview != null) {
			gridview.setEnabled(false);
		}
		if (buttonPrevious != null) {
			buttonPrevious.setVisibility(View.INVISIBLE);
		}
		if (buttonNext != null) {
			buttonNext.setVisibility(View.INVISIBLE);
		}
		
		if (SahModel.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && COMPUTER_TIME != 1) {
			SahModel.context.getBkcAdView().requestAd();
		}

		//execute computer move in thread		
		executorService.execute(new Runnable() {
			public void run() {
				try {	
					Thread.sleep(600);
					SahModel.context.runOnUiThread(new Runnable() {
						public void run() {
							ProgressBar progressBarAndroidThinking = (ProgressBar) SahModel.context.findViewById(R.id.progressBarAndroidThinking);
							if (progressBarAndroidThinking != null) {
								progressBarAndroidThinking.setVisibility(View.VISIBLE);
							}
						}
					});
					
					LineEval line;
					try {
						if (Game.COMPUTER_TIME == 1) {
							line = Engine.search(board, 1, 0, 0, 0, false);
						} else if (Game.COMPUTER_TIME == 2) {
							line = Engine.search(board, 1, 0, 0, 0, false);							
						} else {
							line = Engine.search(board, 0, 0, 0, COMPUTER_TIME, false);
						}						
					} catch (Exception e) {
						// On search failure the controls are restored and an error is shown, and
						// the task ends without playing a move.
						SahModel.context.runOnUiThread(new Runnable() {							
							public void run() {
								closeThinking();
								// Releases the orientation lock.
								SahModel.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								Utils.displayAlertMessage(SahModel.context, SahModel.context.getResources().getString(R.string.unknown_error));
							}
						});						
						return;
					}					

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {						
					}
					
							
					// The first entry of the engine's line is the move to play; it is converted
					// before switching to the UI thread.
					final Move move = mediocre.board.Move.getMove(line.line[0]);										

					SahModel.context.runOnUiThread(new Runnable() {						
						public void run() {
							closeThinking();
							if (SettingsModel.getInstance().isVibration()) {
								try {
									Vibrator vibrator = (Vibrator) SahModel.context.getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(100);
								} catch(Exception e) {									
								}								
							}
							ChessUtil.playMove(SahModel.context, move);							
							SahModel.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					});
				} catch (Exception e) {
					SahModel.context.runOnUiThread(new Runnable() {						
						public void run() {
							closeThinking();
						}
					});
					SahModel.context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}			
		});
	
		return true;
	}
	
	/**
	 * Reverses the UI changes made by playComputer and also hides the ad when in landscape.
	 */
	private void closeThinking() {
		ProgressBar progressBarAndroidThinking = (ProgressBar) SahModel.context.findViewById(R.id.progressBarAndroidThinking);
		GridView gridview = (GridView) SahModel.context.findViewById(R.id.gridview);
		ImageButton buttonPrevious = (ImageButton) SahModel.context.findViewById(R.id.buttonPrevious);
		ImageButton buttonNext = (ImageButton) SahModel.context.findViewById(R.id.buttonNext);

		if (progressBarAndroidThinking != null) {
			progressBarAndroidThinking.setVisibility(View.INVISIBLE);
		}
		if (SahModel.context != null && SahModel.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SahModel.context.getBkcAdView().hideAd(false);
		}					
		if (gridview != null) {
			gridview.setEnabled(true);
		}
		if (buttonPrevious != null) {
			buttonPrevious.setVisibility(View.VISIBLE);
		}
		if (buttonNext != null) {
			buttonNext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uses a fixed fifth search argument of 10 regardless of COMPUTER_TIME. The first move of the
	 * line is handed to markRecommendedMove on the UI thread, and any failure is dropped without a
	 * message.
	 */
	public void recommendMove() {		
		//compute recommended move in thread		
		executorService.execute(new Runnable() {
			public void run() {
				try {	
					LineEval line = Engine.search(board, 0, 0, 0, 10, false);
							
					final Move move = mediocre.board.Move.getMove(line.line[0]);	

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}

					SahModel.context.runOnUiThread(new Runnable() {						
						public void run() {									
							SahModel.context.markRecommendedMove(move);																								
						}
					});					
				} catch (IOException e) {
				} catch (Exception e) {}					
			}			
		});			
	}

	/**
	 * Counts applied moves backward from the cursor until a capture or a pawn move. For example, a
	 * pawn move followed by a knight move and a bishop move gives 2.
	 */
	public int getHalfMove() {
		int counter = 0;
		for (int i=selectedIndex - 1; i >= 0; i--) {
			if (moves.get(i).isCaptured() || moves.get(i).getMovedFigure() == R.drawable.bp
					|| moves.get(i).getMovedFigure() == R.drawable.wp) {
				break;
			}
			counter = counter + 1;
		}
		return counter;
	}
	
	public String getPgnGameString() {
		return pgnGameString == null ? toPGNGame() : pgnGameString;
	}

	public void setPgnGameString(String pgnGameString) {
		this.pgnGameString = pgnGameString;
	}

	public boolean isPlayOnClock() {
		return playOnClock;
	}

	public void setPlayOnClock(boolean playOnClock) {
		this.playOnClock = playOnClock;
	}
	
	/**
	 * Shows the matching message and returns true for the first draw rule that holds; it does not
	 * record a result move. Insufficient material needs no pawns, queens or rooks, and either at
	 * most one minor piece per side or exactly two knights against a bare king. For example, king
	 * and knight against king and bishop is a draw, but king, bishop and knight against king is
	 * not.
	 */
	public boolean checkDraw() {	
		int wb = SahModel.getInstance().getFigureCount(R.drawable.wb);
		int wn = SahModel.getInstance().getFigureCount(R.drawable.wn);
		int wp = SahModel.getInstance().getFigureCount(R.drawable.wp);
		int wq = SahModel.getInstance().getFigureCount(R.drawable.wq);
		int wr = SahModel.getInstance().getFigureCount(R.drawable.wr);
		int bb = SahModel.getInstance().getFigureCount(R.drawable.bb);
		int bn = SahModel.getInstance().getFigureCount(R.drawable.bn);
		int bp = SahModel.getInstance().getFigureCount(R.drawable.bp);
		int bq = SahModel.getInstance().getFigureCount(R.drawable.bq);
		int br = SahModel.getInstance().getFigureCount(R.drawable.br);
		
		//INSUFFICIENT MATERIAL
		if (wp == 0 && wq == 0 && wr == 0 && bp == 0 && bq == 0 && br == 0 &&  
				((wn + wb < 2 && bn + bb < 2) ||
						(wn == 2 && wb == 0 && bn + bb == 0) ||
						(bn == 2 && bb == 0 && wn + wb == 0))) {
			Utils.displayGameFinishedMessage(SahModel.context, SahModel.context.getResources().getString(R.string.draw_insufficient_material));			
		} else if (getHalfMove() >= 100) { //FIFTY MOVE RULE: 50 moves of each side		
			Utils.displayGameFinishedMessage(SahModel.context, SahModel.context.getResources().getString(R.string.draw_fifty_move_rule));
		} else if (checkThreefoldRepetition()) { //THREE FOLD REPETITION
			Utils.displayGameFinishedMessage(SahModel.context, SahModel.context.getResources().getString(R.string.draw_threefold_repetition));			
		} else {
			return false;
		}
				
		return true;		
	}
	
	/**
	 * Needs selectedIndex of at least 6 and reads moves.get(selectedIndex), so the list must hold
	 * a move at the cursor. Each compared move must exactly reverse the one two plies earlier,
	 * with the same figure and swapped positions. At selectedIndex 6 that checks 6 against 4, 4
	 * against 2 and 2 against 0 for one side, and 5 against 3 and 3 against 1 for the other.
	 */
	private boolean checkThreefoldRepetition() {
		if (selectedIndex >= 6) {
			for (int i=0; i<3; i++) {
				if (moves.get(selectedIndex - i*2).getNewPosition() != moves.get(selectedIndex - i*2 - 2).getPosition() ||
						moves.get(selectedIndex - i*2).getPosition() != moves.get(selectedIndex - i*2 - 2).getNewPosition() || 
						moves.get(selectedIndex - i*2).getMovedFigure() != moves.get(selectedIndex - i*2 - 2).getMovedFigure()) {
					return false;
				}
				if (i < 2 && 
						(moves.get(selectedIndex - i*2 - 1).getNewPosition() != moves.get(selectedIndex - i*2 - 3).getPosition() ||
						moves.get(selectedIndex - i*2 - 1).getPosition() != moves.get(selectedIndex - i*2 - 3).getNewPosition() ||
						moves.get(selectedIndex - i*2 - 1).getMovedFigure() != moves.get(selectedIndex - i*2 - 3).getMovedFigure())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public Integer getMateIn() {
		return mateIn;
	}

	public void setMateIn(Integer mateIn) {
		this.mateIn = mateIn;
	}
	
	/**
	 * Three-way puzzle result, and mateIn must be set or unboxing throws. It is true when mate
	 * comes within mateIn * 2 half-moves, false once that count is reached without mate or the
	 * game ended otherwise, and null while the puzzle is still open. With mateIn 2, mate at index
	 * 3 gives true, index 4 without mate gives false, and index 2 gives null.
	 */
	public Boolean isSolved() {		
		if (isSahMat() && getMateIn() * 2 >= selectedIndex) {
			return true;
		} else if (getMateIn() * 2 <= selectedIndex || isEndGame()) {
			return false;
		}		
		return null;
	}
	
	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public Boolean getPublished() {
		return published;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public boolean isResign() {
		return resign;
	}

	public void setResign(boolean resign) {
		this.resign = resign;
	}
}
