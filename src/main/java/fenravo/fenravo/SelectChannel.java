/*
 * Downloads the TV-programme page with a POST and takes a link and a name from each line that
 * carries class="channel", then lists the names. A tap on row i opens NewsViewActivity with link i
 * and name i as the "Link" and "Header" extras. The inner task fills its own lists in the
 * background and gives them to the activity's fields only in onPostExecute, on the main thread, at
 * the same moment the adapter is set. The click listener therefore reads the lists the user sees.
 */
package fenravo.fenravo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The channels that the web site's TV-programme page lists; a tap shows that channel's programme
 * in NewsViewActivity.
 */
public class SelectChannel extends ActionBarActivity {
    private ProgressDialog dialog;
    public ListView listView;
    /**
     * Replaced as a whole by the task's lists, not filled in place. Until then the view has no
     * adapter, so no row can be tapped.
     */
    public ArrayList<String> linksList = new ArrayList<String>();
    public ArrayList<String> namesList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_channel);
        listView = (ListView) findViewById(R.id.listChannels);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent programme = new Intent(SelectChannel.this, NewsViewActivity.class);
                programme.putExtra("Link", linksList.get(position));
                programme.putExtra("Header", namesList.get(position));
                startActivity(programme);
            }
        });
        // Started from onCreate, so each newly created instance of this screen downloads the page
        // again.
        new RequestTask().execute("http://provider.example/index.php/tv-programma");
    }

    /**
     * A non-static inner class: it writes the activity's dialog, listView and list fields
     * directly.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();

        @Override
        protected String doInBackground(String... uri) {
            try {
                DefaultHttpClient hc = new DefaultHttpClient();
                HttpResponse response = hc.execute(new HttpPost(uri[0]));
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                // one channel a line: <li class="channel"><a href="LINK">NAME</a></li>
                while ((line = reader.readLine()) != null) {
                    if (line.contains("class=\"channel\"")) {
                        // href points just past href=". For <li class="channel"><a
                        // href="/tv/1">Один</a></li>, the link runs up to the next quote, giving
                        // /tv/1. The name runs from the first '>' after it to "</a>", giving Один.
                        // All of this works only when the whole anchor sits on one line.
                        int href = line.indexOf("href=\"") + 6;
                        links.add(line.substring(href, line.indexOf('"', href)));
                        names.add(line.substring(line.indexOf('>', href) + 1, line.indexOf("</a>")).trim());
                    }
                }
                // An exception in the request or in any substring call jumps to the catch and ends
                // the loop. Channels parsed before it are still shown.
                reader.close();
            } catch (Exception e) {
                System.out.println("Exp=" + e);
            }
            // The result value isn't used; the parsed lists travel in the task's fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whether or not the download worked. After a failure the list is set to whatever
            // was parsed, possibly nothing.
            dialog.dismiss();
            linksList = links;
            namesList = names;
            listView.setAdapter(new ArrayAdapter<String>(SelectChannel.this, android.R.layout.simple_list_item_1, names));
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog can be cancelled with the back key, which only hides it; the task keeps
            // running and still sets the list.
            dialog = new ProgressDialog(SelectChannel.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }
    }
}
