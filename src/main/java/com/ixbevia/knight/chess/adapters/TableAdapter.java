/*
 * Renders the main game board. Each cell gets its square's piece drawable from SahModel and is
 * then tinted, faded or slid according to that square's selection flag. getView maps the grid
 * position to a board square, flipping it for a black first player, and reuses convertView.
 * animate then highlights selected squares, slides pieces of the last move from their old square,
 * and tints flag 4 and 5 squares green. The slide direction follows SahModel.lastAction and the
 * game's selected index, and the previous and next buttons are disabled while a slide runs.
 */
package com.ixbevia.knight.chess.adapters;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.ChessAction;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;

public class TableAdapter extends BaseAdapter {

	private SahMatActivity mContext;

	/**
	 * This field keeps the last TranslateAnimation across calls. When no last move is found, the
	 * old one stays here, and the hasStarted check keeps it from being started again.
	 */
	public Animation anim = null;

	/**
	 * This static switch is shared by all instances; when false, moves are only marked, never
	 * slid.
	 */
	public static boolean animate = true;

	public TableAdapter(SahMatActivity c) {
		mContext = c;
	}

	public int getCount() {
		return SahModel.getInstance().getCount();
	}

	public Integer getItem(int position) {
		return SahModel.getInstance().getItem(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create or reuse an ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		// Auto-rotate with a black first player mirrors the grid, so grid cell 0 shows square 63.
		if (SahModel.getInstance().isAutoRotate() && !SahModel.getInstance().getGame().getPlayer1().isWhitePlayer()) {
			position = 63 - position;
		}

		int multiple = 1;
		// Non-human game types flip again for a black first player, and multiple becomes -1 to
		// reverse slide offsets. If auto-rotate also applied, the flips cancel: p becomes 63 - p
		// and then p again, while multiple stays -1.
		if (!NewGame.HUMAN.equals(SahModel.getInstance().getGame().getGameType())) {
			if (!SahModel.getInstance().getGame().getPlayer1().isWhitePlayer()) {
				position = 63 - position;
				multiple = multiple * -1;
			}
		}

		ImageView imageView;
		// Only newly inflated views get their size set; recycled views keep the size set when they
		// were created.
		if (convertView == null) {
			imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.figure, parent, false);
			imageView.setLayoutParams(new AbsListView.LayoutParams(SahModel.getTableWidth() / 8, SahModel.getTableWidth() / 8));
		} else {
			imageView = (ImageView) convertView;
		}

		imageView.setImageResource(SahModel.getInstance().getItem(position));
		// The flag is read at the mapped square, the same index used for the image.
		int flag = SahModel.getInstance().getSelectedFlags()[position];
		animate(imageView, flag, position, multiple);

		return imageView;
	}

