/*
 * Binds the fragment's betsList, shared by reference, to rows of bet_item_layout. Each getView
 * fills in the time, both teams with their percentages and a '(Your Bet)' mark, the reward and an
 * items Gallery. It then sets the action button from the bet's offerUrl and sends its clicks to
 * BetsFragment.InvokeActionButtonClick with the row position.
 */
package com.sollevik.d2l;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;

public class BetsListAdapter extends BaseAdapter {
	Context context;
	ArrayList<Bet> bets;
	BetsFragment frag;
	
	public BetsListAdapter(Context context, BetsFragment frag, ArrayList<Bet> bets){
		this.context = context;
		this.frag = frag;
		this.bets = bets;
	}
	
	@Override
	public int getCount() {
		return bets.size();
	}

	@Override
	public Bet getItem(int position) {
		return bets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list is reloaded.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
        	convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bet_item_layout, null);
        }

        Bet bet = getItem(position);
        Game game = bet.game;
        
        int chosen = bet.chosenTeam;

        TextView time = (TextView)convertView.findViewById(R.id.time);
        TextView teama = (TextView)convertView.findViewById(R.id.teama);
        TextView teamb = (TextView)convertView.findViewById(R.id.teamb);
        TextView potentialRewardTV = (TextView)convertView.findViewById(R.id.potentialReward);
        Button actionButton = (Button)convertView.findViewById(R.id.action);

        // A recycled row still carries the previous bet's button state, so the button starts
        // hidden on every bind until the offerUrl check decides.
        actionButton.setVisibility(View.INVISIBLE);

        Gallery itemsGallery = (Gallery)convertView.findViewById(R.id.itemsGallery);

        time.setText(game.time);
        teama.setText(game.a.name + "\n" + game.percA+(chosen==0?"\n(Your Bet)":""));
        teamb.setText(game.b.name + "\n" + game.percB+(chosen==1?"\n(Your Bet)":""));
        potentialRewardTV.setText(bet.potentialReward);

        if(bet.offerUrl==null){
            actionButton.setVisibility(View.INVISIBLE);
        }
        else if(bet.offerUrl.equals("changeteam")){
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(true);
            actionButton.setText("Change Team");
        } else if(bet.offerUrl.equals("waiting")){
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
            actionButton.setText("Offer Not Ready Yet");
        }else{
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
            actionButton.setText("Offer is Ready");
        }

        actionButton.setTag("Action");
        actionButton.setFocusable(true);

        // A new listener is set on every bind so that a recycled button reports the position it
        // now shows, not the one it was first made for.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.InvokeActionButtonClick(position);
            }
        });

        // A fresh ItemsListAdapter on each bind puts this bet's items into the gallery.
        ItemsListAdapter imagesAdapter = new ItemsListAdapter(this.context, bet.items);

        itemsGallery.setAdapter(imagesAdapter);

        return convertView;
    }
}
