/*
 * Checks ELORating against fixed numbers: main must print two new ratings, and adjustRaitings must
 * change both players' ratings in place for a win, a loss and a draw.
 */
package com.ixbevia.knight.chess.common.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.ixbevia.knight.chess.common.ELOGame;
import com.ixbevia.knight.chess.common.User;

public class ELORatingTest {

	private static User user(double rating, int gamesPlayed) {
		User user = new User();
		user.setRating(rating);
		user.setGamesPlayed(gamesPlayed);
		return user;
	}

	/**
	 * The ratings are read back from the same User objects after adjustRaitings, so the result
	 * depends on that call updating them in place; user1's rating comes first.
	 */
	private static double[] play(User user1, User user2, String result) {
		ELOGame game = new ELOGame();
		game.setUser1(user1);
		game.setUser2(user2);
		game.setResult(result);
		ELORating.adjustRaitings(game);
		return new double[] { user1.getRating(), user2.getRating() };
	}

	@Test
	public void mainPrintsTheTwoNewRatings() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally below restores System.out even if main throws, so later tests still print
		// normally.
		System.setOut(new PrintStream(printed, true));
		try {
			ELORating.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are stripped so the expected text also matches where println writes
		// \r\n.
		assertEquals("1215.0\n1185.0\n", printed.toString().replace("\r", ""));
	}

	// The loser gives up what his own expectancy was worth; K falls with games played and rating.
	@Test
	public void adjustsRatingsByExpectancyResultAndCoefficient() {
		// Each assertion builds fresh users, because play changes the ratings it is given. When
		// 1400 beats 1200 (both at 0 games), the ratings move by 7 each way; the upset 0-1 moves
		// them by 23.
		assertEquals(1407.0, play(user(1400, 0), user(1200, 0), "1-0")[0], 0);
		assertEquals(1193.0, play(user(1400, 0), user(1200, 0), "1-0")[1], 0);
		assertEquals(1377.0, play(user(1400, 0), user(1200, 0), "0-1")[0], 0);
		assertEquals(1223.0, play(user(1400, 0), user(1200, 0), "0-1")[1], 0);
		// In this draw the 2400 player loses 4 while the 2000 player gains 6, so the two changes
		// need not be equal.
		double[] draw = play(user(2400, 31), user(2000, 31), "1/2-1/2");
		assertEquals(2396.0, draw[0], 0);
		assertEquals(2006.0, draw[1], 0);
	}
}
