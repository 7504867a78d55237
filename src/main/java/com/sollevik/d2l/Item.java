/*
 * Holds one item's id, name, description, rarity name and picture in public fields that the
 * constructor sets.
 */
package com.sollevik.d2l;

import android.graphics.Bitmap;

public class Item {
    public int id;
    public String name, description, rarity;
    public Bitmap img;

    public Item(int id, String name, String description, String rarity, Bitmap img)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.rarity = rarity;
        this.img = img;
    }
}
