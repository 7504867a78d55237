/*
 * Shows a list of Item objects as outlined images, each in the colour Statics.getRarityColor gives
 * for its rarity. The adapter keeps the caller's list rather than a copy, and an item's id is
 * simply its position.
 */
package com.sollevik.d2l;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalritra.view.OutlinedImageView;

import java.util.ArrayList;

public class ItemsListAdapter extends BaseAdapter {
	Context context;
	ArrayList<Item> items;

	public ItemsListAdapter(Context context, ArrayList<Item> items){
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is and only null builds a new one, so the list must only
		// pass back views this adapter made or the cast throws.
		OutlinedImageView image = (OutlinedImageView)convertView;
		if(image == null){
			image = new OutlinedImageView(context);
		}

		Item item = getItem(position);
		image.setImageBitmap(item.img);
		image.setStrokeColor(Statics.getRarityColor(context, item.rarity));

		return image;
	}
}
