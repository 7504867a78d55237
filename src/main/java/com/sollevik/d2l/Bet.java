/*
 * Plain holder for one placed bet: its match, the chosen side (0 for team a, 1 otherwise), the
 * reward text, an offer URL or a 'changeteam'/'waiting' marker, and the staked items.
 */
package com.sollevik.d2l;

import java.util.ArrayList;

public class Bet {
    public Game game;
    public int chosenTeam = -1;
    public String potentialReward="0.0", offerUrl;
    public ArrayList<Item> items;

    public Bet(Game game, int chosenTeam, String potentialReward, String offerUrl, ArrayList<Item> items)
    {
        this.game = game;
        this.chosenTeam = chosenTeam;
        this.potentialReward = potentialReward;
        this.offerUrl = offerUrl;
        this.items = items;
    }
}
