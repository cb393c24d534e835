/*
 * Lets the user pick TV packages for one of their cards and send that choice to the provider's
 * site. onCreate fills a card spinner and a three-column table from the subscription data held in
 * the shared ApplicationData. Each checkbox writes its checked flag straight back into that data.
 * Confirming through chSub_onClick runs RequestTask. The task turns the flags into bracketed lists
 * of checked and unchecked package values, posts them with the session cookie and the spinner's
 * card fields, and scans the HTML reply for an error or message marker. The result dialog either
 * leaves the screen open or, on success, returns to the main menu.
 */
package fenravo.fenravo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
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
import org.apache.http.message.BasicNameValuePair;

public class ChangeSubscribesActivity extends ActionBarActivity {

    /**
     * Tariff and current-subscription strings passed in the launching intent under "Coast" and
     * "Current". They are used only as label text.
     */
    private String Coast,Subscribes;
    private TextView txtName,txtBalance,txtCurrSubs,txtCoast;
    ApplicationData applicationData;
    /**
     * Session value taken from ApplicationData and sent as PHPSESSID in the request's Cookie
     * header.
     */
    private String cookies;
    /**
     * Raw reply text stored by the background task; this class only logs it.
     */
    String responseSt;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it is kept on the
     * activity where both task callbacks can reach it.
     */
    private ProgressDialog dialog;
    String[]cardsNumbers;
    /**
     * Set by the spinner listener from fields 0 and 1 of the selected card and read by RequestTask
     * when it builds the POST. Both stay null until a selection is delivered.
     */
    public String cardID;
    public String cardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_subscribes);
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.tableSubscribes);
        // ================= Define text views and getitng from Application Data ========================

        txtCurrSubs = (TextView) findViewById(R.id.sub_txtSubscribes);
        txtCoast = (TextView) findViewById(R.id.sub_txtCoast);
        txtName = (TextView) findViewById(R.id.sub_txtName);
        txtBalance = (TextView) findViewById(R.id.sub_txtBalance);

        applicationData = (ApplicationData) getApplicationContext();

        final Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so this activity must be started with an
        // intent that carries extras.
        Coast =  extras.getString("Coast");
        Subscribes =  extras.getString("Current");
        cookies = applicationData.getCookies();

        txtCurrSubs.setText("Подписки: " + Subscribes);
        txtCoast.setText("Абонентская плата: " + Coast);
        txtBalance.setText("Баланс: " + applicationData.getBalance());
        txtName.setText(applicationData.getUserName());

        // ====== Getting TV subs array from application data for creating dynamic array for cardSpinner =========
        int cardsCount = applicationData.TVSubCardCount() / 2;
        this.cardsNumbers = new String[cardsCount];
        Log.d("ch_Subs", "Cards count= " + cardsCount);
        for (int i = 1; i <= cardsCount; i++) {
            this.cardsNumbers[i - 1] = applicationData.getTVSubCard(i - 1, 1); // getting Cards numbres
        }
        // ==== Creating card Spinner =========
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cardsNumbers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.sub_spinner2);
        spinner.setAdapter(adapter);
        spinner.setPrompt("Title");
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the same card order used to fill cardsNumbers, so it maps
                // directly to the first argument of getTVSubCard.
                cardID = applicationData.getTVSubCard(position, 0); // getting card id
                cardNumber = applicationData.getTVSubCard(position,1); // getting card number
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        //===== First Row creation ==================
        TableRow headRow = new TableRow(this);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        headRow.setLayoutParams(lp);
   // === Titles creating and setting to headRow =========
        TextView txtTitle;
        for(int j=0;j<3;j++) {
            txtTitle = new TextView(this);
            txtTitle.setTextColor(Color.BLACK);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            switch (j){
                case 0: txtTitle.setText("Пакет");
                    break;
                case 1: txtTitle.setText("Стоимость");
                    break;
                case 2: txtTitle.setText("");
                    break;
            }
            headRow.addView(txtTitle,j);
        }
        // The header takes index 0, so the subscription rows added at indexes 1 to subCount follow
        // it in order.
        tableLayout.addView(headRow, 0); // Adding HeadRow to top of table

        //======= Getting TV subs array from application data for creating base table ==============
        int subCount = applicationData.TVSubCount()/ 4;
        Log.d("ch_Subs","TV Subs count= "+ subCount);

    // ======= Creating subscribes table rows ================
        TableRow tableRow;
        int dens=0; float scale; // for pixels
        for(int i =1; i<=subCount; i++){

            tableRow = new TableRow(this);
            final LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            tableRow.setLayoutParams(lp2);

            for(int j=0; j<3; j++){
                final TextView txtSub = new TextView(this);
                // Both views are built on every column pass, but only the one the case uses is
                // added to the row.
                final CheckBox chk = new CheckBox(this);
                switch (j) {
                    case 0:
                        // Converts density-independent units to pixels with rounding. At density
                        // 2.0, 170 becomes (int) 340.5 = 340 and 50 becomes 100.
                        scale = getResources().getDisplayMetrics().density;  // calculating pixels for column width
                        dens = (int) (170 * scale + 0.5f);
                        txtSub.setMaxWidth(dens);
                        dens = (int) (50 * scale + 0.5f);
                        txtSub.setHeight(dens);
                        txtSub.setTextColor(Color.BLACK);
                        txtSub.setText("  " + applicationData.getTVSub(i - 1, j));
                        Log.d("ch_Subs", "TV Sub name= " + applicationData.getTVSub(i - 1, j));
                        tableRow.addView(txtSub,j);
                        break;
                    case 1: txtSub.setTextColor(Color.BLACK);
                        txtSub.setText("        " + applicationData.getTVSub(i - 1, j) + "р.");
                        Log.d("ch_Subs", "TV Sub coast= " + applicationData.getTVSub(i - 1, j));
                        tableRow.addView(txtSub,j);
                        break;
                    case 2:
                        // The checkbox id is the 1-based row number, and the listener subtracts
                        // one to get back the subscription index.
                        chk.setId(i);
                        chk.setTextColor(Color.BLACK);
                        chk.setText(" ");
                        chk.setGravity(Gravity.END);
                        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                int id = buttonView.getId(); // getting CheckBox id
                                Log.d("ch_Subs", "CheckBox press id= "+id);
                                if(isChecked){
                                    // The flag is written into ApplicationData at once, so
                                    // RequestTask reads the choices from there and not from the
                                    // views.
                                    applicationData.setTVSubChecked(id-1, "1");
                                }else applicationData.setTVSubChecked(id - 1, "0");
                                Log.d("ch_Subs", "After check change id= " + applicationData.getTVSub(id-1, 3));
                            }
                        });
                        // The listener is attached before the initial state is set, so
                        // setChecked(true) also fires it and stores "1" again, which leaves the
                        // flag unchanged.
                        if(applicationData.getTVSub(i - 1, 3).contains("1")) {
                            chk.setChecked(true);
                            Log.d("ch_Subs", "TV Sub Checked= " + applicationData.getTVSub(i - 1, 3)+"  id= "+chk.getId());
                        }else chk.setChecked(false);
                        tableRow.addView(chk,j);
                        break;
                }}
            // Row i goes at index i, right after the header and the rows added before it.
            tableLayout.addView(tableRow,i);
        }
    }

    public void chSub_onClick(View view) {
        // Nothing is sent unless the user confirms. OK starts a new RequestTask each time because
        // an AsyncTask instance can run only once.
        new AlertDialog.Builder(this)
                .setTitle(R.string.cht_chConfirm)
                .setMessage(R.string.chs_chConf)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        RequestTask rTask = new RequestTask();
                        rTask.execute("http://stat.isp.example/tv_subscriptions/");
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    } // Do nothing!
                }).show();
    }

