/*
 * Runs the main chess board screen. It builds the board, header, clocks and captured-piece grids
 * from the shared game held by SahModel, turns board taps into moves, and steps backward and
 * forward through the move list. A board tap goes through itemClickListener, which marks the legal
 * squares of a selected piece and then hands a chosen move to ChessUtil.chooseFigure or
 * ChessUtil.playMove. playMove here updates the game, sounds, clocks and end-of-game record. Since
 * refresh replaces the whole content view, views are looked up again after every refresh, so the
 * refresh helpers must run after it. SahModel.context points at this activity, and the static
 * firstCall and lastBackPressed last for the whole process.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevia.knight.chess.adapters.DestroyedFiguresAdapter;
import com.ixbevia.knight.chess.adapters.TableAdapter;
import com.ixbevia.knight.chess.calls.AutoLoginFacebookUserCall;
import com.ixbevia.knight.chess.calls.AutoLoginUserCall;
import com.ixbevia.knight.chess.calls.BKCSettingsCall;
import com.ixbevia.knight.chess.calls.PublishActivityCall;
import com.ixbevia.knight.chess.calls.ViewUserProfileCall;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCAdView;
import com.ixbevia.knight.chess.components.ChatDialog;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.ChessAction;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.model.PNGGamesModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.BluetoothPlugin;
import com.ixbevia.knight.chess.plugins.GCMPlugin;
import com.ixbevia.knight.chess.utils.ChessUtil;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.ArrayList;

public class SahMatActivity extends Activity {
	/**
	 * Time in milliseconds of the last back press. It is static, so it survives re-creation of the
	 * activity, and it stays null until the first press.
	 */
	private static Long lastBackPressed;
	/**
	 * True until the first refresh in the process opens the menu. onCreate reads it before its own
	 * refresh clears it, so auto-login is tried only by the first activity instance.
	 */
	private static boolean firstCall = true;
	/**
	 * The piece picked by a board tap, kept between taps so that the next tap can be taken as its
	 * destination; setMove can replace it.
	 */
	private Move move;
	private ImageView imageViewKnight;
	private ImageView emptyViewKnight;
	private TextView evalTextView;
	private BKCAdView bkcAdView;
	/**
	 * Created on the first tap on the black player's name, then reused with a new username on each
	 * later tap.
	 */
	private ViewUserProfileCall viewUserProfileCall;
	
	/**
	 * Kept as shared instances so that showArrows can restore the arrow behaviour after the
	 * buttons were switched to chat and resign in networked games.
	 */
	private View.OnClickListener previousClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			playPrevious();
 		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			playNext();
		}
	};
	
	/**
	 * Opens the chat dialog over the shared chat adapter; showArrows assigns it to the next button
	 * in Bluetooth and cloud games.
	 */
	private View.OnClickListener chatClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ChatDialog dialog = new ChatDialog(SahModel.context, ChatModel.getInstance().getAdapter());
			dialog.show();
	}};
	
	/**
	 * showArrows assigns this to the previous button in networked games; it ends the game through
	 * Utils.finishGame with false as its flag.
	 */
	private View.OnClickListener resignClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.finishGame(SahModel.context, false, null);
	}};
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    bkcAdView = new BKCAdView(this);
	    // The title and full-screen flags are set before refresh calls setContentView, because
	    // Android rejects requestWindowFeature once content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    
	    // SahModel.context is static and other code, including refreshMovesManager here, reaches
	    // this activity through it, so it is set before refresh runs.
	    SahModel.context = this;
	    Utils.setLanguage(SettingsModel.getInstance().getLanguage(), SahModel.context);
	    
	    // Any failure to read the package info is ignored, and the app version is then left unset.
	    try {
	    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	SettingsModel.getInstance(this).setAppVersion(pInfo.versionName);
	    } catch (Exception e) {}
	    
	    // Exactly one background call is queued on the shared executor: password login, Facebook
	    // login, or just loading portal settings. Login is tried only while firstCall is still
	    // true; later instances only load the settings.
	    if(firstCall && SettingsModel.getInstance().isAutoLogIn()) {
	    	User user = new User();
	    	user.setUsername(SettingsModel.getInstance().getUsername());
			user.setPassword(SettingsModel.getInstance().getPassword());
			AutoLoginUserCall call = new AutoLoginUserCall(user, this);
			SettingsModel.EXECUTOR_SERVICE.execute(call);
			
	    }
	    else if(firstCall && SettingsModel.getInstance().isAutoLogInWithFacebook()) {
	    	User user = new User();
	    	user.setUsername(SettingsModel.getInstance().getFacebookId());
			user.setPassword(SettingsModel.getInstance().getFacebookToken());
			AutoLoginFacebookUserCall call = new AutoLoginFacebookUserCall(user, this);
			SettingsModel.EXECUTOR_SERVICE.execute(call);
	    }
	    else {
	    	BKCSettingsCall call = new BKCSettingsCall(this);
			SettingsModel.EXECUTOR_SERVICE.execute(call);
	    }
	    
	    // Builds the screen, and on the first call in the process also opens the main menu.
	    refresh(getResources().getConfiguration());
	    PNGGamesModel.getInstance();
	}
	
	/**
	 * Local clocks stop while the screen is hidden. In Bluetooth and cloud games they are left
	 * running.
	 */
	public void onPause() {
		super.onPause();
		
		NewGame type = SahModel.getInstance().getGame().getGameType();
		if(!(NewGame.BLUETOOTH.equals(type) || NewGame.CLOUD_GAME.equals(type))) {
			SahModel.getInstance().getBlackClock().stop();
			SahModel.getInstance().getWhiteClock().stop();
		}
	}
	
	/**
	 * Two presses within 2500 ms exit. Example: a first press at 10000 ms stores 10000. A press at
	 * 11500 ms sees 12500 > 11500 and calls finish, while a press at 13000 ms just stores a new
	 * time.
	 */
	public void onBackPressed() {
		if (lastBackPressed != null && lastBackPressed + 2500 > System.currentTimeMillis()) {
	    	finish();
	    }
		else {
	    	lastBackPressed = System.currentTimeMillis();
	    	Utils.displayToastMessage(this, getResources().getString(R.string.pres_back_again_to_exit));
	    }
	}
	
	public void onResume() {
		super.onResume();
		
		// SettingsModel.reset runs on every resume, before refresh below rebuilds the screen from
		// the settings.
		SettingsModel.reset();
		
		SahModel.getInstance().facebook.extendAccessTokenIfNeeded(this, null);
		Game game = SahModel.getInstance().getGame();
		NewGame type = game.getGameType();
		// The clock restarts only for timed local games that already have a move: the clock of the
		// seat to move (the white clock is player1's).
		if(type != null && game != null && game.isPlayOnClock() && game.getMoves().size() > 0 && !(NewGame.BLUETOOTH.equals(type) || NewGame.CLOUD_GAME.equals(type))) {
			if(game.getCurrentPlayer() == game.getPlayer1()) {
				SahModel.getInstance().getWhiteClock().start();
			}
			else {
				SahModel.getInstance().getBlackClock().start();
			}
		}
		
		// Rebuilds the whole screen on each resume, so the board shows any change made while
		// another activity was on top.
		refresh(getResources().getConfiguration());
	}
	
	/**
	 * Inflates the portrait or landscape layout and rewires every view and listener, replacing all
	 * views found before. The board grid is then sized to a square of SahModel.getTableWidth()
	 * pixels.
	 */
	public void refresh(Configuration config) {
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.horizontalmain);
	    } else {
	    	setContentView(R.layout.main);
	    }
		
		View rootLayout = findViewById(R.id.rootLayout);
		if(rootLayout != null) {
			rootLayout.setBackgroundColor(SettingsModel.getInstance().getBackgroundColor());
		}
		
		LinearLayout gridlayout = (LinearLayout)this.findViewById(R.id.gridlayout);
		GridView gridview = (GridView) this.findViewById(R.id.gridview);
		// The empty selector drawable hides the grid's own highlight. Square marking is done
		// through the selected flags and the selector drawable in SahModel instead.
		gridview.setSelector(R.drawable.empty);
        gridview.setAdapter(new TableAdapter(this));
        gridview.setAddStatesFromChildren(true);
        gridview.setOnItemClickListener(itemClickListener);
        gridview.setFastScrollEnabled(true);
        gridview.setClipChildren(true);
        
        // The board image follows player1's colour: background when player1 plays white,
        // background1 otherwise. rotate makes the same choice.
        if(SahModel.getInstance().getGame().getPlayer1().isWhitePlayer()) {
        	gridview.setBackgroundResource(R.drawable.background);
        }
        else {
        	gridview.setBackgroundResource(R.drawable.background1);
        }

        final ImageButton buttonPrevious = (ImageButton)this.findViewById(R.id.buttonPrevious);
        final ImageButton buttonNext = (ImageButton)this.findViewById(R.id.buttonNext);
        ImageView menuButton = (ImageView)this.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMenu(SahModel.context);
	 		}
		});
        
        buttonPrevious.setOnClickListener(previousClickListener);
        buttonNext.setOnClickListener(nextClickListener);
        // A long press on next jumps to the last position, and a long press on previous jumps to
        // the first.
        buttonNext.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				goToEnd();
				return false;
			}
		});
        buttonPrevious.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				goToStart();
				return true;
			}
		});
		
		// Both captured-piece grids are display-only: disabled, not clickable and without a scroll
		// bar. refreshDestroyedFigures sets which colour each one shows.
		GridView destroyedWhiteFigures = (GridView) this.findViewById(R.id.destroyedWhiteFigures);
		destroyedWhiteFigures.setAdapter(new DestroyedFiguresAdapter(this, true));
		destroyedWhiteFigures.setVerticalScrollBarEnabled(false);
		destroyedWhiteFigures.setEnabled(false);
		destroyedWhiteFigures.setSelector(R.drawable.empty);
		destroyedWhiteFigures.setClickable(false);
		destroyedWhiteFigures.setFastScrollEnabled(true);
		destroyedWhiteFigures.setClipChildren(true);
		destroyedWhiteFigures.setAddStatesFromChildren(true);
		
		GridView destroyedBlackFigures = (GridView) this.findViewById(R.id.destroyedBlackFigures);
		destroyedBlackFigures.setAdapter(new DestroyedFiguresAdapter(this, false));
		destroyedBlackFigures.setVerticalScrollBarEnabled(false);
		destroyedBlackFigures.setEnabled(false);
		destroyedBlackFigures.setSelector(R.drawable.empty);
		destroyedBlackFigures.setClickable(false);
		destroyedBlackFigures.setFastScrollEnabled(true);
		destroyedBlackFigures.setClipChildren(true);
		destroyedBlackFigures.setAddStatesFromChildren(true);

		refreshHeader();
		showArrows();
		// Flips firstCall to false, so the main menu opens automatically only on the first refresh
		// in the process.
		if(firstCall) {
			firstCall = !firstCall;
			openMenu(this);
		}
		if(SahModel.getInstance().getGame() != null) {
			// When the selected index equals the number of moves, the view is past the last move,
			// so the panel shows the last move instead. For example, with 6 moves and index 6 it
			// shows the move at index 5.
			if(SahModel.getInstance().getGame().getSelectedIndex() == SahModel.getInstance().getGame().getMoves().size()) {
				refreshMovesManager(SahModel.getInstance().getGame().getSelectedIndex() - 1);
			}
			else {
				refreshMovesManager(SahModel.getInstance().getGame().getSelectedIndex());
			}
		}		
		
		// The screen size is read once and cached in SahModel statics; zero means it has not been
		// read yet.
		if(SahModel.screenHeight == 0) {
			SahModel.screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
		if(SahModel.screenWidth == 0) {
			SahModel.screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		}
		
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		
		// Width and height both take the table width, which keeps the board square.
		params.width=SahModel.getTableWidth(); 
		params.height=SahModel.getTableWidth();
		gridview.setLayoutParams(params);
		
		ViewGroup.LayoutParams gridlayoutParams = gridlayout.getLayoutParams();
		gridlayout.measure(100, 100);
		gridview.measure(100, 100);
		// In portrait the board's container takes the board width as its height and wraps its
		// width; in landscape it is the other way round.
		if(Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			gridlayoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
			gridlayoutParams.height=SahModel.getTableWidth();
		}
		else {
			gridlayoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			gridlayoutParams.width=SahModel.getTableWidth();
		}
		gridlayout.setLayoutParams(gridlayoutParams);
		
		// An ad is requested only when the screen is not in landscape.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			bkcAdView.requestAd();
		}
	}
	
	/**
	 * Routes every finish() call on this activity, including the back button and the Exit menu
	 * item, through Utils.finishGame with true. forceStop is the path that really closes the
	 * activity, through callBeforeClose and super.finish.
	 */
	public void finish() {
		Utils.finishGame(this, true, null);
	}
	
	public void forceStop() {
		callBeforeClose();
		super.finish();
	}
	
	/**
	 * Ends the whole process, not only this activity.
	 */
	public void destroyApplication() {
		System.exit(0);	
	}
	
	/**
	 * selectedIndex is the index of the next move to play. Nothing happens at the end of the list,
	 * or during a Bluetooth or cloud game that has no winner yet.
	 */
	public void playNext() {
		Game game = SahModel.getInstance().getGame();
		if(game.getSelectedIndex() >= game.getMoves().size() || ((NewGame.BLUETOOTH.equals(game.getGameType()) || NewGame.CLOUD_GAME.equals(game.getGameType())) && game.getWinner() == null)) {
			return;
		}
		// The move is applied and shown in the moves panel before the index moves past it.
		Move move = SahModel.getInstance().play(game.getSelectedIndex(), false);
		refreshMovesManager(game.getSelectedIndex());
		game.setSelectedIndex(game.getSelectedIndex() + 1);
		
		// Against the computer or in a problem, the reply is played in the same step. Example:
		// with 4 moves and index 0, moves 0 and 1 are both played, leaving index 2. The reply is
		// skipped when the first move ends the game or no move follows it.
		if((NewGame.COMPUTER.equals(game.getGameType()) || NewGame.SOLVE_PROBLEM.equals(game.getGameType())) && !move.isEndGame() && 
				game.getSelectedIndex() < game.getMoves().size()) {
			move = SahModel.getInstance().play(game.getSelectedIndex(), false);
			refreshMovesManager(game.getSelectedIndex());
			game.setSelectedIndex(game.getSelectedIndex() + 1);
		}
		
		// The sound follows the last move played: castle; capture when the destroyed figure is a
		// real piece rather than the selector or empty drawable; otherwise a plain move.
		if(move.isCastle()) {
			Utils.playCastle();
		}
		else if(move.getDestroyedFigure() != R.drawable.selector && move.getDestroyedFigure() != R.drawable.empty) {
			Utils.playCapture();
		}
		else {
			Utils.playMove();
		}
			
		clearFilters();
		refreshDestroyedFigures();
		// Clocks switch sides only in unfinished timed games outside analysis mode.
		if(!game.isFinished() && SahModel.getInstance().getGame().isPlayOnClock() && !NewGame.ANALIZE.equals(game.getGameType())) {
			SahModel.getInstance().toggleClocks();
		}
		// Stepping rotates the board only in human-versus-human games that have not timed out.
		if(SahModel.getInstance().isAutoRotate() && !game.isTimeout() && NewGame.HUMAN.equals(game.getGameType())) {
			rotate();
		}
		showArrows();
		SahModel.lastAction = ChessAction.NEXT_MOVE;
		// When another move follows, it is checked as a possible end-of-game record, so reaching
		// the end shows the result message.
		if(game.getSelectedIndex() < game.getMoves().size()) {
			checkIfGameIsFinished(game.getSelectedIndex());
		}
		// Marks the last move's squares with an animated redraw, then slides the turn indicator.
		filterLastMove(move);
		animateKnight();
		if(SettingsModel.getInstance().isRecognizeGame()) {
			ChessUtil.displayCurrentOpening();
		}
	}
	
	/**
	 * At index 0 there is nothing to take back; an unfinished Bluetooth or cloud game is blocked
	 * as in playNext.
	 */
	public void playPrevious() {
		Game game = SahModel.getInstance().getGame();
		if(game.getSelectedIndex() < 1 || ((NewGame.BLUETOOTH.equals(game.getGameType()) || NewGame.CLOUD_GAME.equals(game.getGameType())) && game.getWinner() == null)) {
			return;
		}
		// Stepping back from a checkmate clears the winner, so play can go on from the earlier
		// position. Timeouts and Bluetooth games keep their winner.
		if(game.isSahMat() && !game.isTimeout() && !NewGame.BLUETOOTH.equals(game.getGameType())) {
			game.setWinner(null);
		}
		// The index is lowered first, and play is called with true to undo the move at the new
		// index.
		game.setSelectedIndex(game.getSelectedIndex() - 1);
		Move move = SahModel.getInstance().play(game.getSelectedIndex(), true);
		
		// Against the computer or in a problem, an odd index after the first undo means the view
		// sits inside a move pair, so a second undo reaches the pair's start. Example: index 2
		// undoes move 1 and becomes 1; 1 is odd, so move 0 is undone and the index becomes 0.
		if((NewGame.COMPUTER.equals(game.getGameType()) || NewGame.SOLVE_PROBLEM.equals(game.getGameType())) && game.getSelectedIndex() > 0 && game.getSelectedIndex() % 2 == 1) {
			game.setSelectedIndex(game.getSelectedIndex() - 1);
			move = SahModel.getInstance().play(game.getSelectedIndex(), true);
		}
		if(move.isCastle()) {
			Utils.playCastle();
		}
		else if(move.getDestroyedFigure() != R.drawable.selector && move.getDestroyedFigure() != R.drawable.empty) {
			Utils.playCapture();
		}
		else {
			Utils.playMove();
		}
		
		clearFilters();
		refreshDestroyedFigures();
		// The panel refresh comes after the undo, so it shows the move just taken back, which is
		// now the next move.
		refreshMovesManager(game.getSelectedIndex());
		if(!game.isFinished() && game.isPlayOnClock() && !NewGame.ANALIZE.equals(game.getGameType())) {
			SahModel.getInstance().toggleClocks();
		}
		if(SahModel.getInstance().isAutoRotate() && !game.isTimeout() && NewGame.HUMAN.equals(game.getGameType())) {
			rotate();
		}
		showArrows();
		SahModel.lastAction = ChessAction.PREVIOUS_MOVE;
		filterLastMove(move);
		animateKnight();
	}
	
	/**
	 * Whatever index game.goToEnd leaves, it is lowered by one only while the moves panel
	 * refreshes, then restored. Example: from index 8 the panel shows move 7, and the index
	 * returns to 8.
	 */
	public void goToEnd() {
		Game game = SahModel.getInstance().getGame();
		game.goToEnd();
		SahModel.lastAction = ChessAction.MOVE_TO_END;
		// The board is redrawn without animation because it jumps across many moves at once.
		refreshTable(false);
		refreshDestroyedFigures();
		game.setSelectedIndex(game.getSelectedIndex() - 1);
		refreshMovesManager(game.getSelectedIndex());
		game.setSelectedIndex(game.getSelectedIndex() + 1);
		
		showArrows();
		clearFilters();
	}
	
	/**
	 * The index is raised by one only while the board table is redrawn. It is lowered again before
	 * the captured pieces and the moves panel refresh, so those two use the index game.goToStart
	 * left.
	 */
	public void goToStart() {
		Game game = SahModel.getInstance().getGame();
		game.goToStart();
		SahModel.lastAction = ChessAction.MOVE_TO_START;
		showArrows();
		game.setSelectedIndex(game.getSelectedIndex() + 1);
		refreshTable(false);
		game.setSelectedIndex(game.getSelectedIndex() - 1);
		refreshDestroyedFigures();
		refreshMovesManager(game.getSelectedIndex());
		clearFilters();
	}
	
	/**
	 * Handles a rotation without re-creating the activity. The language is applied again, the
	 * screen is rebuilt for the new orientation, and the board container is then turned back into
	 * place.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Utils.setLanguage(SettingsModel.getInstance().getLanguage(), SahModel.context);
		refresh(newConfig);
		// The pivot is half of the shorter screen side and is used for both x and y. For example,
		// a 480x800 display gives a pivot of 240.
		int pivot;

	    LinearLayout gridlayout = (LinearLayout)this.findViewById(R.id.gridlayout);
	    Display display = getWindow().getWindowManager().getDefaultDisplay();
	    if(display.getWidth() > display.getHeight()) {
	    	pivot = display.getHeight()/2;
	    }
	    else{
	    	pivot = display.getWidth()/2; 
	    }
	    
	    RotateAnimation anim = null;
	    // On a move into landscape or an undefined orientation the board starts at 90 degrees;
	    // into portrait or square it starts at -90. In both cases it turns to 0 over 500 ms.
	    if(Utils.getOrientation() == Configuration.ORIENTATION_UNDEFINED ||
	       Utils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    	anim = new RotateAnimation(90, 0, pivot, pivot);	 
	    }
	    if(Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT ||
	       Utils.getOrientation() == Configuration.ORIENTATION_SQUARE) {
	    	anim = new RotateAnimation(-90, 0, pivot, pivot);
	    }
	    anim.setDuration(500);
	    anim.setInterpolator(new AccelerateDecelerateInterpolator());
	    gridlayout.startAnimation(anim);
	    super.onConfigurationChanged(newConfig);
	}
	
	public void refreshHeader() {
		// The knight and evaluation views are read again here because refresh replaced the layout
		// they came from.
		imageViewKnight = (ImageView)findViewById(R.id.imageViewKnight);
		emptyViewKnight = (ImageView)findViewById(R.id.emptyViewKnight);
		evalTextView = (TextView)findViewById(R.id.evalTextView);
		
		// SahModel keeps a single view for each clock and moves it from the old layout into the
		// new one. Android refuses to add a view that still has a parent, so the old container is
		// emptied first.
		if(SahModel.getInstance().getWhiteClock().getParent() != null) {
			((LinearLayout)SahModel.getInstance().getWhiteClock().getParent()).removeAllViews();
		}
		if(SahModel.getInstance().getBlackClock().getParent() != null) {
			((LinearLayout)SahModel.getInstance().getBlackClock().getParent()).removeAllViews();
		}
		LinearLayout whiteClock = (LinearLayout)findViewById(R.id.whiteClock);
		LinearLayout blackClock = (LinearLayout)findViewById(R.id.blackClock);
		whiteClock.removeAllViews();
		// The clocks are added only for timed games; otherwise their slots stay empty.
		if(SahModel.getInstance().getGame().isPlayOnClock()) {
			whiteClock.addView(SahModel.getInstance().getWhiteClock());
		}
		blackClock.removeAllViews();
		if(SahModel.getInstance().getGame().isPlayOnClock()) {
			blackClock.addView(SahModel.getInstance().getBlackClock());
		}
		
		String whiteText = SahModel.getInstance().getGame().getPlayer1().getName();
		String blackText = SahModel.getInstance().getGame().getPlayer2().getName();
		
		// Names longer than 20 characters are cut to their first 20 characters plus "...". A
		// 25-character name therefore shows 20 characters and the dots.
		if(whiteText.length() > 20) {
			whiteText = whiteText.subSequence(0, 20) + "...";
		}
		if(blackText.length() > 20) {
			blackText = blackText.subSequence(0, 20) + "...";
		}
		TextView textViewWhite = (TextView)findViewById(R.id.textViewWhite);
		// Timed games show the clock's formatted time on a second line under the name.
		textViewWhite.setText(whiteText + (SahModel.getInstance().getGame().isPlayOnClock() ? "\n" + 
				SahModel.getInstance().getWhiteClock().getFormatedTime() : ""));
		// Each clock is bound to a label and a seat: the white clock to player1 and the black
		// clock to player2, whatever colours those seats hold.
		SahModel.getInstance().getWhiteClock().setTextView(textViewWhite);
		SahModel.getInstance().getWhiteClock().setPlayer(SahModel.getInstance().getGame().getPlayer1());
		
		TextView textViewBlack = (TextView)findViewById(R.id.textViewBlack);
		textViewBlack.setText(blackText + (SahModel.getInstance().getGame().isPlayOnClock() ? "\n" + 
				SahModel.getInstance().getBlackClock().getFormatedTime() : ""));
		SahModel.getInstance().getBlackClock().setTextView(textViewBlack);
		SahModel.getInstance().getBlackClock().setPlayer(SahModel.getInstance().getGame().getPlayer2());
		
		
		// "View profile page" features
		textViewBlack.setOnClickListener(new View.OnClickListener() {
			
			// Opens the black player's profile through a background call. This happens only in
			// cloud and computer games, with portal settings loaded and a name set.
			public void onClick(View v) {
				Game game = SahModel.getInstance().getGame();
				BKCSettings settings = SettingsModel.getInstance().getPortalSettings();
				if(game == null || settings == null || 
						(!NewGame.CLOUD_GAME.equals(game.getGameType()) && !NewGame.COMPUTER.equals(game.getGameType()))
						|| game.getPlayer2().getName() == null) {
					return;

				}
				if(viewUserProfileCall == null) {
					viewUserProfileCall = new ViewUserProfileCall(game.getPlayer2().getName(), SahModel.context);
				}
				else {
					viewUserProfileCall.setUsername(game.getPlayer2().getName());
				}
				
				SettingsModel.EXECUTOR_SERVICE.execute(viewUserProfileCall);
			}
		 });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the reply to the Bluetooth enable request is handled; its result code and intent go
		// to BluetoothPlugin.
		if(requestCode == BluetoothPlugin.REQUEST_ENABLE_BT) {
			BluetoothPlugin.getInstance().onResult(resultCode, data);
		}
	}
	
	/**
	 * The menu key opens the same dialog as the menu button. Returning false keeps the system
	 * options menu from showing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		openMenu(this);
        return false;
    }
    
	public void solveProblem(String fen, Integer mateIn) {
		// Resets the board to the given FEN and starts problem mode without a clock, keeping the
		// mate-in count.
		SahModel.getInstance().reset(fen);
		Game game = SahModel.getInstance().getGame();
		game.setGameType(NewGame.SOLVE_PROBLEM);
		game.setPlayOnClock(false);
		game.setMateIn(mateIn);
		// Game.COMPUTER_TIME is static, so 5000 also applies to later computer games until another
		// value is set. playNewGame labels that value "Android (Hard)".
		Game.COMPUTER_TIME = 5000;
		refreshDestroyedFigures();
		refreshMovesManager(game.getSelectedIndex());
		refreshTable(false);
		showArrows();
		
		game.getPlayer2().setName("Android");
		refreshHeader();
		
		// The solving activity is published and stored only for a logged-in user.
		if(SettingsModel.getInstance().getLoggedUser() != null) {
			PublishActivityCall call = new PublishActivityCall(ActivityEnum.SOLVING_CHESS_PROBLEMS,
					SettingsModel.getInstance().getLoggedUser().getUsername(), 
					SettingsModel.getInstance().getLoggedUser().getName(),
					"");
			SettingsModel.EXECUTOR_SERVICE.execute(call);
			SettingsModel.getInstance().setLastActivity(ActivityEnum.SOLVING_CHESS_PROBLEMS);
		}
	}
	
	public void playNewGame(NewGame newGame, boolean goToEnd) {
		// The screen is rebuilt first, so the refresh helpers below find fresh views.
		refresh(getResources().getConfiguration());
		
		Game game = SahModel.getInstance().getGame();
		game.setGameType(newGame);
		// Bluetooth and cloud games leave the clock setting as it is. For a logged-in user they
		// publish the activity with the opponent's name and store it as the last activity.
		if(NewGame.BLUETOOTH.equals(newGame) || NewGame.CLOUD_GAME.equals(newGame)) {
			if(SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = null;
				if(NewGame.BLUETOOTH.equals(newGame)) {
					call = new PublishActivityCall(ActivityEnum.PLAYING_THROUGH_BLUETOOTH_AGAINST,
							SettingsModel.getInstance().getLoggedUser().getUsername(), 
							SettingsModel.getInstance().getLoggedUser().getName(),
							SahModel.getInstance().getGame().getPlayer2().getName());
					SettingsModel.EXECUTOR_SERVICE.execute(call);
					SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_THROUGH_BLUETOOTH_AGAINST);
					SettingsModel.getInstance().setLastActivityDetails(SahModel.getInstance().getGame().getPlayer2().getName());
				}
				else if(NewGame.CLOUD_GAME.equals(newGame)) {
					call = new PublishActivityCall(ActivityEnum.PLAYING_ONLINE_AGAINST,
							SettingsModel.getInstance().getLoggedUser().getUsername(), 
							SettingsModel.getInstance().getLoggedUser().getName(),
							SahModel.getInstance().getGame().getPlayer2().getName());
					SettingsModel.EXECUTOR_SERVICE.execute(call);
					SettingsModel.getInstance().setLastActivity(ActivityEnum.PLAYING_ONLINE_AGAINST);
					SettingsModel.getInstance().setLastActivityDetails(SahModel.getInstance().getGame().getPlayer2().getName());
				}
				
			}
		}
		else if(NewGame.ANALIZE.equals(newGame)){
			game.setPlayOnClock(false);
			
			if(SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.ANALYZING_GAMES, 
						SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(), "");
				SettingsModel.EXECUTOR_SERVICE.execute(call);
				SettingsModel.getInstance().setLastActivity(ActivityEnum.ANALYZING_GAMES);
			}
		}
		else {
			// All remaining types take the clock from settings; COMPUTER switches it off again
			// further down.
			game.setPlayOnClock(SettingsModel.getInstance().isPlayOnClock());
		}
		refreshDestroyedFigures();
		refreshMovesManager(game.getSelectedIndex());
		refreshTable(false);
		showArrows();
		
		// The game jumps to its last position and then playNext runs; playNext returns at once
		// when the index is already at the end.
		if(goToEnd) {
			goToEnd();
			playNext();
		}
		
		// Player1 takes the logged-in username, and the computer is labelled by COMPUTER_TIME: 1
		// is Easy, 2 is Normal, any other value is Hard.
		if(NewGame.COMPUTER.equals(newGame)) {
			
			if(SettingsModel.getInstance().getLoggedUser() != null) {
				game.getPlayer1().setName(SettingsModel.getInstance().getLoggedUser().getUsername());
			}
			if(Game.COMPUTER_TIME == 1) {
				game.getPlayer2().setName("Android (Easy)");
			}
			else if(Game.COMPUTER_TIME == 2) {
				game.getPlayer2().setName("Android (Normal)");
			}
			else
				game.getPlayer2().setName("Android (Hard)");
			game.setPlayOnClock(false);
			refreshHeader();
			// When the player to move is not white, the computer is asked to move straight away.
			if(!game.getCurrentPlayer().isWhitePlayer()) {
				game.playComputer();
			}
		}
	}
	
	/**
	 * Builds the main menu dialog. The order of the items must match the case numbers in the click
	 * handler below. Item 4 reads My profile when logged in and Sign in otherwise, and both go to
	 * case 4.
	 */
	public void openMenu(final SahMatActivity activity) {
		final ArrayList<DeviceItem> gameOptions = new ArrayList<DeviceItem>();
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.new_game), R.drawable.newgame));
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.gamesexplorer), R.drawable.explore));
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.save_game), R.drawable.save));
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.settings), R.drawable.settings));
        if(SettingsModel.getInstance().getLoggedUser() != null) {
        	gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.my_profile), R.drawable.signin));
        }
        else {
        	gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.signin), R.drawable.signout));
        }
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.highscore), R.drawable.highscore));
        gameOptions.add(new DeviceItem(activity.getResources().getString(R.string.exit), R.drawable.exit));
        
        ListAdapter adapter = new ArrayAdapter<DeviceItem>(
            activity, 
            android.R.layout.select_dialog_item,
            android.R.id.text1,
            gameOptions){
            
            // Each default row gets its item's icon on the left and 18sp text.
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
              	View v = super.getView(position,convertView,parent);
                TextView tv=(TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(gameOptions.get(position).icon,0,0,0);
                tv.setTextSize(18);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
				return v;
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.app_name));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
            	// While the computer is thinking, shown by the visible progress bar, every menu
            	// choice is refused with a busy message.
            	ProgressBar progressBarAndroidThinking = (ProgressBar)findViewById(R.id.progressBarAndroidThinking);
            	if(progressBarAndroidThinking != null && progressBarAndroidThinking.getVisibility() == View.VISIBLE) {
            		Utils.displayToastMessage(SahModel.context, getResources().getString(R.string.android_is_busy));
            	}
            	else {
	                switch(item)
	                {
	                	case 0://New Game
	                		// These new-game steps run here only when Utils.finishGame returns
	                		// true. When it returns false they do not run here, and finishGame has
	                		// received them as its runnable argument.
	                		Runnable run = new Runnable() {
								public void run() {
			                		if (!SahModel.getInstance().getGame().isWhitePlay() && SahModel.getInstance().isAutoRotate()) {
			                			rotate();
			                		}
			                		Utils.chooseNewGameType(SahModel.context);
			                		refreshDestroyedFigures();
			                		refreshMovesManager(SahModel.getInstance().getGame().getSelectedIndex());
			                		refreshTable(false);
			                		showArrows();
								}
	                		};
	                		if(Utils.finishGame(SahModel.context, false, run)) {
	                			run.run();
	                		}
	                		break;
	                	case 1://Explore Games
	                		Intent intent1 = new Intent();
	                		intent1.setClass(SahModel.context, PGNGameActivity.class);
	                		SahMatActivity.this.startActivity(intent1);
	                		break;
	                	case 2: //Save Game
	                		intent1 = new Intent();
	                		intent1.setClass(SahModel.context, AddPGNGameActivity.class);
	                		startActivity(intent1);
	                		break;
	                	case 3: //Settings
	                		Intent intent = new Intent();
		            		intent.setClass(SahModel.context, SettingsActivity.class);
		            		startActivity(intent);
	                		break;
	                	case 4: //My Profile
	                		// The profile needs portal settings. When none are loaded, an error is
	                		// shown and a fetch is started if a network is available. When the
	                		// portal is offline, a message is shown and the settings are fetched
	                		// again. Only with the portal online do guests reach sign-in and
	                		// logged-in users their profile.
	                		BKCSettings settings = SettingsModel.getInstance(SahModel.context).getPortalSettings();
	                		if(settings == null) {
	                			Utils.displayToastMessage(SahModel.context, getResources().getString(R.string.unable_to_connect_to_server));
	                			if(Utils.isNetworkAvailable(SahModel.context)) {
	                	    	    BKCSettingsCall call = new BKCSettingsCall(SahModel.context);
	                	    	    SettingsModel.EXECUTOR_SERVICE.execute(call);
	                			}
                				break;
	                		}
	                		if(settings != null && !settings.getOnline()) {
	                			if(settings.getTimestamp() != null) {
	                				Utils.displayToastMessage(SahModel.context, getResources().getString(R.string.portal_offline));
	                			}
	                			else {
	                				Utils.displayPortalMessage(settings, SahModel.context);
	                			}
	                			BKCSettingsCall call = new BKCSettingsCall(SahModel.context);
            	    	    	SettingsModel.EXECUTOR_SERVICE.execute(call);
            	    	    	break;
	                		}
	                		User user = SettingsModel.getInstance().getLoggedUser();
	                		if(user == null) {
	                			intent = new Intent();
			            		intent.setClass(SahModel.context, SignInActivity.class);
			            		startActivity(intent);
	                			break;
	                		}
	                		Utils.goToProfilePage(SahModel.context, null);
	                		break;
	                	case 5: //Highscore
	                		// Highscore opens unless settings are missing with no network, or the
	                		// portal reports offline. With settings missing but a network
	                		// available, it still opens. Unlike case 4, no new settings fetch
	                		// starts here.
	                		settings = SettingsModel.getInstance(activity).getPortalSettings();
	                		if(settings == null && !Utils.isNetworkAvailable(activity)) {
	                			Utils.displayToastMessage(activity, activity.getResources().getString(R.string.unable_to_connect_to_server));
	                			break;
	                		}
	                		if(settings != null && !settings.getOnline()) {
	                			if(settings.getTimestamp() != null) {
	                				Utils.displayToastMessage(SahModel.context, getResources().getString(R.string.portal_offline));
	                			}
	                			else {
	                				Utils.displayPortalMessage(settings, SahModel.context);
	                			}
	                			break;
	                		}
	            	    	intent = new Intent();
		            		intent.setClass(SahModel.context, HighscoreActivity.class);
		            		startActivity(intent);
	            	    	break;
	                	case 6: //Exit
	                		// Exit goes through the overridden finish, so it passes through
	                		// Utils.finishGame.
	                		SahMatActivity.this.finish();
	                		break;
	                }
            	}
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Releases the ad, Bluetooth and GCM. With a logged-in user, a SIGN_OUT call is queued with
	 * this context and close-on-finish set, and the process is not ended here. Without a user, or
	 * on any exception during teardown, the process exits at once.
	 */
	public void callBeforeClose() {
		try {
			bkcAdView.destroy();
			BluetoothPlugin.getInstance().stop();
			if(GCMPlugin.isInitialized()) {
				GCMPlugin.getInstance().destroy();
				GCMPlugin.reset();
			}
			
			if(SettingsModel.getInstance().getLoggedUser() != null) {
				PublishActivityCall call = new PublishActivityCall(ActivityEnum.SIGN_OUT, 
						SettingsModel.getInstance().getLoggedUser().getUsername(), 
						SettingsModel.getInstance().getLoggedUser().getName(),
						"");
				call.setContext(this);
				call.setCloseOnFinish(true);
		    	
				SettingsModel.EXECUTOR_SERVICE.execute(call);
			}
			else {
				destroyApplication();
			}
		}
		catch(Exception e) {
			destroyApplication();
		}
	}
	
	/**
	 * Checks the move at index as a possible end-of-game record, the kind playMove appends with a
	 * result. Returns true for a result or timeout record and false otherwise.
	 */
	private boolean checkIfGameIsFinished(Integer index) {
		boolean ret = false;
		
		final Game game = SahModel.getInstance().getGame();
		Move move = game.getMoves().get(index);
		// The white and black players are found by colour rather than seat, since player1 may hold
		// either colour.
		Player whitePlayer = game.getPlayer1();
		Player blackPlayer = game.getPlayer2();
		if(!whitePlayer.isWhitePlayer()) {
			whitePlayer = game.getPlayer2();
			blackPlayer = game.getPlayer1();
		}
		// currentPlayer becomes the player who is not to move; the timeout branch names that
		// player the winner.
		Player currentPlayer = game.getCurrentPlayer();
		if(currentPlayer == game.getPlayer1()) {
			currentPlayer = game.getPlayer2();
		}
		else {
			currentPlayer = game.getPlayer1();
		}
		if(move.isEndGame()){
			
			
			// "1-0": when the move before the record was a checkmate, the checkmate message shows.
			// Its sounds play on the background executor, with the win sound 1.5 s after the
			// checkmate sound. Otherwise the message reports black as having resigned.
			if(move.getResult().equals("1-0")) {
				if(game.getMoves().get(index - 1).isCheckmate()) {
					Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.checkmate) + " " + whitePlayer.getName() + " " + 
							getResources().getString(R.string.win));
					try {
						PNGGamesModel.executor.execute(new Runnable() {
							public void run() {
								try {
									Utils.playCheckMate();
									try {
										Thread.sleep(1500);
									}
									catch (InterruptedException e) {
									}
									Utils.playPlayer1Wins();
								}
								catch(Exception e) {}
							}
						});
					}
					catch(Exception e) {}
				}
				else {
					Utils.displayGameFinishedMessage(this, getResources().getString(R.string.game_is_finished) + " " + whitePlayer.getName() + " " + 
						getResources().getString(R.string.win) + ", " + blackPlayer.getName() + " " +
						getResources().getString(R.string.resigned));
					Utils.playPlayer1Wins();
				}
			}
			else if(move.getResult().equals("0-1")) {
				// Mirrors the "1-0" case with black as the winner.
				if(game.getMoves().get(index - 1).isCheckmate()) {
					Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.checkmate) + " " + blackPlayer.getName() + " " + 
							getResources().getString(R.string.win));
					try {
						PNGGamesModel.executor.execute(new Runnable() {
							public void run() {
								try {
									Utils.playCheckMate();
									try {
										Thread.sleep(1500);
									}
									catch (InterruptedException e) {
									}
									Utils.playPlayer2Wins();
								}
								catch(Exception e) {}
							}
						});
					}
					catch(Exception e) {}
				}
				else {
					Utils.displayGameFinishedMessage(this, getResources().getString(R.string.game_is_finished) + " " + blackPlayer.getName() + " " + 
						getResources().getString(R.string.win) + ", " + whitePlayer.getName() + " " +
						getResources().getString(R.string.resigned));
					Utils.playPlayer2Wins();
				}
			}
			else if(move.isPat()){
				Utils.displayGameFinishedMessage(this, getResources().getString(R.string.game_is_finished) + " " + 
						getResources().getString(R.string.disadvantage));
			}
			else if(move.getResult().equals("1/2-1/2")) {
				Utils.displayGameFinishedMessage(this, getResources().getString(R.string.game_is_finished) + " " + 
						getResources().getString(R.string.draw));
			}
			else if(move.getResult().equals("*")) {
				Utils.displayGameFinishedMessage(this, getResources().getString(R.string.game_is_finished));
			}
			else {
				return ret;
			}
			// The index steps past the record, and the markers, captured pieces and arrows are
			// refreshed for that index.
			game.setSelectedIndex(game.getSelectedIndex() + 1);
			clearFilters();
			refreshDestroyedFigures();
			
			showArrows();
			ret = true;
		}
		else if(move.isTimeout()) {
			// A timeout record names the player who is not to move as the winner and plays that
			// seat's win sound.
			Utils.displayGameFinishedMessage(this, getResources().getString(R.string.time_out) + " " + currentPlayer.getName() + " " + 
					getResources().getString(R.string.win));
			if(currentPlayer == game.getPlayer1()) {
				Utils.playPlayer1Wins();
			}
			else {
				Utils.playPlayer2Wins();
			}
			ret = true;
		}
		
		return ret;
	}

	public void refreshTable(boolean animate) {
		// TableAdapter.animate is static and is set before the adapter is notified, so the redraw
		// uses it.
		TableAdapter.animate = animate;
        final GridView gridview = (GridView) this.findViewById(R.id.gridview);
        TableAdapter adapter = (TableAdapter)gridview.getAdapter();
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * The two captured-piece grids swap colours with the seats: the white grid gets player1's
	 * colour and the black grid gets the other one.
	 */
	public void refreshDestroyedFigures() {
		GridView destroyedWhiteFigures = (GridView)this.findViewById(R.id.destroyedWhiteFigures);
		DestroyedFiguresAdapter adapter = (DestroyedFiguresAdapter)destroyedWhiteFigures.getAdapter();
		adapter.setWhite(SahModel.getInstance().getGame().getPlayer1().isWhitePlayer());
		adapter.notifyDataSetChanged();
		
		GridView destroyedBlackFigures = (GridView)this.findViewById(R.id.destroyedBlackFigures);
		adapter = (DestroyedFiguresAdapter)destroyedBlackFigures.getAdapter();
		adapter.setWhite(!SahModel.getInstance().getGame().getPlayer1().isWhitePlayer());
		adapter.notifyDataSetChanged();
	}
	
	public void refreshMovesManager(int index) {
		// With evaluation on, the board is refreshed and the evaluation recalculated; otherwise
		// the evaluation label is cleared. SahModel.context is this activity.
		if(SettingsModel.getInstance().isShowEvaluation()) {
			SahModel.getInstance().getGame().refreshBoard();
			SahModel.getInstance().getGame().calculateEval();
		}
		else {
			if(SahModel.context.getEvalTextView() != null) {
				SahModel.context.getEvalTextView().setText("");
			}
		}
		
		LinearLayout movesview = (LinearLayout)findViewById(R.id.movesview);
		TextView moveTextView = (TextView)findViewById(R.id.moveTextView);
		if(SahModel.getInstance().getGame().getMoves().size() > 0){
			// When the index is at or past the end, the panel keeps what it showed last.
			if(index < SahModel.getInstance().getGame().getMoves().size()) {
				movesview.setVisibility(LinearLayout.VISIBLE);		
				moveTextView.setVisibility(LinearLayout.VISIBLE);
				
				try {
					Move move = SahModel.getInstance().getGame().getMoves().get(index);
					ImageView movedFigure = (ImageView)findViewById(R.id.movedFigure);
					ImageView destroyedFigure = (ImageView)findViewById(R.id.destroyedFigure);
					TextView movedFigurePosition = (TextView)findViewById(R.id.movedFigurePosition);
					TextView destroyedFigurePosition = (TextView)findViewById(R.id.destroyedFigurePosition);
					
					movedFigure.setImageResource(move.getMovedFigure());
					movedFigurePosition.setText("- " + move.fromField());
					
					destroyedFigure.setImageResource(move.getDestroyedFigure());
					destroyedFigurePosition.setText("- " + move.toField());
					
					// The move number is index / 2 + 1. Indexes 0 and 1 give move 1, and index 4
					// gives move 3.
					moveTextView.setText(getResources().getString(R.string.move) + ":" + (index / 2 + 1));
				}
				catch(ArrayIndexOutOfBoundsException e) {
				}
			}
		}
		else {
			movesview.setVisibility(LinearLayout.INVISIBLE);
			moveTextView.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	
	/**
	 * Sets every square's flag back to 0 and turns any selector marker back into empty. Index i
	 * maps to row i/8 and column i%8, so 19 is row 2, column 3.
	 */
	public void clearFilters() {
		for(int i = 0; i < 64; i++) {
			if(SahModel.getInstance().getItem(i) == R.drawable.selector) {
				SahModel.getInstance().setFigure(i/8, i%8, R.drawable.empty);
			}
			SahModel.getInstance().getSelectedFlags()[i] = 0;
		}
		refreshTable(false);
	}
	
	/**
	 * Marks the destinations of the given moves. With markFields off, only moves whose destination
	 * is their own start square are marked. Empty destinations get the selector drawable and
	 * occupied ones keep their piece; both get flag 1.
	 */
	private void filterFields(ArrayList<Move> list) {
		for(Move move:list) {
			if(SettingsModel.getInstance().isMarkFields() ||
					(move.getRow() == move.getNewRow() && move.getColumn() == move.getNewColumn())){
				if(SahModel.getInstance().getFigure(move.getNewRow(), move.getNewColumn()) == R.drawable.empty) {
					SahModel.getInstance().setFigure(move.getNewRow(), move.getNewColumn(), R.drawable.selector);
				}
				SahModel.getInstance().getSelectedFlags()[move.getNewPosition()] = 1;
			}
		}
		refreshTable(false);
	}
	
	/**
	 * Turns taps into moves in two steps, using the move field: one tap selects a piece of the
	 * side to move, and a later tap gives its destination.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick( AdapterView< ? > parent, View v, int position, long id) {
			Game game = SahModel.getInstance().getGame();
			if(game == null || game.getGameType() == null) {
				return;
			}
			// Once a problem has an outcome (isSolved not null), taps only repeat that outcome.
			if(game.getGameType().equals(NewGame.SOLVE_PROBLEM)) {
				Boolean solved = game.isSolved();
				if(solved != null) {
					if(solved) {
						Utils.displayAlertMessage(SahModel.context, getResources().getString(R.string.problem_solved));
						return;
					}
					else if(!solved){
						Utils.displayAlertMessage(SahModel.context, getResources().getString(R.string.problem_failed));
						return;
					}
				}
			}
			
			// A finished game (timeout, mate, stalemate or draw) reports its result on every tap
			// instead of moving. Mate sounds play on the background executor.
			if(game.isTimeout()) {
				Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.time_out) + " " + game.getWinner().getName() + " " + 
						getResources().getString(R.string.win));
				if(game.getWinner().isWhitePlayer()) {
					Utils.playPlayer1Wins();
				}
				else {
					Utils.playPlayer2Wins();
				}
			}
			else if(game.isSahMat()) {
				String msg = "";
				if(game.getWinner() != null && game.getWinner().getName() != null) {
					msg = " " + game.getWinner().getName() + " " + getResources().getString(R.string.win);
				}
				Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.checkmate) + msg);
				
				try {
					PNGGamesModel.executor.execute(new Runnable() {
						public void run() {
							try {
								Utils.playCheckMate();
								if(game.getWinner() != null) {
									try {
										Thread.sleep(1500);
									}
									catch (InterruptedException e) {
									}
									if(game.getWinner().isWhitePlayer()) {
										Utils.playPlayer1Wins();
									}
									else {
										Utils.playPlayer2Wins();
									}
								}
							}
							catch(Exception e) {}
						}
					});
				}
				catch(Exception e) {}
			}
			else if(game.isPat()) {
				Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.disadvantage));
			}
			else if(game.isDraw()) {
				Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.draw));
			}
			else {
				// After a resignation the message shows, but the tap still goes on to move input
				// in human games or when no winner is set.
				if(game.isResign()) {
					Utils.displayGameFinishedMessage(SahModel.context, getResources().getString(R.string.game_is_finished) + " " + game.getWinner().getName() + " " +
						getResources().getString(R.string.win) + ", " + game.getLooser().getName() + " " +
						getResources().getString(R.string.resigned));
				}
				if(NewGame.HUMAN.equals(game.getGameType()) || game.getWinner() == null) {
					
					// In Bluetooth and cloud games, taps are ignored unless player1 is to move.
					if((NewGame.BLUETOOTH.equals(game.getGameType()) || NewGame.CLOUD_GAME.equals(game.getGameType())) && game.getCurrentPlayer() != game.getPlayer1()) {
						return;
					}
					// The tapped cell is mirrored to 63 - position when the board is drawn from
					// black's side. This applies in non-human games with player1 black, and in
					// human games with auto-rotate on and player1 black. The two conditions never
					// both hold; a tap on cell 0 becomes square 63.
					if(game.getGameType().equals(NewGame.HUMAN) || game.getPlayer1().isWhitePlayer()) {
					}
					else {
						position = 63 - position;
					}
					if(SahModel.getInstance().isAutoRotate() && !game.getPlayer1().isWhitePlayer() && game.getGameType().equals(NewGame.HUMAN)) {
						position = 63 - position;
					}
					
					final GridView gridview = (GridView) SahMatActivity.this.findViewById(R.id.gridview);
					TableAdapter adapter = (TableAdapter)gridview.getAdapter();
					clearFilters();
					// A stored selection whose colour is not the side to move is dropped, and the
					// tap starts a new selection. Legal squares are marked only for a piece of the
					// side to move.
					if(move != null) {
						if(game.isWhitePlay() != Move.isFigureWhite(move.getFigure())) {
							move = new Move(position);
							if(!Move.isFigure(move.getFigure())) {
								move = null;
								return;
							}
							if(Move.isFigureWhite(move.getFigure()) == game.isWhitePlay()) {
								ArrayList<Move> moves = move.getPosibleMoves();
								filterFields(moves);
							}
							return;
						}
						else {
							// A stored selection of the side to move takes the tap as its
							// destination. Promotions go to ChessUtil.chooseFigure and other valid
							// moves to ChessUtil.playMove. An invalid destination, or playMove
							// returning false, falls through and the tapped square becomes a new
							// selection.
							move.setNewPosition(position);
							if(move.check()) {
								if(move.isPromote()) {
									ChessUtil.chooseFigure(SahModel.context, move);
									return;
								}
								else {
									if(ChessUtil.playMove(SahModel.context, move)) {
										return;
									}
								}
							}	
						}
					}
					else {
						// With nothing selected, a tap on an empty or marker square just clears
						// the grid's selection.
						if(adapter.getItem(position) == R.drawable.empty || adapter.getItem(position) == R.drawable.selector) {
							gridview.setSelection(-1);
							return;
						}
					}
					// A new selection is kept only for a piece of the side to move; its legal
					// destinations are then marked.
					move = new Move(position);
					if(Move.isFigureWhite(move.getFigure()) != game.isWhitePlay() || !Move.isFigure(move.getFigure())) {
						return;
					}
			
					ArrayList<Move> list = move.getPosibleMoves();
					filterFields(list);
				}
			}
		}
    };
	
	/**
	 * Flags the origin of the last move with 2 and its destination with 3, and redraws with
	 * animation. markRecommendedMove uses 4 and 5 without animation.
	 */
	private void filterLastMove(Move move) {
		SahModel.getInstance().getSelectedFlags()[move.getPosition()] = 2;
		SahModel.getInstance().getSelectedFlags()[move.getNewPosition()] = 3;
		refreshTable(true);
	}
	
	public void markRecommendedMove(Move move) {
		SahModel.getInstance().getSelectedFlags()[move.getPosition()] = 4;
		SahModel.getInstance().getSelectedFlags()[move.getNewPosition()] = 5;
		refreshTable(false);
	}
	
	/**
	 * Applies a chosen move at the current index. Returns true unless the move was rejected for
	 * check.
	 */
	public boolean playMove(Move move) {
		boolean ret = false;
		boolean toggleClocks = true;
		Game game = SahModel.getInstance().getGame();
		move.execute(game.getSelectedIndex(), true);
		
		// isSah is tested before the turn passes. A move for which it holds is reported as
		// invalid: the board is played back at the same index, the last move in the list is
		// removed, and togglePlayer is called.
		if(move.isSah()) {
			SahModel.getInstance().play(game.getSelectedIndex(), true);
			game.getMoves().remove(game.getMoves().size() - 1);
			
			Utils.displayAlertMessage(this, getResources().getString(R.string.check) + " " + getResources().getString(R.string.invalid_move));
			Utils.playCheck();
			game.togglePlayer();
		}
		else {
			// After togglePlayer, isSah and isSahMat describe the side now to move. Check with no
			// escape is checkmate, no escape without check is stalemate, and checkDraw covers
			// other draws. Each end finishes the game, flags the move and stops the clock switch
			// below.
			game.togglePlayer();
			
			if(move.isSah()) {
				if(move.isSahMat()) {
					game.finish(true);
					move.setEndGame(true);
					move.setCheckmate(true);
					Utils.displayGameFinishedMessage(this, getResources().getString(R.string.checkmate) + " " + game.getWinner().getName() + " " + 
												getResources().getString(R.string.win));
					try {
						PNGGamesModel.executor.execute(new Runnable() {
							public void run() {
								try {
									Utils.playCheckMate();
									try {
										Thread.sleep(1500);
									}
									catch (InterruptedException e) {
									}
									if(game.getWinner() != null) {
										if(game.getWinner().isWhitePlayer()) {
											Utils.playPlayer1Wins();
										}
										else {
											Utils.playPlayer2Wins();
										}
									}
								}
								catch(Exception e){}
							}
						});
					}
					catch(Exception e) {}
					
					toggleClocks = false;
				}
				else {
					Utils.displayToastMessage(this, getResources().getString(R.string.check));
					Utils.playCheck();
					move.setCheck(true);
				}
			}
			else{
				if(move.isSahMat()) {
					Utils.displayGameFinishedMessage(this, getResources().getString(R.string.disadvantage));
					game.finish(false);
					move.setCheckmate(false);
					move.setPat(true);
					move.setEndGame(true);
					toggleClocks = false;
				}
				else if(game.checkDraw()) {
					game.finish(false);
					move.setCheckmate(false);
					move.setDraw(true);
					move.setEndGame(true);
					toggleClocks = false;
				}
			}
			
			move.postProcessPGN();
			
			if(move.isCastle()) {
				Utils.playCastle();
			}
			else if(move.getDestroyedFigure() != R.drawable.selector && move.getDestroyedFigure() != R.drawable.empty) {
				Utils.playCapture();
			}
			else {
				Utils.playMove();
			}
			
			refreshTable(false);
			refreshMovesManager(game.getSelectedIndex());
			// The captured-piece grids refresh only when the destroyed figure is not the selector
			// marker.
			if(move.getDestroyedFigure() != R.drawable.selector) {
				refreshDestroyedFigures();
			}
			// After a move the view is at the latest position, with the index equal to the number
			// of moves.
			game.setSelectedIndex(game.getMoves().size());
			showArrows();
			
			if(game.getGameType().equals(NewGame.SOLVE_PROBLEM)) {
				Boolean solved = game.isSolved();
				if(solved != null) {
					if(solved) {
						Utils.displayAlertMessage(this, getResources().getString(R.string.problem_solved));
					}
					else if(!solved){
						Utils.displayAlertMessage(this, getResources().getString(R.string.problem_failed));
					}
				}
			}
			
			// A finished game gets an extra Move(0) record with its result. "1-0" or "0-1" follows
			// the colour of the mating piece, and stalemate or draw gives "1/2-1/2".
			// checkIfGameIsFinished reads this record when stepping through.
			if(move.isEndGame()) {
				Move newMove = new Move(0);
				newMove.setEndGame(true);
				if(!move.isPat() && !move.isDraw()) {
					if(move.isCheckmate()) {
						newMove.setCheckmate(true);
						if(Move.isFigureWhite(move.getNewFigure())) {
							newMove.setResult("1-0");
						}
						if(Move.isFigureBlack(move.getNewFigure())) {
							newMove.setResult("0-1");
						}
					}
				}
				else {
					newMove.setResult("1/2-1/2");
				}
				newMove.postProcessPGN();
				game.getMoves().add(newMove);
				game.setSelectedIndex(game.getMoves().size());
				// For a logged-in user with portal settings, cloud games are published only when
				// player1 plays white; computer games are always published.
				if(SettingsModel.getInstance().getLoggedUser() != null && SettingsModel.getInstance().getPortalSettings() != null) {
					if(NewGame.CLOUD_GAME.equals(game.getGameType()) && game.getPlayer1().isWhitePlayer()) {
						game.publishGame();
					}
					else if(NewGame.COMPUTER.equals(game.getGameType())) {
						game.publishGame();
					}
				}
				// The game then becomes an analysis game, so the clock switch and the computer
				// reply below are skipped for it.
				game.setGameType(NewGame.ANALIZE);
			}
			
			if(toggleClocks && SahModel.getInstance().getGame().isPlayOnClock() && !NewGame.ANALIZE.equals(game.getGameType())) {
				SahModel.getInstance().toggleClocks();
			}
			// With auto-rotate on, every accepted move rotates the board in any game type;
			// playNext rotates only in human games.
			if(SahModel.getInstance().isAutoRotate()) {
				rotate();
			}
			
			filterLastMove(move);
			SahModel.lastAction = ChessAction.MOVE;
			
			if(SettingsModel.getInstance().isShowEvaluation() || 
					SettingsModel.getInstance().isRecommendMove() ||
					NewGame.COMPUTER.equals(game.getGameType()) || 
					NewGame.SOLVE_PROBLEM.equals(game.getGameType())) {
				game.refreshBoard();
			}
			
			// When the computer's seat, player2, is to move in an unfinished computer or problem
			// game, it plays. Otherwise a recommended move is requested if that setting is on.
			if((NewGame.COMPUTER.equals(game.getGameType()) || NewGame.SOLVE_PROBLEM.equals(game.getGameType())) && 
				game.getCurrentPlayer() == game.getPlayer2() && !game.isFinished()) {
				game.playComputer();

			}
			else {
				if(SettingsModel.getInstance().isRecommendMove()) {
					game.recommendMove();
				}
			}
			if(SettingsModel.getInstance().isRecognizeGame()) {
				ChessUtil.displayCurrentOpening();
			}
			animateKnight();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Requests the orientation opposite to the one Utils stores as old: portrait goes to reverse
	 * landscape, undefined to reverse portrait, square to landscape, and landscape to portrait. It
	 * then swaps the seats and recolours the captured grids and the board image.
	 */
	public void rotate() {
		Game game = SahModel.getInstance().getGame();
		if(Utils.getOldOrientation() == Configuration.ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else if(Utils.getOldOrientation() == Configuration.ORIENTATION_UNDEFINED){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
		else if(Utils.getOldOrientation() == Configuration.ORIENTATION_SQUARE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(Utils.getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		game.switchPlayers();
		refreshDestroyedFigures();
		refreshTable(false);
		setVisible(true);
		
		final GridView gridview = (GridView) SahMatActivity.this.findViewById(R.id.gridview);
		if(game.getPlayer1().isWhitePlayer()) {
			gridview.setBackgroundResource(R.drawable.background);
		}
		else {
			gridview.setBackgroundResource(R.drawable.background1);
		}
	}
	
	public void showArrows() {
		final ImageButton buttonPrevious = (ImageButton)SahMatActivity.this.findViewById(R.id.buttonPrevious);
        final ImageButton buttonNext = (ImageButton)SahMatActivity.this.findViewById(R.id.buttonNext);
        final Game game = SahModel.getInstance().getGame();
        // Both arrows hide in unfinished Bluetooth or cloud games and in any game without moves.
        // Otherwise previous shows when the index is above 0, and next shows while moves remain.
        if(!game.isFinished() && 
        		(NewGame.BLUETOOTH.equals(game.getGameType()) || NewGame.CLOUD_GAME.equals(game.getGameType())) || game.getMoves().size() == 0) {
        	buttonNext.setVisibility(LinearLayout.INVISIBLE);
        	buttonPrevious.setVisibility(LinearLayout.INVISIBLE);
        }
        else {
	        if (game.getSelectedIndex() > 0) {
	        	buttonPrevious.setVisibility(LinearLayout.VISIBLE);
	        	buttonPrevious.setImageResource(R.drawable.previoussailicon);
	        	buttonPrevious.setOnClickListener(previousClickListener);
	        }
	        else {
	        	buttonPrevious.setVisibility(LinearLayout.INVISIBLE);
	        }
	        if (game.getSelectedIndex() < game.getMoves().size()) {
	        	buttonNext.setVisibility(LinearLayout.VISIBLE);
	        	buttonNext.setImageResource(R.drawable.nextsailicon);
	        	buttonNext.setOnClickListener(nextClickListener);
	        }
	        else {
	        	buttonNext.setVisibility(LinearLayout.INVISIBLE);
	        }
        }
        
        // In Bluetooth and cloud games a hidden next arrow becomes the chat button, and once a
        // move exists previous becomes resign. For this reason the arrow listeners are set again
        // above on each call.
        if(buttonNext.getVisibility() == LinearLayout.INVISIBLE && (NewGame.BLUETOOTH.equals(game.getGameType()) || NewGame.CLOUD_GAME.equals(game.getGameType()))) {
        	buttonNext.setImageResource(R.drawable.chatbutton);
        	buttonNext.setVisibility(LinearLayout.VISIBLE);
        	buttonNext.setOnClickListener(chatClickListener);
        	if(game.getMoves().size() > 0) {
	        	buttonPrevious.setImageResource(R.drawable.resignbutton);
	        	buttonPrevious.setVisibility(LinearLayout.VISIBLE);
	        	buttonPrevious.setOnClickListener(resignClickListener);
        	}
        }
        
        refreshKnight(game.getCurrentPlayer());
	}
	
	/**
	 * Two image views show whose turn it is. The knight of the side to move goes on
	 * imageViewKnight when that side has player1's colour, and on emptyViewKnight otherwise; the
	 * other view is emptied.
	 */
	private void refreshKnight(Player currentPlayer) {
		ImageView animKnight = imageViewKnight;
		emptyViewKnight.setImageResource(R.drawable.empty);
		if(!SahModel.getInstance().getGame().getPlayer1().isWhitePlayer()) {
			if(currentPlayer.isWhitePlayer()) {
				animKnight = emptyViewKnight;
				imageViewKnight.setImageResource(R.drawable.empty);
			}
		}
		else {
			if(!currentPlayer.isWhitePlayer()) {
				animKnight = emptyViewKnight;
				imageViewKnight.setImageResource(R.drawable.empty);
			}
		}
		
		if(animKnight != null) {
			if(currentPlayer.isWhitePlayer()) {
				animKnight.setImageResource(R.drawable.wn);
			}
			else {
				animKnight.setImageResource(R.drawable.bn);
			}
		}
	}
	
	/**
	 * Places the knight as refreshKnight does, then slides it in over 300 ms from 100 pixels away.
	 * The offset is negated once when player1 is black and once more for black to move; it runs
	 * vertically in portrait or square and horizontally in landscape. Example: player1 white,
	 * white to move, portrait starts 100 pixels below.
	 */
	private void animateKnight() {
		Player currentPlayer = SahModel.getInstance().getGame().getCurrentPlayer();
		TranslateAnimation anim;
		ImageView animKnight = imageViewKnight;
		emptyViewKnight.setImageResource(R.drawable.empty);
		int value = 100;
		if(!SahModel.getInstance().getGame().getPlayer1().isWhitePlayer()) {
			value *= -1;
			if(currentPlayer.isWhitePlayer()) {
				animKnight = emptyViewKnight;
				imageViewKnight.setImageResource(R.drawable.empty);
			}
		}
		else {
			if(!currentPlayer.isWhitePlayer()) {
				animKnight = emptyViewKnight;
				imageViewKnight.setImageResource(R.drawable.empty);
			}
		}
		
		if(animKnight != null) {
			if(currentPlayer.isWhitePlayer()) {
				animKnight.setImageResource(R.drawable.wn);
				if(Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT || Utils.getOrientation() == Configuration.ORIENTATION_SQUARE) {
					anim = new TranslateAnimation( 0, 0, value, 0 );
				}
				else {
					anim = new TranslateAnimation( value, 0, 0, 0);
				}
			}
			else {
				animKnight.setImageResource(R.drawable.bn);
				if(Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT || Utils.getOrientation() == Configuration.ORIENTATION_SQUARE) {
					anim = new TranslateAnimation( 0, 0, -value, 0 );
				}
				else {
					anim = new TranslateAnimation( -value, 0, 0, 0);
				}
			}
			anim.setDuration( 300 );
			anim.setInterpolator( new AccelerateDecelerateInterpolator() );
			animKnight.startAnimation( anim );
		}
	}

	/**
	 * Replaces the selection used by the tap handler; null means no piece is selected.
	 */
	public void setMove(Move move) {
		this.move = move;
	}

	/**
	 * Stays null until refreshHeader first runs.
	 */
	public TextView getEvalTextView() {
		return evalTextView;
	}

	public BKCAdView getBkcAdView() {
		return bkcAdView;
	}
}
