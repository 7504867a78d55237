/*
 * Pairs a team name with an optional bitmap; toString returns only the name.
 */
package com.sollevik.d2l;

import android.graphics.Bitmap;

public class Team
{
    @Override
    public String toString() {
        return name;
    }

    String name = "";
    Bitmap img = null;

    public Team(String n)
    {
        name = n;
        img = null;
    }

    public Team(String n, Bitmap i)
    {
        name = n;
        img = i;
    }
}
