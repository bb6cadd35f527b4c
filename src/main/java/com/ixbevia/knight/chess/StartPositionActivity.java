/*
 * Lets the user build a chess position, then either play it or save it as a mate problem. The
 * shared SPModel singleton holds all the state: the 64 board fields, the two arrays of captured
 * white and black pieces, and selection indexes for the board and for each captured grid. The
 * board and both captured grids each have a click listener that changes that state and then calls
 * refreshAll, which tells all three adapters to redraw. The play button asks which side moves
 * first and starts a game from the model's FEN. The save button opens a dialog that inserts that
 * FEN, a name and a mate-in count through a content provider.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.adapters.SPDestroyedFiguresAdapter;
import com.ixbevia.knight.chess.adapters.SPTableAdapter;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.domain.PNGProblem.PNGProblems;
import com.ixbevia.knight.chess.model.SPModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.ArrayList;

public class StartPositionActivity extends Activity {
	/**
	 * Holds the activity itself so the anonymous listeners and dialogs below can reach it, since
	 * inside them "this" is the listener.
	 */
	private StartPositionActivity context;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Window features must be requested before any content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(),
				context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.startposition_vertical);
		// Replaces the layout just set with the one for the current orientation and builds every
		// view on it.
		refresh(getResources().getConfiguration());
	}

	/**
	 * Rebuilds the whole screen for the given orientation: it inflates the layout, creates new
	 * adapters and listeners, and sizes the board and the captured-piece grids. It runs on
	 * creation and on every configuration change, so no view reference survives a rotation.
	 */
	private void refresh(Configuration config) {
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.startposition_horizontal);
		} else {
			setContentView(R.layout.startposition_vertical);
		}
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setSelector(R.drawable.empty);
		gridview.setAdapter(new SPTableAdapter(this));
		gridview.setAddStatesFromChildren(true);
		gridview.setFastScrollEnabled(true);
		gridview.setClipChildren(true);
		gridview.setBackgroundResource(R.drawable.background);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// A figure is already selected, so this tap tries to place it on the tapped
				// square.
				if (SPModel.getInstance().getSelectedFigure() != null) {
					if (Move.isWhiteKing(SPModel.getInstance()
							.getSelectedFigure())) {
						// The grid is laid out row by row, eight cells per row; for example
						// position 19 gives row 2, column 3.
						int row = position / 8;
						int column =  position % 8;
						// A white king may not be placed on any of the eight squares around the
						// black king, so the tap is ignored.
						if (Move.isBlackKing(SPModel.getInstance()
								.getFigure(row - 1, column))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row + 1, column))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row, column - 1))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row, column + 1))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row + 1, column + 1))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row + 1, column - 1))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row - 1, column - 1))
								|| Move.isBlackKing(SPModel.getInstance()
										.getFigure(row - 1, column + 1))) {
							return;
						}
					} else if (Move.isBlackKing(SPModel.getInstance()
							.getSelectedFigure())) {
						int row = position / 8;
						int column =  position % 8;

						// Same adjacency rule for a black king placed next to the white king.
						if (Move.isWhiteKing(SPModel.getInstance()
								.getFigure(row - 1, column))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row + 1, column))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row, column - 1))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row, column + 1))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row + 1, column + 1))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row + 1, column - 1))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row - 1, column - 1))
								|| Move.isWhiteKing(SPModel.getInstance()
										.getFigure(row - 1, column + 1))) {
							return;
						}
					}
					// Pawns are refused on the first and last rows (positions 0 to 7 and 56 to
					// 63). Any square holding a king can never be overwritten, so both kings stay
					// on the board.
					if (((SPModel.getInstance().getSelectedFigure() == R.drawable.bp || SPModel
							.getInstance().getSelectedFigure() == R.drawable.wp)
							&& (position > 55 || position < 8))
							|| SPModel.getInstance().getFields()[position] == R.drawable.bk
							|| SPModel.getInstance().getFields()[position] == R.drawable.wk) {
						return;
					}
					// An occupied target square first sends its piece to the captured list of that
					// piece's colour.
					if (SPModel.getInstance().getFields()[position] != R.drawable.empty) {
						SPModel
								.getInstance()
								.destroyFigure(
										SPModel.getInstance().getFields()[position],
										Move.isFigureWhite(SPModel.getInstance().getFields()[position]));
					}
					// If the target already held the same figure as the selection, the square is
					// emptied and the selection cleared. The source slot is left as it is.
					if (SPModel.getInstance().getSelectedFigure() == SPModel
							.getInstance().getFields()[position]) {
						SPModel.getInstance().getFields()[position] = R.drawable.empty;
						SPModel.getInstance().setSelectedFlagTable(-1);
						SPModel.getInstance().setSelectedFigure(null);
						refreshAll();
						return;
					}
					// Places the selected figure on the tapped square.
					SPModel.getInstance().getFields()[position] = SPModel
							.getInstance().getSelectedFigure();

					// Clears the slot the figure came from. Black is checked first, then white,
					// then the board, so only the first index that is not -1 is emptied.
					if (SPModel.getInstance().getSelectedFlagBlack() != -1) {
						SPModel
								.getInstance()
								.getDestroyedFiguresBlack()[SPModel.getInstance().getSelectedFlagBlack()] = R.drawable.empty;
					} else if (SPModel.getInstance().getSelectedFlagWhite() != -1) {
						SPModel
								.getInstance()
								.getDestroyedFiguresWhite()[SPModel.getInstance().getSelectedFlagWhite()] = R.drawable.empty;
					} else if (SPModel.getInstance().getSelectedFlagTable() != -1) {
						SPModel.getInstance().getFields()[SPModel
								.getInstance().getSelectedFlagTable()] = R.drawable.empty;
					}

					// Only the board index and the figure are reset here.
					SPModel.getInstance().setSelectedFlagTable(-1);
					SPModel.getInstance().setSelectedFigure(null);
				} else if (SPModel.getInstance().getFields()[position] != R.drawable.empty) {
					SPModel.getInstance().setSelectedFlagTable(position);
				} else {
					// Tapping an empty square with nothing selected clears any selection.
					SPModel.getInstance().setSelectedFigure(null);
					SPModel.getInstance().setSelectedFlagTable(-1);
				}
				refreshAll();
			}
		});
		GridView destroyedWhiteFigures = (GridView) findViewById(R.id.destroyedWhiteFigures);
		destroyedWhiteFigures.setAdapter(new SPDestroyedFiguresAdapter(this,
				true));
		destroyedWhiteFigures.setVerticalScrollBarEnabled(false);
		destroyedWhiteFigures.setSelector(R.drawable.empty);
		destroyedWhiteFigures.setFastScrollEnabled(true);
		destroyedWhiteFigures.setClipChildren(true);
		destroyedWhiteFigures.setAddStatesFromChildren(true);
		destroyedWhiteFigures.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Empty captured slots are ignored, but the grids are redrawn either way.
				if (SPModel.getInstance().getDestroyedFiguresWhite()[position] != R.drawable.empty) {
					SPModel.getInstance().setSelectedFlagWhite(position);
				}
				refreshAll();
			}
		});

		GridView destroyedBlackFigures = (GridView) findViewById(R.id.destroyedBlackFigures);
		destroyedBlackFigures.setAdapter(new SPDestroyedFiguresAdapter(this,
				false));
		destroyedBlackFigures.setVerticalScrollBarEnabled(false);
		destroyedBlackFigures.setSelector(R.drawable.empty);
		destroyedBlackFigures.setFastScrollEnabled(true);
		destroyedBlackFigures.setClipChildren(true);
		destroyedBlackFigures.setAddStatesFromChildren(true);
		destroyedBlackFigures.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (SPModel.getInstance().getDestroyedFiguresBlack()[position] != R.drawable.empty) {
					SPModel.getInstance().setSelectedFlagBlack(position);
				}
				refreshAll();
			}
		});

		LinearLayout gridlayout = (LinearLayout) findViewById(R.id.gridlayout);
		// The board is made square, with both sides set to the table width from SahModel.
		final LayoutParams params = gridview.getLayoutParams();
		params.width = SahModel.getTableWidth();
		params.height = SahModel.getTableWidth();
		gridview.setLayoutParams(params);

		LayoutParams gridlayoutParams = gridlayout.getLayoutParams();
		LayoutParams destroyedWhiteFiguresParams = destroyedWhiteFigures.getLayoutParams();
		LayoutParams destroyedBlackFiguresParams = destroyedBlackFigures.getLayoutParams();
		// The orientation comes from Utils rather than from the config argument. In portrait the
		// captured grids are vertical strips beside the board: with a table width of 480 they are
		// 120 wide and 485 high. In landscape they are horizontal strips 480 wide and 125 high.
		if (Utils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			gridlayoutParams.width = LayoutParams.WRAP_CONTENT;
			gridlayoutParams.height = SahModel.getTableWidth();
			destroyedWhiteFiguresParams.width = SahModel
					.getTableWidth() / 4;
			destroyedWhiteFiguresParams.height = SahModel
					.getTableWidth() + 5;
			destroyedBlackFiguresParams.width = SahModel
					.getTableWidth() / 4;
			destroyedBlackFiguresParams.height = SahModel
					.getTableWidth() + 5;
		} else {
			gridlayoutParams.width = SahModel.getTableWidth();
			gridlayoutParams.height = LayoutParams.WRAP_CONTENT;
			destroyedWhiteFiguresParams.width = SahModel
					.getTableWidth();
			destroyedWhiteFiguresParams.height = SahModel
					.getTableWidth() / 4 + 5;
			destroyedBlackFiguresParams.width = SahModel
					.getTableWidth();
			destroyedBlackFiguresParams.height = SahModel
					.getTableWidth() / 4 + 5;
		}
		gridlayout.setLayoutParams(gridlayoutParams);
		destroyedWhiteFigures.setLayoutParams(destroyedWhiteFiguresParams);
		destroyedBlackFigures.setLayoutParams(destroyedBlackFiguresParams);
		Button playGameButton = (Button) findViewById(R.id.playGameButton);
		Button saveProblemButton = (Button) findViewById(R.id.saveProblemButton);
		playGameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Option order matters: index 0 (white) and index 1 (black) are the item values
				// tested in the dialog callback below.
				final ArrayList<DeviceItem> gameOptions = new ArrayList<DeviceItem>();
				gameOptions.add(new DeviceItem(context.getResources().getString(R.string.white),
						R.drawable.wn));
				gameOptions.add(new DeviceItem(context.getResources().getString(R.string.black),
						R.drawable.bn));
				
				
				// Wraps the stock dialog row so that each option shows its piece icon to the left
				// of its label.
				ListAdapter adapter = new ArrayAdapter<DeviceItem>(
                        context,
                        android.R.layout.select_dialog_item,
                        android.R.id.text1,
                        gameOptions){
                    public View getView(int position, View convertView, ViewGroup parent) {
                        //Use super class to create the View
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView)v.findViewById(android.R.id.text1);

                        //Put the image on the TextView
                        tv.setCompoundDrawablesWithIntrinsicBounds(gameOptions.get(position).icon, 0, 0, 0);

                        //Add margin between image and text (support various screen densities)
                        tv.setTextSize(18);
                        // Converts 5 dp to pixels, rounding to nearest; at density 1.5 this gives
                        // (int)(7.5 + 0.5) = 8 px.
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }
                };
				
				Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getResources().getString(R.string.who_play_first));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, final int item) {
				    	
				    	// The setup and launch are packed into a Runnable that is passed to
				    	// Utils.finishGame. It also runs right here when that call returns true.
				    	Runnable run = new Runnable() {
							
							@Override
							public void run() {
							    if(item == 0) {
							    	SPModel.getInstance().setWhitePlayFirst(true);
							    } else if(item == 1) {
							    	SPModel.getInstance().setWhitePlayFirst(false);
							    }
							    // Closes this editor, then starts a new game from the model's FEN,
							    // with "White" and "Black" as player names.
							    context.finish();
							    Utils.chooseNewGameType(SahModel.context,
							    		SPModel.getInstance().getFEN(), "White", "Black", false);
							}
						};
						
				    	// The dialog context and the Runnable are passed in; the immediate run
				    	// depends only on the boolean returned.
				    	if(Utils.finishGame(context, false, run)) {
				        	run.run();
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		saveProblemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProblemAs(context);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The language is reapplied before the rebuild so the newly inflated layouts use the
		// chosen locale.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(),
				context);
		refresh(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Assumes refresh has installed these adapters; the casts depend on the types it set.
	 */
	private void refreshAll() {
		GridView gridview = (GridView) findViewById(R.id.gridview);
		SPTableAdapter adapter = (SPTableAdapter) gridview.getAdapter();
		adapter.notifyDataSetChanged();
		GridView destroyedWhite = (GridView) findViewById(R.id.destroyedWhiteFigures);
		SPDestroyedFiguresAdapter adapterWhite = (SPDestroyedFiguresAdapter) destroyedWhite
				.getAdapter();
		adapterWhite.notifyDataSetChanged();
		GridView destroyedBlack = (GridView) findViewById(R.id.destroyedBlackFigures);
		SPDestroyedFiguresAdapter adapterBlack = (SPDestroyedFiguresAdapter) destroyedBlack
				.getAdapter();
		adapterBlack.notifyDataSetChanged();
	}

	/**
	 * Static, so it uses only the context passed in and the SPModel singleton. It does not depend
	 * on this activity's fields.
	 */
	private static void saveProblemAs(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.mate_in_moves, null, false);
		final EditText mateInField = (EditText) layout
				.findViewById(R.id.mateInField);
		final EditText problemNameField = (EditText) layout
				.findViewById(R.id.problemNameField);
		
		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout)
				.setTitle(context.getResources().getString(R.string.save_as_problem))
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog.
							public void onClick(DialogInterface dialog, int id) {
								
							}
						})
				.setPositiveButton(context.getResources().getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Checks run in order: the mate-in field must be non-empty before
								// it is parsed, then the name must be non-empty, then the count
								// must be positive. Only when all pass is a row written.
								if (mateInField.getText().length() == 0) {
									Utils.displayAlertMessage(context,
											context.getResources().getString(R.string.enter_all_fields));
								} else {
									int mateIn = Integer.valueOf(mateInField
											.getText().toString());
									if (problemNameField.getText().toString()
											.length() == 0) {
										Utils.displayAlertMessage(
												context,
												context.getResources().getString(
														R.string.enter_all_fields));
									} else if (mateIn > 0) {
										// The stored row pairs the name and current FEN under the
										// keys description and fen with the mate_in count. It is
										// inserted through SahModel.context's resolver rather than
										// the dialog's context.
										ContentValues values = new ContentValues();
										values.put("description",
												problemNameField.getText().toString());
										values.put(
												"fen",
												SPModel.getInstance().getFEN());
										values.put("mate_in",
												mateIn);
										SahModel.context
												.getContentResolver()
												.insert(PNGProblems.CONTENT_URI,
														values);
									} else {
										// A count of zero or below is rejected with its own
										// message, and nothing is saved.
										Utils.displayAlertMessage(
												context,
												context.getResources()
														.getString(
																R.string.moves_field_must_be_greater_than_zero));
									}
								}
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