// ======= AsyncTask for changing subscriptions ======
class RequestTask extends AsyncTask<String, String, String> {

    /**
     * Starts false and is changed only by convertStreamToString, so any failure before the reply
     * is read leads to the error dialog.
     */
    private boolean changeOK;
    String stringed,stringedOff;

    @Override
    protected String doInBackground(String... uri) {
        try {
            DefaultHttpClient hc = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(uri[0]);
            // The session is carried only by this hand-built Cookie header.
            postMethod.addHeader("Cookie", "PHPSESSID=" + cookies);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            nameValuePairs.add(new BasicNameValuePair("submit_new_tariff", "1"));
            nameValuePairs.add(new BasicNameValuePair("new_tariff_id", cardID));
            nameValuePairs.add(new BasicNameValuePair("new_card_id", cardNumber));
            nameValuePairs.add(new BasicNameValuePair("new_tariff_type", "unlimited"));
            // stringed and stringedOff were built in onPreExecute on the UI thread before this
            // background step runs.
            nameValuePairs.add(new BasicNameValuePair("new_stringed", stringed));
            nameValuePairs.add(new BasicNameValuePair("new_stringed_off", stringedOff));

            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.d("sub_post", "Response_");
            HttpResponse response = hc.execute(postMethod);

            responseSt = convertStreamToString(response.getEntity().getContent());
            Log.d("sub_post", "RESPONSE_ST:  "+responseSt);

        } catch (Exception e) {
            // Exceptions are only printed. changeOK keeps its value and onPostExecute still runs,
            // with a null result.
            System.out.println("Exp=" + e);
        }
        // The result is always null; the outcome reaches onPostExecute through changeOK and
        // responseSt instead.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();
        // The choice of dialog depends only on changeOK, not on the result argument.
        if(!changeOK){
            new AlertDialog.Builder(ChangeSubscribesActivity.this)
                    .setTitle(R.string.cht_chtErrTitle)
                    .setMessage(R.string.cht_chtErr)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {}
                    })
                    .show();
        }else{new AlertDialog.Builder(ChangeSubscribesActivity.this)
                .setTitle(R.string.cht_chOkTitle)
                .setMessage(R.string.cht_chSuccess)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The activity is finished before the main menu starts, so leaving the
                        // main menu does not bring this screen back.
                        finish();
                        Intent mainMenu = new Intent(ChangeSubscribesActivity.this, MainMenuActivity.class);
                        startActivity(mainMenu);
                    }
                })
                .show();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Builds two bracketed, comma-separated lists from field 2, split by the checked flag.
        // Three packages with values a, b and c flagged 1, 0 and 1 give stringed "[a,c]" and
        // stringedOff "[b]". A list with no entries stays "[]".
        StringBuffer str = new StringBuffer();
        StringBuffer strOff = new StringBuffer();
        dialog = new ProgressDialog(ChangeSubscribesActivity.this);
        dialog.setMessage("Loading...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();

        int count = applicationData.TVSubCount()/4; // calculationg TV sub count ( total/4)

        str.append("["); // opening bracket of the list
        strOff.append("["); // opening bracket of the list

        for(int i=0; i<count; i++) {
            if (applicationData.getTVSub(i, 3).contains("1")) { // if checked
                // A length above 1 means an item already follows "[", so commas go only between
                // items and never before the first one.
                if(str.length() > 1){
                    str.append(",");
                }
                str.append(applicationData.getTVSub(i,2)); //Making String for POST-request
            }else {
                if(strOff.length() > 1){
                    strOff.append(",");
                }
            strOff.append(applicationData.getTVSub(i,2)); //Making String for unchecked boxes
            }
        }
        str.append("]");   // closing bracket of the list
        strOff.append("]");   // closing bracket of the list
        stringed = str.toString();
        stringedOff = strOff.toString();
        Log.d("sub_post","str= "+stringed+ "  strOff= "+stringedOff);

        super.onPreExecute();
    }
    /**
     * Reads the reply line by line and sets changeOK from markers. A line with class="err" sets it
     * false and stops reading, so that line and everything after it are not kept. A class="msg"
     * line sets it true. An err line therefore gives false even after a msg line, and a reply with
     * neither marker leaves the default false.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            Log.d("cht_parsing", "Parsing started..");
            while ((line = reader.readLine()) != null) {
                Log.d("cht_parsing", "line:" + line);
                if(line.contains("class=\"err\"")){
                    Log.d("cht_parsing", "Change faild! line:" + line);
                    changeOK = false;
                    break;
                }
                sb.append(line).append("\n");
                if(line.contains("class=\"msg\"")) // the site confirms the change
                    changeOK=true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in finally whether reading ended normally, at an err line,
                // or on an IOException.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_subscribes, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity by default. The main menu is then started
        // explicitly instead of relying on whatever is below in the back stack.
        super.onBackPressed();
        finish();
        Intent mainMenu = new Intent(ChangeSubscribesActivity.this, MainMenuActivity.class);
        startActivity(mainMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed here and does nothing else.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
