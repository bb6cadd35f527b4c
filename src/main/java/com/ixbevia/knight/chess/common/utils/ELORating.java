package com.ixbevia.knight.chess.common.utils;

import com.ixbevia.knight.chess.common.ELOGame;
import com.ixbevia.knight.chess.common.User;

public class ELORating {

	/**
	 * Demo with two 1200 players and no games, so K is 30 and the expectancy is 0.5. The 1-0
	 * result prints 1215.0 and 1185.0.
	 */
	public static void main(String[] args) {
		ELOGame game = new ELOGame();
		User user1 = new User();
		user1.setRating(1200D);
		user1.setGamesPlayed(0);
		User user2 = new User();
		user2.setRating(1200D);
		user2.setGamesPlayed(0);
		game.setUser1(user1);
		game.setUser2(user2);
		game.setResult("1-0");
		ELORating.adjustRaitings(game);
		System.out.println(user1.getRating());
		System.out.println(user2.getRating());

	}

	// calculates the expectancy score for two users
	public static double expectancy(Double user1Rating, Double user2Rating) {
		// Falls as user1Rating rises: equal ratings give 0.5, and user1 200 points higher gives
		// about 0.24. A null rating fails on unboxing.
		return 1.0 / (Math.pow(10.0, (user1Rating - user2Rating) / 400.0) + 1);
	}

	public static Integer getELOCoeficient(User user) {
		// K factor is 30 up to and including 30 games played, then 15 below 2400 and 10 from 2400
		// up.
		return (user.getGamesPlayed() <= 30 ? 30 : (user.getRating() < 2400 ? 15 : 10));
	}

	/*
	 * for won: 1 for draw: 1/2 for lost: 0
	 * 
	 * These results are then added to the previous ratings to establish new ratings for the players. The amount by which the previous ratings are altered is based on the result achieved matched against the difference between the previous ratings. The greater the difference between the previous ratings the greater the amount a single result will alter the ratings. E.g. If a player with a lower rating wins against the higher rated player, the mathematics of the system will result in a greater increase in the lower rated players rating than if they had won the game against a player with a lower rating or if they had played a player with equal rating. In these cases, the lower rated player would still receive an increase to their rating in view of their victory. However, the increase would be a smaller than it is if they had defeated a higher rated player.
	 */
	public static void adjustRaitings(ELOGame game) {
		User user1 = game.getUser1();
		User user2 = game.getUser2();
		double user1Expectancy = expectancy(user1.getRating(), user2.getRating());
		double user2Expectancy = expectancy(user2.getRating(), user1.getRating());
		// Any result other than these three strings leaves both ratings as they were, apart from
		// rounding.
		if("1/2-1/2".equals(game.getResult())){
			user1.setRating(user1.getRating() - (0.5 - user1Expectancy) * getELOCoeficient(user1));
			user2.setRating(user2.getRating() - (0.5 - user2Expectancy) * getELOCoeficient(user2));
		}else if("1-0".equals(game.getResult())){
			user1.setRating(user1.getRating() + getELOCoeficient(user1)*user1Expectancy);
			user2.setRating(user2.getRating() - getELOCoeficient(user2)*user1Expectancy);
		}else if("0-1".equals(game.getResult())){
			user1.setRating(user1.getRating() - getELOCoeficient(user1) * user2Expectancy);
			user2.setRating(user2.getRating() + getELOCoeficient(user2) * user2Expectancy);
		}
		// Ratings are kept as whole numbers, e.g. 1214.6 becomes 1215.0.
		user1.setRating((double)Math.round(user1.getRating()));
		user2.setRating((double)Math.round(user2.getRating()));

	}

}
