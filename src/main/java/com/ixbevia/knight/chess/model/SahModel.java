package com.ixbevia.knight.chess.model;

import com.facebook.android.Facebook;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.components.ChessClock;
import com.ixbevia.knight.chess.domain.FEN;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.ChessAction;
import com.ixbevia.knight.chess.enums.NewGame;

import java.util.ArrayList;

/**
 * The board screen's state: 64 squares of drawable ids (index row*8+column, row 0 = rank 8), the
 * current Game, the two seat clocks (white clock = player1, black clock = player2) and the
 * Facebook session.
 */
public class SahModel {
	static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w";
	// The app id is not in the sources; the build owner puts the registered one here.
	private static final String FACEBOOK_APP_ID = "";

	public static SahMatActivity context;
	public static double screenWidth;
	public static double screenHeight;
	public static Integer cacheTableWidth;
	public static ChessAction lastAction;
	private static SahModel instance;

	public final Facebook facebook;
	private final int[] board = new int[64];
	private final int[] selectedFlags = new int[64];
	private final ChessClock whiteClock;
	private final ChessClock blackClock;
	private Game game;
	// player1 at the start of the game; whiteClock keeps this player's time.
	private Player firstPlayer;
	private String fenString;

	private SahModel() {
		whiteClock = new ChessClock(context);
		blackClock = new ChessClock(context);
		facebook = new Facebook(FACEBOOK_APP_ID);
		// A fresh process has to know the saved session, or the Facebook auto-login never runs.
		String token = SettingsModel.getInstance().getFacebookToken();
		if (token != null && token.length() > 0) {
			facebook.setAccessToken(token);
			facebook.setAccessExpires(SettingsModel.getInstance().getFacebookTokenExpiration());
		}
	}

	// Executor threads (auto-login) can ask first, so creation is synchronized.
	public static synchronized SahModel getInstance() {
		if (instance == null) {
			instance = new SahModel();
			instance.reset(null);
		}
		return instance;
	}

	/**
	 * Board side in pixels: the shorter screen side scaled by the table-size percentage, cut to a
	 * multiple of 8 so the cells fill it.
	 */
	public static int getTableWidth() {
		if (cacheTableWidth == null) {
			int w = (int) (Math.min(screenWidth, screenHeight) * SettingsModel.getInstance().getTableSize() / 100);
			cacheTableWidth = w - w % 8;
		}
		return cacheTableWidth;
	}

	/**
	 * New game from fen (null or blank = standard start, white to move); fen is kept as the game's
	 * start position. Both clocks stop at zero.
	 */
	public void reset(String fen) {
		whiteClock.stop();
		whiteClock.setTime(0L);
		blackClock.stop();
		blackClock.setTime(0L);
		fenString = fen == null || fen.trim().length() == 0 ? null : fen.trim();
		FEN f = new FEN(fenString == null ? START_FEN : fenString);
		for (int i = 0; i < 64; i++) {
			board[i] = f.getFields()[i];
			selectedFlags[i] = 0;
		}
		game = new Game();
		String playerName = SettingsModel.getInstance().getPlayerName();
		if (playerName != null && playerName.length() > 0) {
			game.getPlayer1().setName(playerName);
		}
		firstPlayer = game.getPlayer1();
		if (!f.isWhitePlay()) {
			game.setCurrentPlayer(game.getPlayer2());
		}
		lastAction = null;
		// new Game() set the engine up for the standard start only.
		if (fenString != null) {
			game.refreshBoard();
		}
	}

	/**
	 * Stores move at index moveID (dropping that entry and all after it) and plays it on the board.
	 * The side to move stays: the caller hands the turn over.
	 */
	public void moveFigure(Move move, int moveID) {
		ArrayList<Move> moves = game.getMoves();
		while (moves.size() > moveID) {
			moves.remove(moves.size() - 1);
		}
		moves.add(move);
		apply(move);
	}

	/**
	 * Replays (undo false) or takes back (undo true) move index and hands the turn over. A result
	 * marker (origin = target) changes nothing.
	 */
	public Move play(int index, boolean undo) {
		Move move = game.getMoves().get(index);
		if (move.getPosition() == move.getNewPosition()) {
			return move;
		}
		if (undo) {
			int to = move.getNewPosition();
			board[move.getPosition()] = move.getMovedFigure();
			if (move.isAnPasan()) {
				board[to] = R.drawable.empty;
				board[move.getRow() * 8 + move.getNewColumn()] = move.getDestroyedFigure();
			} else {
				board[to] = move.getDestroyedFigure();
			}
			if (move.isCastle()) {
				moveRook(move, true);
			}
		} else {
			apply(move);
		}
		game.togglePlayer();
		return move;
	}

	// Records the moved and taken piece from the board (replayed moves were never executed), then
	// moves: en passant takes the pawn beside the origin, promotion puts the derived figure.
	private void apply(Move move) {
		int from = move.getPosition(), to = move.getNewPosition();
		move.setMovedFigure(board[from]);
		move.setDestroyedFigure(board[to] == R.drawable.selector ? R.drawable.empty : board[to]);
		if (move.isAnPasan()) {
			int victim = move.getRow() * 8 + move.getNewColumn();
			move.setDestroyedFigure(board[victim]);
			board[victim] = R.drawable.empty;
		}
		board[to] = move.isPromote() ? move.getDerivedFigure() : board[from];
		board[from] = R.drawable.empty;
		if (move.isCastle()) {
			moveRook(move, false);
		}
	}

	// King to column 6: rook h <-> f; king to column 2: rook a <-> d.
	private void moveRook(Move move, boolean undo) {
		int rowStart = move.getRow() * 8;
		int corner = rowStart + (move.getNewColumn() == 6 ? 7 : 0), inner = rowStart + (move.getNewColumn() == 6 ? 5 : 3);
		int from = undo ? inner : corner, to = undo ? corner : inner;
		board[to] = board[from];
		board[from] = R.drawable.empty;
	}

	/**
	 * Stops both clocks and, in a game played on the clock, starts the one of the seat to move.
	 */
	public void toggleClocks() {
		whiteClock.stop();
		blackClock.stop();
		if (game.isPlayOnClock()) {
			(game.getCurrentPlayer() == game.getPlayer1() ? getWhiteClock() : getBlackClock()).start();
		}
	}

	public boolean isWhitePlay() {
		return game.isWhitePlay();
	}

	// Only two people sharing the device turn the board; the adapters and the tap handler rely on it.
	public boolean isAutoRotate() {
		return SettingsModel.getInstance().isAutoRotate() && NewGame.HUMAN.equals(game.getGameType());
	}

	public int getCount() {
		return 64;
	}

	public Integer getItem(int position) {
		return board[position];
	}

	public int getFigure(int row, int column) {
		return board[row * 8 + column];
	}

	public void setFigure(int row, int column, int figure) {
		board[row * 8 + column] = figure;
	}

	public int getFigureCount(int figure) {
		int n = 0;
		for (int f : board) {
			if (f == figure) {
				n++;
			}
		}
		return n;
	}

	public int[] getSelectedFlags() {
		return selectedFlags;
	}

	public Game getGame() {
		return game;
	}

	public String getFenString() {
		return fenString;
	}

	public void setFenString(String fenString) {
		this.fenString = fenString;
	}

	// The clock of seat player1 (the header binds it so). Auto-rotate swaps the seats, and each
	// clock stays with its player.
	public ChessClock getWhiteClock() {
		return game.getPlayer1() == firstPlayer ? whiteClock : blackClock;
	}

	public ChessClock getBlackClock() {
		return game.getPlayer1() == firstPlayer ? blackClock : whiteClock;
	}
}
