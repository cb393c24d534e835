/*
 * Shows the user's current plan and lets them choose a new tariff or subscription, then submits
 * that choice to the provider's portal. onCreate reads cost, speed and the new-tariff text from
 * the launching intent, and reads plan, balance, name and session cookie from the shared
 * ApplicationData. fillTable then builds the table and spinner from ApplicationData's per-entry
 * fields. The spinner, radio buttons and switch button store the choice in the fields tariffID,
 * applyType, tariffType and mode. cht_onClick hands these to RequestTask, which posts them in the
 * background and judges success by scanning the returned HTML for message or error markers.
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
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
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

/**
 * Most state lives in fields so that the spinner, radio and button listeners and the background
 * task all read and write the same values.
 */
public class ChangeTariffActivity extends ActionBarActivity {

    private TextView txtTarVal,txtSpeedVal,txtCoast,txtName,txtBalance,txtNewTarr;
    private RadioButton rb1,rb2;
    private TableLayout tableLayout;
    private RadioGroup RG;
    /**
     * cookies holds the session id that RequestTask sends as the PHPSESSID cookie; Coast, Speed
     * and newTariff come from intent extras and are only displayed.
     */
    private String Tariff, Speed, Coast,cookies,newTariff;
    /**
     * Spinner entries: index 0 is the placeholder, and index i names ApplicationData entry i-1.
     */
    String[] tariffsNames;
    /**
     * Either "1" or "2", set by the radio buttons; it is posted as new_tariff_start_type only in
     * account mode 0.
     */
    public String applyType;
    /**
     * Holds field 3 of the selected entry, or "no set" when the placeholder or an unavailable
     * entry was picked; cht_onClick refuses to post while it contains "no set".
     */
    public String tariffID;
    /**
     * "unlimited" pairs with mode 1 (tariffs) and "subscription" with mode 2; cht_onClick always
     * changes both together.
     */
    public String tariffType;
    /**
     * 1 lists tariffs and 2 lists subscriptions; butSwitch toggles it.
     */
    public int mode;
    ApplicationData applicationData;
    private Button butSwitch;
    /**
     * Created in RequestTask.onPreExecute and dismissed in onPostExecute, so it exists only while
     * a request runs.
     */
    private ProgressDialog dialog;
    /**
     * Raw response body, kept only for logging.
     */
    String responseSt;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_tariff);

		txtTarVal = (TextView) findViewById(R.id.tar_txtCurTar);
		txtSpeedVal = (TextView) findViewById(R.id.tar_txtCurSpeed);
		txtCoast = (TextView) findViewById(R.id.tar_txtCurCoast);
		txtName = (TextView) findViewById(R.id.tar_txtName);
		txtBalance = (TextView) findViewById(R.id.tar_txtBalance);
		txtNewTarr = (TextView) findViewById(R.id.txtNewTariff);
		tableLayout = (TableLayout) findViewById(R.id.tableTariff);
        RG = (RadioGroup) findViewById(R.id.radioGroup);
        butSwitch = (Button) findViewById(R.id.butSwitch);

        applicationData = (ApplicationData) getApplicationContext();


        // getExtras is dereferenced without a check, so the launching intent must carry these
        // extras.
        Bundle extras = getIntent().getExtras();
        Coast = extras.getString("Coast");
        Speed = extras.getString("Speed");
        newTariff = extras.getString("newTariff");
        Tariff = applicationData.getTariff();
        cookies = applicationData.getCookies();

        txtTarVal.setText("Тариф: " + Tariff);
        txtSpeedVal.setText("Скорость: " + Speed );
        txtCoast.setText("Абонентская плата: " + Coast);
        txtBalance.setText("Баланс: " + applicationData.getBalance());
        txtNewTarr.setText(newTariff);
        txtName.setText(applicationData.getUserName());
        // Start in tariff mode, matching the fillTable(1) call below and the "unlimited" type
        // posted for it.
        mode = 1;
        tariffType = "unlimited";


        fillTable(1);
	}

    /**
     * Rebuilds the table and spinner for the given mode. The spinner listener created here reads
     * this parameter, not the field, and each caller passes the field's current value (or 1 while
     * the field is 1), so the two agree.
     */
    private void fillTable(int mode) {
        // Clears the previous rows so that switching modes replaces the table instead of appending
        // to it.
        tableLayout.removeAllViews();

        int tarCount;
        if(mode == 1) {
            // The count is divided by five, matching the five fields (0–4) read per entry below;
            // for example, a count of 15 gives 3 rows, and integer division drops any remainder.
            tarCount = applicationData.tarrCount()/5;
            // The button is labelled with the other list, the one a press switches to.
            butSwitch.setText("Абонементы");
        }else{
            tarCount = applicationData.SubsCount()/5;
            butSwitch.setText("Тарифы");
        }
        // One extra slot for the placeholder at index 0.
        tariffsNames = new String[tarCount+1];
        Log.d("ch_onCreate", "Count of tariffs= " + Integer.toString(tarCount));

        TableRow tableRowBase = new TableRow(this);
        tableRowBase.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT, 1.0f));

        // Account mode 0 gets three header columns plus the visible switch and start-type
        // controls. Mode 2 gets a single heading, hides those controls and blanks the speed line.
        // Any other value adds no header cells.
        switch(applicationData.getAccountMode()){
            case 0:
                butSwitch.setVisibility(View.VISIBLE);
                RG.setVisibility(View.VISIBLE);
                TextView txt1 = new TextView(this);
                txt1.setTextColor(Color.BLACK);
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                txt1.setText("Название");
                tableRowBase.addView(txt1, 0);
                txt1 = new TextView(this);
                txt1.setTextColor(Color.BLACK);
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                txt1.setText("Стоимость");
                tableRowBase.addView(txt1, 1);
                txt1 = new TextView(this);
                txt1.setTextColor(Color.BLACK);
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                txt1.setText("Скорость");
                tableRowBase.addView(txt1, 2);
                break;
            case 2:

                butSwitch.setVisibility(View.INVISIBLE);
                RG.setVisibility(View.INVISIBLE);
                txtSpeedVal.setText("");
                txt1 = new TextView(this);
                txt1.setTextColor(Color.BLACK);
                txt1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt1.setText("Телефонные тарифы,\nоткрытые для подключения");
                tableRowBase.addView(txt1, 0);
                break;
        }

        // The header takes index 0, so data row i sits at table index i, the same index as its
        // spinner position.
        tableLayout.addView(tableRowBase, 0);

        tariffsNames[0] = "Не выбран";
        // i is 1-based because slot 0 of tariffsNames is the placeholder; ApplicationData is
        // therefore read at i-1.
        for (int i = 1; i <= tarCount; i++) {
            if(mode == 1)
                tariffsNames[i] = applicationData.getTariff(i-1, 0);
            else
                tariffsNames[i] = applicationData.getSubs(i-1, 0);

            TableRow tableRow = new TableRow(this);

            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            switch(applicationData.getAccountMode()) {
                case 0:
                    if(mode == 1) {
                        for (int j = 0; j < 3; j++) {
                            // An entry counts as available only when field 4 starts with '1'. "1"
                            // gives black, while "0", "01" or an empty string (indexOf returns -1
                            // or 1) give red. The spinner listener applies the same test.
                            TextView txt = new TextView(this);
                            // unavailable tariffs are shown in red
                            if (applicationData.getTariff(i-1,4).indexOf('1') != 0)
                                txt.setTextColor(Color.RED);
                            else
                                txt.setTextColor(Color.BLACK);

                            // Columns map to fields: 0 is the name, 1 the price with a rouble
                            // suffix, 2 the speed; the leading spaces pad the columns apart.
                            switch (j) {
                                case 0:
                                    txt.setText("  " + applicationData.getTariff(i - 1, j));
                                    break;
                                case 1:
                                    txt.setText("        " + applicationData.getTariff(i - 1, j) + "р.");
                                    break;
                                case 2:
                                    txt.setText("  " + applicationData.getTariff(i - 1, j) + " Мбит/с");
                                    break;
                            }
                            tableRow.addView(txt, j);
                        }
                    } else{
                        // Subscriptions use the same three-column layout and the same availability
                        // test, read through getSubs.
                        for (int j = 0; j < 3; j++) {
                            TextView txt = new TextView(this);
                            if (applicationData.getSubs(i-1,4).indexOf('1') != 0)
                                txt.setTextColor(Color.RED);
                            else
                                txt.setTextColor(Color.BLACK);

                            switch (j) {
                                case 0:
                                    txt.setText("  " + applicationData.getSubs(i - 1, j));
                                    break;
                                case 1:
                                    txt.setText("        " + applicationData.getSubs(i - 1, j) + "р.");
                                    break;
                                case 2:
                                    txt.setText("  " + applicationData.getSubs(i - 1, j) + " Мбит/с");
                                    break;
                            }
                            tableRow.addView(txt, j);
                        }
                    }
                    break;
                case 2:
                    // Account mode 2 shows only the name, always taken from the tariff list.
                    TextView txt = new TextView(this);
                    txt.setTextColor(Color.BLACK);
                    txt.setText("  " + applicationData.getTariff(i-1,0));
                    tableRow.addView(txt, 0);
                    break;
            }
            tableLayout.addView(tableRow , i);
        }


        // The adapter is built over tariffsNames, so spinner position p matches table row p and
        // ApplicationData entry p-1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, tariffsNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) findViewById(R.id.cht_spinner);
        spinner.setAdapter(adapter);
        spinner.setPrompt("Title");
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 is the placeholder and clears the choice; any other position maps to
                // entry position-1 in the list for the current mode.
                if( position == 0){
                    tariffID = "no set";
                }else{
                    if(mode == 1) {
                        // An unavailable entry is rejected: tariffID is reset, and the alert's OK
                        // button moves the spinner back to the placeholder.
                        if (applicationData.getTariff(position-1, 4).indexOf('1') != 0) {

                            tariffID = "no set";

                            new AlertDialog.Builder(ChangeTariffActivity.this)
                                    .setTitle("Уведомление")
                                    .setMessage("Недостаточно средств для подключения данного тарифа.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            spinner.setSelection(0);
                                        }
                                    }).show();
                        } else {
                            // Field 3 of the entry is the id posted as submit_new_tariff.
                            tariffID = applicationData.getTariff(position - 1, 3);
                        }
                    }else{
                        if (applicationData.getSubs(position-1, 4).indexOf('1') != 0) {

                            tariffID = "no set";

                            new AlertDialog.Builder(ChangeTariffActivity.this)
                                    .setTitle("Уведомление")
                                    .setMessage("Недостаточно средств для подключения данного абонемента.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            spinner.setSelection(0);
                                        }
                                    }).show();
                        } else{
                        tariffID = applicationData.getSubs(position-1, 3);
                    }}

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        // Maps the clicked radio button's id to the start type "1" or "2".
        View.OnClickListener radioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton)v;
                switch(rb.getId()) {
                    case R.id.radioButton:
                        applyType = "1";
                        break;
                    case R.id.radioButton2:
                        applyType = "2";
                        break;
                }
            }
        };


        rb1 = (RadioButton)findViewById(R.id.radioButton);
        rb1.setOnClickListener(radioListener);
        // setChecked does not trigger the click listener, so applyType is set by hand to match the
        // pre-checked first button.
        rb1.setChecked(true);
        applyType = "1";
        rb2 = (RadioButton)findViewById(R.id.radioButton2);
        rb2.setOnClickListener(radioListener);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_change_tariff, menu);
		return true;
	}

    /**
     * After the default back handling, MainMenuActivity is started explicitly so that back leads
     * to the main menu.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        Intent mainMenu = new Intent(ChangeTariffActivity.this,MainMenuActivity.class);
        startActivity(mainMenu);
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


    /**
     * Click handler shared by the change button and the list-switch button.
     */
    public void cht_onClick(View view) {
        switch (view.getId()) {
            case R.id.butChTar:
                // With no valid selection only a notice is shown; this break leaves the outer
                // switch without sending anything.
                if (tariffID.contains("no set")) {
                    new AlertDialog.Builder(ChangeTariffActivity.this)
                            .setTitle("Уведомление")
                            .setMessage("Не выбран тариф для подключения!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).show();

                    break;
                }
                // Account mode 0 asks for confirmation, with a message chosen by applyType. Mode 2
                // posts at once to its own endpoint. Other modes do nothing.
                switch(applicationData.getAccountMode()) {
                    case 0:
                        String message;
                        if (applyType == "1")
                            message = getString(R.string.cht_chConf1);
                        else
                            message = getString(R.string.cht_chConf2);

                        new AlertDialog.Builder(ChangeTariffActivity.this)
                                .setTitle(R.string.cht_chConfirm)
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        // The request starts only after the user confirms with OK.
                                        new RequestTask().execute("http://portal.example/info/");
                                    }
                                })
                                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }).show();
                        break;
                    case 2:
                        new RequestTask().execute("http://portal.example/info-t/");
                        break;

                }
                break;

            // Toggling mode and tariffType together keeps the posted type consistent with the list
            // shown. For example, from mode 1 a press gives mode 2 and "subscription", and
            // fillTable rebuilds the table and spinner from the subscription list.
            case R.id.butSwitch:
                if(mode ==1){
                    mode =2;
                    tariffType = "subscription";
                }else {
                    mode =1;
                    tariffType = "unlimited";}

                fillTable(mode);
                break;
            default: break;
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread. doInBackground posts the form to the
     * URL passed to execute and reads the reply through convertStreamToString, which sets
     * changeOK. onPostExecute then shows success or failure based on changeOK.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        /**
         * Starts false and becomes true only when a confirmation line is seen, so a failed request
         * or an unrecognised page reports an error.
         */
        private boolean changeOK;

        @Override
        protected String doInBackground(String... uri) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response;

                HttpPost postMethod = new HttpPost(uri[0]);


                // The session from ApplicationData is sent as a PHPSESSID cookie.
                postMethod.addHeader("Cookie", "PHPSESSID=" + cookies);

                // Account mode 0 posts the id, the list type and the start type. Every other mode
                // posts only the id with the type fixed to "unlimited".
                if(applicationData.getAccountMode() == 0) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("submit_new_tariff", tariffID));
                    nameValuePairs.add(new BasicNameValuePair("new_tariff_type", tariffType));
                    nameValuePairs.add(new BasicNameValuePair("new_tariff_start_type", applyType));
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                }else{
                    List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);
                    nameValuePairs1.add(new BasicNameValuePair("submit_new_tariff", tariffID));
                    nameValuePairs1.add(new BasicNameValuePair("new_tariff_type", "unlimited"));
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
                }
                response = httpClient.execute(postMethod);
                responseSt = convertStreamToString(response.getEntity().getContent());
                Log.d("ChangePass", "RESPONSE_ST:  " + responseSt);
            } catch (Exception e) {
                // Any exception is printed and swallowed; changeOK keeps its value, so
                // onPostExecute reports an error unless a confirmation line was already read.
                System.out.println("Exp=" + e);

            }
            // The result is always null; the outcome reaches onPostExecute through changeOK
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if(changeOK == false){
                new AlertDialog.Builder(ChangeTariffActivity.this)
                        .setTitle(R.string.cht_chtErrTitle)
                        .setMessage(R.string.cht_chtErr)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();}
            else {
                new AlertDialog.Builder(ChangeTariffActivity.this)
                        .setTitle(R.string.cht_chOkTitle)
                        .setMessage(R.string.cht_chSuccess)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // After a successful change, OK closes this screen and opens the
                                // main menu.
                                finish();
                                Intent mainMenu = new Intent(ChangeTariffActivity.this, MainMenuActivity.class);
                                startActivity(mainMenu);
                            }
                        }).show();
            }
                    super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ChangeTariffActivity.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // The user can dismiss the progress dialog, but no cancel listener is set, so the
            // request keeps running.
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }
        public String convertStreamToString(InputStream is) {

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            try {
                Log.d("cht_parsing", "Parsing started..");
                while ((line = reader.readLine()) != null) {
                    Log.d("cht_parsing", "line:" + line);
                    // an error block in the page means the change was rejected
                    if (line.contains("class=\"err\"")) {
                        Log.d("cht_parsing", "Change faild! line:" + line);
                        changeOK = false;
                        break;
                    }
                    sb.append(line).append("\n");
                    // only the site's confirmation block means the change was made
                    if (line.contains("class=\"msg\""))
                        changeOK = true;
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

    }

}
