/*
 * Plain holder for one match: time, league, link, both Teams, their percentage strings, a
 * background bitmap, whether it has finished and the winner index; toString joins them into one
 * line.
 */
package com.sollevik.d2l;

import android.graphics.Bitmap;

/**
 * Game class which holds an entire game and it's information.
 */
@SuppressWarnings("all")
public class Game
{
	String time			= "", league		= "";
	String link			= "", percA			= "";
	String percB		= "";
	boolean over		= false;				// True if the match has finished
	Team a, b;	// Teams A and B for the match
	Bitmap bgImage		= null;
	/**
	 * -1 means no winner. GameListAdapter reads 0 as team a and 1 as team b, and treats any other
	 * value like -1.
	 */
	int winner=-1;
	
	public Game(String time,String league, String link, Team teamA, Team teamB,String percA, String percB, Bitmap bgImage,boolean over,int winner)
	{
		this.time = time;
		this.league = league;
		this.link = link;
		this.a = teamA;
		this.b = teamB;
		this.percA = percA;
		this.percB = percB;
		this.bgImage = bgImage;
		this.over = over;
		this.winner=winner;
	}
	
	public String toString()
	{
		return time+" "+a+"("+percA+") vs "+b+"("+percB+") in "+league;
	}
}
