/*
 * Lists the user's current bets scraped from the site's bets page and lets the user act on ready
 * trade offers. onCreateView wires a pull-to-refresh list to a BetsListAdapter that shares
 * betsList, then calls StartFindBets, which clears the list and runs a FindBets task. FindBets
 * parses each bet into its own list on a background thread and caches item images in Database; its
 * onPostExecute copies that list into betsList on the UI thread. The adapter's action button calls
 * InvokeActionButtonClick with the row position, and that method opens the offer page in a WebView
 * dialog.
 */
package com.sollevik.d2l;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BetsFragment extends Fragment implements AdapterView.OnItemClickListener{

    ListView bets;
    ProgressBar pb;
    PullToRefreshListView refresher;

    /**
     * The fragment owns this list and shares it by reference with the adapter, so changes appear
     * after notifyDataSetChanged; only UI-thread code changes it.
     */
    ArrayList<Bet> betsList = new ArrayList<Bet>();
    BetsListAdapter adapter;

    Database db;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created before any FindBets runs, because the task reads and writes item images through
        // it.
        db = new Database(this.getActivity());

        View v = inflater.inflate(R.layout.fragment_bets, container, false);

        pb = (ProgressBar)v.findViewById(R.id.progressBar1);

        refresher = (PullToRefreshListView)v.findViewById(R.id.bets);
        refresher.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull-to-refresh header with the current date and time before
                // reloading; the true flag makes FindBets end the pull animation when it finishes.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                StartFindBets(true);
            }
        });

        bets = refresher.getRefreshableView();
        registerForContextMenu(bets);
        adapter = new BetsListAdapter(this.getActivity(),this, betsList);

        bets.setAdapter(adapter);

        bets.setOnItemClickListener(this);

        TextView noneTV = new TextView(this.getActivity());
        noneTV.setText("No Bets");
        bets.setEmptyView(noneTV);

        StartFindBets(false);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Row clicks only log the view's tag; the action button has its own listener in
        // BetsListAdapter that calls InvokeActionButtonClick.
        Statics.LogI("Tag: "+view.getTag());

        view.getTag().equals("Action");
    }


    /**
     * position indexes betsList, the same list the adapter draws. bet.offerUrl must be non-null
     * because the first test calls equals on it; FindBets always sets it to a marker or to an href
     * string.
     */
    public void InvokeActionButtonClick(final int position) {
        Statics.LogI("Action Position: " + position);

        final Bet bet = betsList.get(position);

        if(bet.offerUrl.equals("changeteam")){
            // The match id is the text after the last '/', so a link ending in '/5001' gives
            // '5001'; team is 'a' when chosenTeam is 0 and 'b' otherwise.
            String match = bet.game.link.substring(bet.game.link.lastIndexOf("/") + 1);

            String team = "";

            if(bet.chosenTeam==0){
                team = "a";
            }
            else{
                team = "b";
            }

            final String sendjs = "javascript:newChangeTeams("+match+", '"+team+"')";
        }
        else if(bet.offerUrl.equals("waiting")){
            // Offer Not Ready
        }
        else if(bet.offerUrl!=null){
            // Opens the offer page in a dialog whose only content is a WebView with JavaScript,
            // DOM storage and database storage enabled.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle("Trade");

            final WebView view = new WebView(getActivity());

            alert.setView(view);

            final AlertDialog dialog = alert.show();

            view.setVisibility(View.VISIBLE);

            WebSettings settings = view.getSettings();

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setJavaScriptEnabled(true);

            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    // Any navigation to a URL containing 'receipt' cancels the dialog as soon as
                    // that page starts loading.
                    if(url.contains("receipt")){
                        dialog.cancel();
                    }
                };

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Runs after every page load and hides elements with class trade_left through
                    // jQuery, so it only has an effect on pages that define $.
                    String unclutterJS = "javascript:" +
                            "$('.trade_left').hide();";
                    view.loadUrl(unclutterJS);
                }
            });
            view.loadUrl(bet.offerUrl);
        }
    }

    public void StartFindBets(boolean refresh)
    {
        // Clears the rows at once so that stale bets are not shown during the load. The spinner is
        // shown only for a first load, because pull-to-refresh has its own indicator.
        betsList.clear();
        adapter.notifyDataSetChanged();

        if(!refresh)
        {
            pb.setVisibility(View.VISIBLE);
        }
        new FindBets(refresh).execute();
    }

    public class FindBets extends AsyncTask<Object, Object, String>
    {
        /**
         * Tells onPostExecute whether it must end the pull-to-refresh animation.
         */
        boolean refresh = false;
        ArrayList<Bet> found = new ArrayList<Bet>(); // handed to the list on the UI thread
        public FindBets(boolean refresh)
        {
            this.refresh = refresh;
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "";

            try {
                // If connectWithCookies returns null, doc.title() throws. The catch then stores
                // e.getMessage(), which can be null, and onPostExecute reports a null status with
                // the unknown-error toast.
                Document doc = Statics.connectWithCookies(getActivity(), Statics.betsURL);
                Statics.LogI(doc.title());

                if(doc.title().contains("Please wait"))
                {
                    status = "D2L is either under heavy load or you need to login to view your bets!";
                }
                else
                {
                    if(doc.select("#logout")==null){
                        status="Please login to view your bets!";
                    }else{
                        // A #logout element is taken to mean the user is signed in; without it the
                        // status becomes 'Must Login First'.
                        Element logout = doc.select("#logout").first();

                        if(logout!=null) {
                            Elements bets = doc.select(".matchmain");

                            for(Element bet : bets){
                                String offerUrl;

                                Element header = bet.select(".matchheader").first();

                                String matchUrl = bet.select("a").first().attr("href");

                                String time;

                                // Headers containing 'Protection code' use their own text as the
                                // time. When that text contains 'Offer is ready', the offer href
                                // comes from .buttonright and the phrase is removed from the time;
                                // otherwise offerUrl gets the 'waiting' marker. Other bets take
                                // their time from .whenm and get the 'changeteam' marker.
                                if(header.text().contains("Protection code"))
                                {
                                    time = header.text();

                                    if(time.contains("Offer is ready"))
                                    {
                                        offerUrl = header.select(".buttonright").attr("href");
                                        time = time.replace("Offer is ready", "");
                                    }else{
                                        offerUrl = "waiting";
                                    }
                                }
                                else
                                {
                                    time = bet.select(".whenm").first().text();

                                    offerUrl = "changeteam";
                                }

                                Element teams = bet.select(".half").first();
                                // Spans 0 and 2 inside the first .half are the two teams. Each
                                // holds the name in b and the percentage in i, plus the text 'your
                                // type' when it is the chosen side.
                                Element teama = teams.select("span").get(0);
                                Element teamb = teams.select("span").get(2);

                                String teamaname = teama.select("b").first().text();
                                String teamaperc = teama.select("i").first().text();
                                boolean teamachosen = teama.text().contains("your type");
                                String teambname = teamb.select("b").first().text();
                                String teambperc = teamb.select("i").first().text();
                                boolean teambchosen = teamb.text().contains("your type");


                                ArrayList<Item> itemsList = new ArrayList<Item>();
                                Elements items = bet.select(".item");
                                for(Element item :items)
                                {
                                    Element itemDetails = item.select(".name").first();
                                    String name = itemDetails.select("b").first().text().trim();
                                    String rarity = "common";
                                    try{
                                        rarity = item.select(".rarity").first().text();
                                    }catch(NullPointerException ex){
                                        // no rarity element: keep "common"
                                    }

                                    String itemImageUrl = item.select(".smallimg").attr("src");

                                    // Item images are cached in Database by name; on a miss the
                                    // image is downloaded and stored, so later loads skip the
                                    // network for that item.
                                    Bitmap itemBitmap = db.getItemImage(name);

                                    if(itemBitmap==null){
                                        itemBitmap = Utils.downloadBitmap(itemImageUrl);
                                        db.addItem(name, itemBitmap);
                                    }

                                    // The numeric id is the image file name without its last four
                                    // characters, so '.../items/12345.png' gives 12345. A
                                    // non-numeric name throws NumberFormatException, and the outer
                                    // catch turns that into a failed load with the exception's
                                    // message.
                                    int imageid = Integer.parseInt(itemImageUrl.substring(itemImageUrl.lastIndexOf("/")+1,itemImageUrl.length()-4));
                                    itemsList.add(new Item(imageid, name, "", Utils.ultraTrim(rarity), itemBitmap));
                                }

                                Element pot = bet.select(".potwin").first();
                                String potentialReward;
                                if(pot==null)
                                {
                                    // Bets without a .potwin element show '?.?' as their reward.
                                    potentialReward = "?.?";
                                }
                                else
                                {
                                    potentialReward = pot.text();
                                }

                                // chosenTeam is 0 only when team a's span says 'your type'; in
                                // every other case it is 1.
                                found.add(new Bet(new Game(time, "", matchUrl, new Team(teamaname), new Team(teambname), teamaperc, teambperc, null, false, -1), teamachosen?0:1, potentialReward, offerUrl ,itemsList));
                            }

                            Element queue = doc.select("#queue").first();
                            if(queue==null)
                                Statics.LogI("No Queue");
                            else if(queue.select(".button").size()>0){
                                Statics.LogI("Button Exists");
                                final String tradeUrl = queue.select(".button").first().attr("href");

                                Statics.tryUiThread(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        final WebView web = new WebView(getActivity());
                                        web.getSettings().setJavaScriptEnabled(true);
                                        web.loadUrl(tradeUrl);

                                        Dialog dialog = new Dialog(getActivity());
                                        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                        dialog.setContentView(web);
                                        dialog.setTitle("Trade Offer Available");
                                        dialog.setCancelable(true);
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                try{
                                                    // Destroying the WebView on dismiss releases it; any
                                                    // exception from destroy is ignored.
                                                    web.destroy();
                                                }catch(Exception e){

                                                }
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            }
                            // The status is 'Good' whether or not a queue dialog was shown.
                            status="Good";
                        }
                        else
                        {
                            status="Must Login First";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(getActivity() == null) return; // the screen was left while it loaded
            pb.setVisibility(View.GONE);
            if(result==null)
            {
                Toast.makeText(getActivity(), "Uh Oh. Unknown error! Something was null. Please try again", Toast.LENGTH_LONG).show();
            }
            else if(result.equals("Good")){
                betsList.clear(); // a load that overlapped this one may have filled it
                betsList.addAll(found);
                adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(getActivity(), "Error: "+result, Toast.LENGTH_LONG).show();
            }
            // Runs for every outcome, so the pull animation also stops after errors.
            if(refresh)
            {
                refresher.onRefreshComplete();
            }
        }
    }
}