	private void animate(final ImageView imageView, int flag, final int position, int multiple) {
		Game game = SahModel.getInstance().getGame();

		// A recycled view may carry the tint or alpha of another square, so both are reset before
		// the flag is applied.
		imageView.setColorFilter(null);
		imageView.setAlpha(255);

		final ImageButton buttonPrevious = (ImageButton) mContext.findViewById(R.id.buttonPrevious);
		final ImageButton buttonNext = (ImageButton) mContext.findViewById(R.id.buttonNext);

		// For flag 1, a piece gets the selector tint, but a square showing the selector drawable
		// itself is faded to alpha 150 instead.
		if (flag == 1) {
			if (SahModel.getInstance().getItem(position) != R.drawable.selector) {
				imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);
			} else {
				imageView.setAlpha(150);
			}
		} else if (flag == 2 || flag == 3) {
			// Flags 2 and 3 on an occupied square may slide the piece; on an empty square they
			// only mark it.
			if (SahModel.getInstance().getItem(position) != R.drawable.empty) {

				Move lastMove = null;
				// Stepping back animates the move at the selected index, the one just undone.
				// NEXT_MOVE and MOVE animate the move before it, the one just played. After
				// stepping forward to index 5, move 4 slides.
				if (ChessAction.PREVIOUS_MOVE.equals(SahModel.lastAction)) {
					lastMove = game.getMoves().get(game.getSelectedIndex());
				} else if (ChessAction.NEXT_MOVE.equals(SahModel.lastAction)) {
					lastMove = game.getMoves().get(game.getSelectedIndex() - 1);
				} else if (ChessAction.MOVE.equals(SahModel.lastAction)) {
					lastMove = game.getMoves().get(game.getSelectedIndex() - 1);
				}

				if (lastMove != null) {
					if (ChessAction.PREVIOUS_MOVE.equals(SahModel.lastAction)) {
						// The offset is the square difference times the cell size. Example: column
						// 2 → 4 with multiple 1 and 60-pixel cells gives +120 here and -120 on the
						// else branch, sliding to 0. A multiple of -1 reverses the direction for a
						// mirrored board.
						anim = new TranslateAnimation((lastMove.getNewColumn() - lastMove.getColumn()) * multiple * SahModel.getTableWidth() / 8, 0 * multiple, (lastMove.getNewRow() - lastMove.getRow()) * multiple * SahModel.getTableWidth() / 8, 0 * multiple);
					} else {
						// Forward moves start the piece offset toward its origin square and slide
						// it to where it is now drawn.
						anim = new TranslateAnimation((lastMove.getColumn() - lastMove.getNewColumn()) * multiple * SahModel.getTableWidth() / 8, 0 * multiple, (lastMove.getRow() - lastMove.getNewRow()) * multiple * SahModel.getTableWidth() / 8, 0 * multiple);
					}
				}

				// A slide needs the static switch, a fresh animation and the animate-move setting.
				// It also needs flag 2, a flag 3 move with no capture, or any action other than
				// PREVIOUS_MOVE. So when stepping back, a flag 3 square whose move captured is
				// only marked.
				if (animate && anim != null && !anim.hasStarted() && SettingsModel.getInstance().isAnimateMove() && (flag == 2 || (flag == 3 && lastMove.getDestroyedFigure() == R.drawable.empty) || !ChessAction.PREVIOUS_MOVE.equals(SahModel.lastAction))) {
					// Each slide lasts 400 ms, easing in and out.
					anim.setDuration(400);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener() {

						// The highlight is cleared during the slide, and both history buttons are
						// disabled so the selected index cannot change mid-animation.
						public void onAnimationStart(Animation a) {
							imageView.setColorFilter(null);
							imageView.setAlpha(255);
							buttonNext.setEnabled(false);
							buttonPrevious.setEnabled(false);
						}

						public void onAnimationRepeat(Animation a) {
						}

						// After the slide the square is marked if the setting asks for it, and
						// both history buttons are re-enabled.
						public void onAnimationEnd(Animation a) {
							if (SettingsModel.getInstance().isMarkLastMove()) {
								imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);
							}
							buttonNext.setEnabled(true);
							buttonPrevious.setEnabled(true);
						}
					});
					imageView.setAnimation(anim);
					anim.start();
				} else {
					// With no slide, the last-move mark is applied at once.
					if (SettingsModel.getInstance().isMarkLastMove()) {
						imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);
					}
				}
			} else {
				// An empty flag 2 or 3 square shows the selector drawable. SRC_IN recolors its
				// opaque pixels with the selector color, and it is drawn at alpha 200.
				if (SettingsModel.getInstance().isMarkLastMove()) {
					imageView.setImageResource(R.drawable.selector);
					imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.SRC_IN);
					imageView.setAlpha(200);
				}
			}
		} else if (flag == 4 || flag == 5) {
			// Flags 4 and 5 follow the same pattern in green, but alpha stays at the 255 set by
			// the reset above.
			if (SahModel.getInstance().getItem(position) != R.drawable.empty) {
				imageView.setColorFilter(mContext.getResources().getColor(R.color.green), PorterDuff.Mode.DST_ATOP);
			} else {
				imageView.setImageResource(R.drawable.selector);
				imageView.setColorFilter(mContext.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
			}
		}
	}

}
