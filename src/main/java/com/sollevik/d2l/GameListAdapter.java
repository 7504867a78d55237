/*
 * Feeds a list of Game objects into a list view, reusing recycled row views. Each getView call
 * looks up the row's child views, fills in images, time, names and percentages, and sets the
 * outline style that marks the winner.
 */
package com.sollevik.d2l;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.view.OutlinedTextView;

import java.util.ArrayList;

public class GameListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Game> items;
	
	public GameListAdapter(Context context, ArrayList<Game> items)
	{
		super();
		this.context=context;
		this.items=items;
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The ID is just the position, so it changes whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v=convertView;
		// A recycled row still shows the previous game's state. This is why every branch below
		// sets both teams' stroke color and width, so no old winner highlight carries over.
		if(convertView==null)
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=inflater.inflate(R.layout.match_listitem_layout, null);
		}
		Game g=items.get(position);
		ImageView bgImg=(ImageView)v.findViewById(R.id.bgImage);
		ImageView atImg=(ImageView)v.findViewById(R.id.teamAImg);
		ImageView btImg=(ImageView)v.findViewById(R.id.teamBImg);
		TextView matchInfo=(TextView)v.findViewById(R.id.matchInfo);
		OutlinedTextView teamA=(OutlinedTextView)v.findViewById(R.id.teamA);
		TextView teamAPerc=(TextView)v.findViewById(R.id.teamAPerc);
		OutlinedTextView teamB=(OutlinedTextView)v.findViewById(R.id.teamB);
		TextView teamBPerc=(TextView)v.findViewById(R.id.teamBPerc);

		bgImg.setImageBitmap(g.bgImage);
		
		// g.a and g.b must be non-null, or this throws.
		atImg.setImageBitmap(g.a.img);
		btImg.setImageBitmap(g.b.img);
		matchInfo.setText(g.time);
		// Finished matches show their time in red; upcoming ones show it in grey.
		if(g.over)
			matchInfo.setTextColor(context.getResources().getColor(R.color.textred));
		else
			matchInfo.setTextColor(context.getResources().getColor(R.color.textgrey));
		teamA.setText(g.a.name);
		teamA.setGravity(Gravity.RIGHT);
		teamB.setText(g.b.name);
		teamB.setGravity(Gravity.LEFT);
		teamAPerc.setText(g.percA);
		teamBPerc.setText(g.percB);
		
		// The winning team gets a green outline 10 wide, and the other team a white outline 7
		// wide.
		if(g.winner==0)
		{
			teamA.setStrokeColor(context.getResources().getString(R.color.specialgreen));
			teamA.setStrokeWidth(10);
			teamB.setStrokeColor("#FFFFFF");
			teamB.setStrokeWidth(7);
		}
		else
		if(g.winner==1)
		{
			teamB.setStrokeColor(context.getResources().getString(R.color.specialgreen));
			teamB.setStrokeWidth(10);
			teamA.setStrokeColor("#FFFFFF");
			teamA.setStrokeWidth(7);
		}
		else
		{
			teamA.setStrokeColor("#FFFFFF");
			teamB.setStrokeColor("#FFFFFF");
			teamA.setStrokeWidth(7);
			teamB.setStrokeWidth(7);
		}
		
		return v;
	}

}
