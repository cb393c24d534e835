/*
 * Shows one news item: the headline passed in by NewsActivity at once, then the article body
 * fetched from the site. onCreate reads the Link and Header extras and starts a RequestTask. The
 * task posts to the site root plus the link path and extracts the article text in the background
 * into NewsSt. onPostExecute then sets that text on txtNews. trimTags strips markup from each kept
 * line.
 */
package fenravo.fenravo;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NewsViewActivity extends ActionBarActivity {

    TextView txtHead, txtNews;
    String responseSt;
    ProgressDialog dialog;
    /**
     * Extras set by NewsActivity: Link is a path appended to the site root, and Header is the
     * headline text.
     */
    String Link;
    String Header;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_view);
        txtHead = (TextView) findViewById(R.id.txtHead);
        txtNews = (TextView) findViewById(R.id.txtNews);
        // The screen expects to be started with both the "Link" and "Header" keys in the Intent.
        Bundle extras = getIntent().getExtras();
        Link = extras.getString("Link");
        Header = extras.getString("Header");
        // The headline is set before the download, so the screen has a title while the body loads.
        txtHead.setText(Header);

        new RequestTask().
                execute("http://provider.example" + Link);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    class RequestTask extends AsyncTask<String, String, String> {
        String URL;
        /**
         * Built on the worker thread and read by onPostExecute. It stays null when nothing was
         * parsed, and setText(null) then shows an empty view.
         */
        String NewsSt;

        @Override
        protected String doInBackground(String... uri) {

            URL = uri[0];

            try {
                DefaultHttpClient hc = new DefaultHttpClient();
                // A POST with an empty form body, as in the list screen.
                HttpPost postMethod = new HttpPost(uri[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = hc.execute(postMethod);
                responseSt = convertStreamToString(response.getEntity().getContent());
            }

            catch(Exception exp)
            {
                System.out.println("Exp=" + exp);
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            // Dismisses the dialog created by this same task's onPreExecute.
            dialog.dismiss();
            txtNews.setText(NewsSt);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(NewsViewActivity.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // No cancel listener is set, so cancelling only hides the dialog; the download
            // continues.
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Keeps the lines from the first "<p>" after the "system-message-container" marker up to,
         * but not including, the line with "Архив новостей" or the end of the page. Each kept line
         * is stripped of tags and ended with a newline. The returned sb is never filled.
         */
        public String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            StringBuffer News = new StringBuffer();

            try {
                Log.d("nv_parsing", "Parsing started..");

                line = reader.readLine();

                // An empty response skips parsing and leaves NewsSt null.
                if (line != null) {

                    while (!line.contains("system-message-container")) {
                        line = reader.readLine();
                    }

                    // The <p> search begins on the marker line itself, so the marker and the first
                    // paragraph may be on the same line.
                    while (!(line.contains("<p>"))) {
                        line = reader.readLine();
                    }

                    // A null from readLine ends the loop, so a page without the archive marker is
                    // kept to its end.
                    while (line != null && !line.contains("Архив новостей")) {
                        line = trimTags(line);
                        Log.d("nv_parsing", "trimmed line: " + line);
                        News.append(line).append("\n");
                        line = reader.readLine();
                    }
                    NewsSt = News.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return sb.toString();
        }

        /**
         * Drops each character from '<' through the next '>' and keeps the rest, e.g. "a
         * <b>bold</b> c" gives "a bold c". A stray '>' is dropped too. A '<' with no closing '>'
         * on the same line hides only the rest of that line, and entities such as &nbsp; are left
         * as they are.
         */
        String trimTags(String in) {

            StringBuffer sb = new StringBuffer();
            int i = 0;
            int l = in.length();
            boolean flag = false;

            while (i < l) {
                if (in.charAt(i) == '<') {
                    flag = true;
                    i++;
                    continue;
                }

                if (in.charAt(i) == '>') {
                    flag = false;
                    i++;
                    continue;
                }

                if (!flag) {
                    sb.append(in.charAt(i));
                }

                i++;
            }

            Log.d("nv_parsing", "input: " + in);
            Log.d("nv_parsing", "output: " + sb.toString());
            return sb.toString();
        }

    }
}
