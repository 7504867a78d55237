/*
 * Shows the signed-in user's profile name and icon, scraped from the site's account page.
 * onCreateView binds the views, hides the content and starts a GetAccountInfo task, and reload()
 * starts another one. The task's constructor switches the screen to the progress bar, and
 * doInBackground fetches and parses the page into a status string. onPostExecute then fills the
 * views, swaps in a LoginFragment or shows a toast, depending on that status.
 */
package com.sollevik.d2l;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.Utils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AccountFragment extends Fragment{
    TextView usernameTV;
    ImageView usericonIV;
    RelativeLayout content;
    ProgressBar pb;

    /**
     * Lets the task's code refer to the fragment, since inside GetAccountInfo 'this' is the task.
     */
    Fragment self = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_account, container, false);

        usernameTV = (TextView)v.findViewById(R.id.usernameTV);
        usericonIV = (ImageView)v.findViewById(R.id.usericon);

        content = (RelativeLayout)v.findViewById(R.id.content);
        pb = (ProgressBar)v.findViewById(R.id.progressBar1);

        content.setVisibility(View.INVISIBLE);

        new GetAccountInfo().execute();

        return v;
    }

    /**
     * Must run on the UI thread after onCreateView, because the task's constructor changes pb and
     * content.
     */
    public void reload()
    {
        new GetAccountInfo().execute();
    }

    /**
     * The result is a status string: 'IOE' when connectWithCookies returns null, 'Login Needed'
     * when the page title is not the profile title, 'Good' after a full parse, and 'BAD' on any
     * exception, including a missing element during the parse.
     */
    public class GetAccountInfo extends AsyncTask<Object, Object, String>
    {
        Bitmap usericon;
        String username = "Unknown";

        public GetAccountInfo()
        {
            pb.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Object... arg0) {
            String status = "";

            try {
                Document doc = Statics.connectWithCookies(getActivity(), Statics.accURL);

                if(doc == null){
                    status = "IOE";
                }
                else if(!doc.title().equals("Dota 2 Lounge - My Profile"))
                {
                    status = "Login Needed";
                }
                else {
                    // Parse path: the first #profile element, its first div, then the first div
                    // inside that. The username is that block's first h1 text and the icon comes
                    // from its first img src; usericon stays null if the download fails.
                    Element profile = doc.select("#profile").first();

                    Element profile_info = profile.select("div").first();

                    Element auto_trade = profile.select("div").get(1);

                    Element steamInfo = profile_info.select("div").first();

                    username = steamInfo.select("h1").first().text();
                    usericon = Utils.downloadBitmap(steamInfo.select("img").first().attr("src"));

                    status = "Good";
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "BAD";
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(getActivity() == null) return; // the screen was left while it loaded
            pb.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            // Hides the fragment tagged 'Matches' and this one, then adds a LoginFragment tagged
            // 'Login' to R.id.container, with 'From Account' set to true in its arguments.
            if(result.equals("Login Needed")){
                LoginFragment login = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("From Account", true);
                login.setArguments(bundle);
                try {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(getActivity().getSupportFragmentManager().findFragmentByTag("Matches"));
                    transaction.hide(self);

                    if(login.isAdded())
                    {
                        transaction.show(login);
                    }
                    else
                    {
                        transaction.add(R.id.container, login, "Login");
                    }
                    // commitAllowingStateLoss lets the switch happen even after the activity has
                    // saved its state, at the cost of the change being lost if that saved state is
                    // restored.
                    transaction.commitAllowingStateLoss();
                } catch(final Exception ex) {
                    Statics.tryUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Error starting fragment: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            else if(result.equals("Good"))
            {
                usernameTV.setText(username);
                usericonIV.setImageBitmap(usericon);
            }
            else if(result.equals("IOE"))
            {
                Toast.makeText(getActivity(), "IOException Error, couldn't get web page", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getActivity(), "Error getting Account Info: "+result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
