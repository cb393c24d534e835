/*
 * Shows a paged list of news headlines taken from a web page and opens a tapped headline in
 * NewsViewActivity. Each load, on creation and on every Prev or Next click, starts a new
 * RequestTask. The task posts to the news URL with the current offset and parses headline texts,
 * link paths and the page count from the HTML in the background. On the UI thread it then installs
 * a new adapter and the parallel linksList and headsList. The offset page moves in steps of 10
 * and, with lastPage from the last finished load, decides which paging buttons are enabled.
 */
package fenravo.fenravo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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

public class NewsActivity extends ActionBarActivity {


    /**
     * Shared by every RequestTask: onPreExecute creates and shows a new dialog here and
     * onPostExecute dismisses whatever this field holds at that moment.
     */
    private ProgressDialog dialog;
    private TextView txtPage;
    private Button butPrev, butNext;
    String responseSt;
    public ArrayAdapter<String> adapter;
    public ListView listView;
    /**
     * Parallel to headsList and to the list rows: index i holds the link path for headline i. Both
     * lists are replaced, not refilled, when a load finishes, so they stay empty until the first
     * load completes.
     */
    public ArrayList<String> linksList;
    public ArrayList<String> headsList;
    /**
     * Offset sent as the start parameter: 0, 10, 20 and so on. The page shown is page / 10 + 1, so
     * offset 20 shows page 3.
     */
    public int page;
    /**
     * Offset of the final page, computed by the last finished load; it stays 0 until a load
     * completes.
     */
    public int lastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        page = 0;
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent newsView = new Intent(NewsActivity.this, NewsViewActivity.class);
                // position indexes the lists that were assigned together with the adapter now
                // shown, so the link and header match the tapped row.
                newsView.putExtra("Link", linksList.get(position));
                newsView.putExtra("Header", headsList.get(position));
                Log.d("news_listView", "itemClick: link: " + linksList.get(position));
                Log.d("news_listView", "itemClick: header: " + headsList.get(position));
                startActivity(newsView);
                Log.d("news_listView", "itemClick: position = " + position + ", id = " + id);
            }
        });
        linksList = new ArrayList<String>();
        headsList = new ArrayList<String>();
        butNext = (Button) findViewById(R.id.butNext);
        butPrev = (Button) findViewById(R.id.butPrev);
        txtPage = (TextView) findViewById(R.id.txtPage);
        // The first load starts at offset 0, so there is no earlier page.
        butPrev.setEnabled(false);
        // Only the page number is shown here; the total is added once the first load finishes.
        txtPage.setText(Integer.toString(page / 10 + 1));

        // The query string carries the offset. The task fetches in the background and updates the
        // views when done.
        new RequestTask().
                execute("http://provider.example/index.php/about/news?start=" + Integer.toString(page));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news, menu);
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


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // Back finishes this screen and then opens a new MainMenuActivity, so leaving the news
        // list ends on the main menu.
        Intent mainMenu = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenu);
    }


    /**
     * Moves the offset by 10 in the clicked direction, adjusts which buttons are enabled and
     * reloads the list for the new offset. Leaving one end re-enables the button for that end.
     */
    public void news_onClick(View v) {
        switch (v.getId()) {
            case R.id.butNext:
                butPrev.setEnabled(true);
                // lastPage is set by the last completed load, which also disables Next on the last
                // page. Here Next is disabled when the offset hits it exactly, which holds while
                // both stay multiples of 10.
                page = page + 10;
                if (page == lastPage) {
                    butNext.setEnabled(false);
                }
                new RequestTask().
                        execute("http://provider.example/index.php/about/news?start=" + Integer.toString(page));
                break;

            case R.id.butPrev:
                butNext.setEnabled(true);
                page = page - 10;
                // Back at offset 0 there is no previous page, so Prev is disabled.
                if (page == 0) {
                    butPrev.setEnabled(false);
                }
                new RequestTask().
                        execute("http://provider.example/index.php/about/news?start=" + Integer.toString(page));
                break;


        }
    }


    /**
     * Downloads one news page and parses it off the UI thread. doInBackground always returns null.
     * The results travel in newsHeads, newsLinks and pageCount, which onPostExecute reads on the UI
     * thread.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        String URL;
        /**
         * Number of pages, parsed from the counter text after the news table; it stays 0 if
         * parsing never reaches that point.
         */
        int pageCount;
        /**
         * Filled by convertStreamToString on the worker thread and handed to the activity only in
         * onPostExecute, so the lists on screen never change while they are being filled.
         */
        ArrayList<String> newsHeads = new ArrayList<String>();
        ArrayList<String> newsLinks = new ArrayList<String>();

        @Override
        protected String doInBackground(String... uri) {

            URL = uri[0];

            try {
                DefaultHttpClient hc = new DefaultHttpClient();
                // Sends a POST with an empty form body; the response body is parsed as it streams.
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

            dialog.dismiss();
            // The new adapter wraps this task's own newsHeads, so the rows match the linksList and
            // headsList assigned just below.
            adapter = new ArrayAdapter<String>(NewsActivity.this, android.R.layout.simple_list_item_1, newsHeads);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // pageCount is read from the page. For example, pageCount = 5 gives lastPage 40, and
            // with page 20 the label reads "3/5".
            lastPage = (pageCount - 1) * 10;
            txtPage.setText(Integer.toString(page / 10 + 1) + "/" + Integer.toString(lastPage / 10 + 1));
            // If pageCount stayed 0 after a failed load, lastPage is -10, the label ends in "/0"
            // and Next is disabled.
            butNext.setEnabled(page < lastPage);
            linksList = newsLinks;
            headsList = newsHeads;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(NewsActivity.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // No cancel listener is set, so dismissing the dialog with Back only hides it and the
            // task keeps running.
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Scans the HTML line by line. The returned sb is never filled, so the result is empty.
         * The parsed data lands in newsLinks, newsHeads and pageCount.
         */
        public String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            StringBuffer link = new StringBuffer();
            StringBuffer header = new StringBuffer();
            StringBuffer maxPage = new StringBuffer();

            boolean flagLink = false;
            boolean flagHeader = false;

            try {

                Log.d("parsing", "Parsing started..");

                // A line containing new_date sets flagLink. The next line read yields the link,
                // the line after that yields the headline, and the first line containing </tbody>
                // ends the scan.
                while ((line = reader.readLine()) != null) {

                    if (flagLink) {

                        Log.d("parsing", "in flagLink");
                        int i = 0;

                        // The link is the text between the first two double quotes on the line,
                        // e.g. <a href="/x/y"> gives /x/y.
                        while (line.charAt(i) != '\"') {
                            i++;
                        }

                        // Steps past the opening quote so that it is not copied.
                        i++;

                        while (line.charAt(i) != '\"') {
                            link.append(line.charAt(i));
                            i++;
                        }
                        flagLink = false;
                        flagHeader = true;
                        newsLinks.add(link.toString());
                        Log.d("news_parsing", "link: " + link.toString());
                        link.setLength(0);

                    }

                    // This runs in the same iteration that read the link, so the headline comes
                    // from the line right after the link line.
                    if (flagHeader) {

                        // This replaces line, so the new_date and </tbody> checks below apply to
                        // the headline line, not the link line.
                        line = reader.readLine();

                        Log.d("parsing", "in flagHeader");
                        int i = 0;

                        // Leading spaces are skipped and the text up to the first '<' is kept,
                        // e.g. "   Title text</a>" gives "Title text".
                        while (line.charAt(i) == ' ') {
                            i++;
                        }

                        while (line.charAt(i) != '<') {
                            header.append(line.charAt(i));
                            i++;
                        }

                        flagHeader = false;
                        // Only &quot; is decoded; other entities stay as in the markup.
                        newsHeads.add(header.toString().replace("&quot;", "\"").trim());
                        Log.d("news_parsing", "header: " + header.toString());
                        header.setLength(0);

                    }

                    // Checked after the branches above, so the flag takes effect on the next line
                    // read.
                    if (line.contains("new_date")) {
                        flagLink = true;
                    }

                    // After the break, line still holds the </tbody> line, so the counter search
                    // starts there.
                    if (line.contains("</tbody>")) {
                        break;
                    }

                }

                // The page counter follows the news table
                while (!line.contains("Страница")) {
                    line = reader.readLine();
                }
                Log.d("news_parsing", "1111");
                // Digits are expected to start two characters after the first 'з' on the counter
                // line. If that character is absent, indexOf gives -1 and scanning starts at index
                // 1.
                int i = line.indexOf("з") + 2;
                Log.d("news_parsing", "2222");

                Log.d("news_parsing", "Line: " + line);

                // Collects characters until the first non-digit or the end of the line.
                while (i < line.length() && "0123456789".indexOf(line.charAt(i)) != -1) {
                    Log.d("news_parsing", "3333");
                    maxPage.append(line.charAt(i));
                    i++;
                }

                Log.d("news_parsing", "MaxPage: " + maxPage.toString());
                // An empty digit run makes parseInt throw NumberFormatException. The IOException
                // handler does not catch it, so it reaches doInBackground's catch and pageCount
                // stays 0.
                pageCount = Integer.parseInt(maxPage.toString());
                Log.d("news_parsing", "MaxPage: " + Integer.toString(pageCount));
                maxPage.setLength(0);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closed in finally so the stream is released whether parsing finished,
                    // stopped early or threw.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return sb.toString();
        }
    }
}
