/*
 * Caches team, league and item images in a local SQLite database as PNG blobs keyed by name.
 * onCreate builds three tables with the same ID, Name and Logo columns, and onUpgrade drops and
 * rebuilds all three, so every cached image is lost on a version change. The add methods use
 * getSize to decide whether to evict the oldest row, then compress the bitmap and insert it. The
 * get methods read the first row whose name matches and decode its blob, returning null when
 * nothing matches.
 */
package com.sollevik.d2l;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Database class for storing data in a local SQLite database.
 */
public class Database extends SQLiteOpenHelper
{	
	private final static String DB_NAME="D2L";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
	 * all three tables.
	 */
	private final static int DB_VERSION = 6;
	
	private static final String TB_LEAGUES = "Leagues";
	private static final String TB_TEAMS = "Teams";
	
	private static final String KEY_ID = "ID";
	private static final String KEY_NAME = "Name";
	private static final String KEY_LOGO = "Logo";

	/**
	 * With AUTOINCREMENT, SQLite never reuses an ID, so the lowest ID is always the oldest insert;
	 * the eviction in the add methods relies on this.
	 */
	private static final String TEAM_CREATE = 
		"CREATE TABLE " + TB_TEAMS +
		"(" + 
		KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		KEY_NAME + " TEXT, " + 
		KEY_LOGO+" BLOB" +
		")";
	private static final String LEAGUES_CREATE =
		"CREATE TABLE " + TB_LEAGUES + " " +
		"(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		KEY_NAME + " TEXT, " + 
		KEY_LOGO+" BLOB" +
		")";
	
	private static final String TB_ITEMS = "Items";
	
	private static final String ITEMS_CREATE=
	"CREATE TABLE "+TB_ITEMS+"("+KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+KEY_NAME+" TEXT, "+KEY_LOGO+" BLOB)";
	
	public Database(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(TEAM_CREATE);
		db.execSQL(LEAGUES_CREATE);
		db.execSQL(ITEMS_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The old and new versions are ignored: any upgrade discards all data rather than
		// migrating it.
		db.execSQL("DROP TABLE IF EXISTS "+TB_TEAMS);
		db.execSQL("DROP TABLE IF EXISTS " +TB_LEAGUES); 
		db.execSQL("DROP TABLE IF EXISTS "+TB_ITEMS);
		onCreate(db);
	}
	
	/**
	 * Gets the rows of a specified table
	 * @param table Table name
	 * @return Number of rows on the table
	 */
	public int getSize(String table)
	{
		SQLiteDatabase db=this.getReadableDatabase();
		// The table name is joined into the SQL directly, so callers pass one of the table
		// constants.
		Cursor c=db.rawQuery("select count(*) from "+table,null);
		int size=0;
		try
		{
			// If the cursor has no row, getInt throws CursorIndexOutOfBoundsException, which is
			// swallowed so the method returns 0.
			c.moveToFirst();
			size=c.getInt(0);
		}
		catch(CursorIndexOutOfBoundsException e){}
		c.close();
		return size;
	}
	
	/**
	 * Inserts a team into the database
	 * @param team Team object
	 */
	public void addTeam(Team team)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// The count is taken before inserting, so the table stays at most 101 rows: at 101 rows
		// the lowest ID is deleted (100) and the new row makes 101 again.
		if (getSize(TB_TEAMS) > 100)
		{
			Cursor c1 = this.getReadableDatabase().rawQuery("SELECT " + KEY_ID + " FROM " + TB_TEAMS + " ORDER BY ID ASC LIMIT 1", null);
			c1.moveToFirst();
			db.delete(TB_TEAMS, "ID=" + c1.getInt(0), null);
			c1.close();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// team.img must be non-null. PNG is lossless, so Android ignores the quality value of 100.
		team.img.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] blob = bos.toByteArray();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, team.name);
		values.put(KEY_LOGO,blob);
		// Names are not unique, so adding a team twice stores two rows; getTeam returns whichever
		// matching row the cursor yields first.
		db.insert(TB_TEAMS, null, values);
	}
	
	/**
	 * Gets a team from its name
	 * @param name Team name
	 * @return The Team object
	 */
	public Team getTeam(String name)
	{
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor c=db.query(TB_TEAMS,new String[]{KEY_NAME,KEY_LOGO},KEY_NAME+"=?",new String[]{name},null,null,null,null);
		Team t=null;
		if(c!=null)
		{
			// When no row matches, moveToFirst fails and getBlob throws; the catch swallows it and
			// the method returns null.
			c.moveToFirst();
			try
			{
				byte[] bits = c.getBlob(1);
				t=new Team(c.getString(0),BitmapFactory.decodeByteArray(bits,0,bits.length));
			}
			catch(Exception e){}
			c.close();
		}
		return t;
	}

	/**
	 * Gets a league logo
	 * @param name League name
	 * @return The Bitmap icon
	 */
	public Bitmap getLeagueLogo(String name)
	{
		Bitmap bm=null;
		// A null name returns null without touching the database.
		if(name!=null)
		{
			SQLiteDatabase db=this.getReadableDatabase();
			Cursor c=db.query(TB_LEAGUES, new String[]{KEY_LOGO}, KEY_NAME + "=?", new String[]{name}, null,null,null, null);
			
			if(c!=null)
			{
				c.moveToFirst();
				try
				{
					byte[] img=c.getBlob(0);
					bm=BitmapFactory.decodeByteArray(img,0,img.length);
				}
				catch(Exception e){}
				c.close();
			}
		}
		return bm;
	}
	
	/**
	 * Adds a League to the Database
	 * @param name League name
	 * @param img League Bitmap
	 */
	public void addLeague(String name,Bitmap img)
	{
		SQLiteDatabase db=this.getWritableDatabase();
		// Same cap as teams: the table never holds more than 101 leagues after an insert.
		if(getSize(TB_LEAGUES)>100)
		{
			Cursor c1=this.getReadableDatabase().rawQuery("SELECT "+KEY_ID+" FROM "+TB_LEAGUES+" ORDER BY ID ASC LIMIT 1", null);
			c1.moveToFirst();
			db.delete(TB_LEAGUES, "ID="+c1.getInt(0), null);
			c1.close();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] blob = bos.toByteArray();
		
		ContentValues values=new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_LOGO, blob);
		db.insert(TB_LEAGUES, null, values);
	}
	
	/**
	 * Gets an item image
	 * @param name Item name
	 * @return The Bitmap object
	 */
	public Bitmap getItemImage(String name)
	{
		Bitmap bm=null;
		if(name!=null)
		{
			SQLiteDatabase db=this.getReadableDatabase();
			Cursor c=db.query(TB_ITEMS, new String[]{KEY_LOGO}, KEY_NAME + "=?", new String[]{name}, null,null,null, null);
			
			if(c!=null)
			{
				c.moveToFirst();
				try
				{
					byte[] img=c.getBlob(0);
					bm=BitmapFactory.decodeByteArray(img,0,img.length);
				}
				catch(Exception e){}
				c.close();
			}
		}
		return bm;
	}
	
	/**
	 * Adds an item to the database
	 * @param name Item name
	 * @param img Bitmap
	 */
	public void addItem(String name,Bitmap img)
	{
		SQLiteDatabase db=this.getWritableDatabase();
		// Items use a higher threshold, so the table holds at most 251 rows after an insert.
		if(getSize(TB_ITEMS)>250)
		{
			Cursor c1=this.getReadableDatabase().rawQuery("SELECT "+KEY_ID+" FROM "+TB_ITEMS+" ORDER BY ID ASC LIMIT 1", null);
			c1.moveToFirst();
			db.delete(TB_ITEMS, "ID="+c1.getInt(0), null);
			c1.close();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] blob = bos.toByteArray();
		
		ContentValues values=new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_LOGO, blob);
		db.insert(TB_ITEMS, null, values);
	}
}
