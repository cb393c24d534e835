/*
 * Runs the login screen of an app that signs in to a provider's statistics site: the user's
 * credentials, or ones saved earlier, are sent as a form POST by a background task. The task also
 * scrapes the user name, balance and tariff from the returned page. A "tv"/"tv" login skips the
 * server and opens the main menu directly. On success the session cookie and the scraped values go
 * into the shared ApplicationData, MainMenuActivity starts, and this activity finishes. onCreate,
 * tryAutoIN, mp_Click and RequestTask share the Login, Pass and result fields, so a sign-in must
 * finish before its values are read.
 */
package fenravo.fenravo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends ActionBarActivity{

    /**
     * Private preferences holding the "firstLunch" flag, the "autoIn" flag and the encrypted
     * "login" and "pass" strings.
     */
    SharedPreferences mSettings;

    EditText login, pass;
    CheckBox remember;

    /**
     * Credentials of the current attempt, set on the UI thread and then read by RequestTask on its
     * background thread.
     */
    private String Login, Pass;
    /**
     * Cookies the HTTP client holds after the login POST; only the first one's value is kept as
     * the session.
     */
    private List<Cookie> cookies;

    private String Cookies;

    final String LOG_TAG = "myLogs";

    /**
     * The Application object cast to ApplicationData, through which results reach
     * MainMenuActivity.
     */
    private ApplicationData applicationData;
    RSA rsa;
    //apps data
    private String Username, Balance, Tariff;
    /**
     * Raw page text returned by convertStreamToString, kept only for logging in onPostExecute.
     */
    private String responseSt;
    /**
     * Progress dialog created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        login = (EditText) findViewById(R.id.login);
        pass = (EditText) findViewById(R.id.pass);
        remember = (CheckBox) findViewById(R.id.remember);

        remember.setChecked(false);

        applicationData = (ApplicationData) getApplicationContext();

        // The same preference file name must be used wherever these keys are read or written.
        mSettings = getSharedPreferences("myPreferesces", Context.MODE_PRIVATE);

        rsa = new RSA();

        //check settings && start auth.
        if (mSettings.getBoolean("firstLunch", true)){
            Log.d(LOG_TAG, "firstRun");
            //show dialog fr first lunch.

            AlertDialog.Builder ad;

            ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.mw_firstRunTitle);
            ad.setMessage(R.string.mw_firstRunText);
            // Auto sign-in waits for OK so that it does not run behind the first-run dialog.
            ad.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    tryAutoIN();
                }
            });
            ad.show();
            // show() does not block, so the flag is stored at once and the dialog never appears
            // again, even if OK is not pressed.
            mSettings.edit().putBoolean("firstLunch",false).apply();
        } else tryAutoIN();
    }

    /**
     * Signs in without input, using credentials saved when "remember" was checked.
     * ApplicationData's isBlAutoIn flag can suppress it.
     */
    private void tryAutoIN(){
        if (mSettings.getBoolean("autoIn",false) && !applicationData.isBlAutoIn()){
            AlertDialog.Builder ad;
            if (isNetworkOnline(this)){
                // "autoIn" is only ever written true in the same edit as "login" and "pass", so
                // the "no set" defaults are not expected here.
                Login = rsa.Decrypt(mSettings.getString("login", "no set"));
                Pass = rsa.Decrypt(mSettings.getString("pass", "no set"));
                if (Login.equals("tv") && Pass.equals("tv")){
                    login.setText("");
                    pass.setText("");
                    // Username, Balance and Tariff are not filled on this path, so whatever they
                    // hold is passed on unchanged.
                    applicationData.setUserName(Username);
                    applicationData.setBalance(Balance);
                    applicationData.setTariff(Tariff);
                    applicationData.setLogin(Login);
                    // Mode 3 marks the "tv" account; server sign-ins get 0, 1 or 2 from
                    // checkAccType. The second setLogin leaves the login as "tv", the same value.
                    applicationData.setAccountMode(3);
                    applicationData.setLogin("tv");
                    Intent mainMenu = new Intent(MainActivity.this, MainMenuActivity.class);
                    startActivity(mainMenu);
                    // Called after startActivity so the new screen is already queued when this one
                    // finishes.
                    finishAct();
                } else {
                    new RequestTask().execute("http://stat.isp.example/login");
                }
            } else {
                Log.d(LOG_TAG, "no internet");
                ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.mw_authErrTitle);
                ad.setMessage(R.string.mw_authErrNoInt);
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                ad.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Ends the whole process instead of only this activity, so Back on the login screen exits
        // the app.
        System.exit(0);
    }

    /**
     * Drops the scraped values and the ApplicationData reference before finishing.
     */
    public void finishAct(){
        Balance = null;
        Username = null;
        Tariff = null;
        Cookies = null;
        applicationData = null;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the layout's buttons; only the sign-in button is handled.
     */
    public void mp_Click(View view){
        switch (view.getId()){
            case R.id.butSignIn:
                AlertDialog.Builder ad;
                if (isNetworkOnline(this)){

                // EditText.length() is the length of the typed text, so an empty field stops the
                // attempt before any request or preference write.
                if ( login.length() == 0 || pass.length() == 0 ){
                    ad = new AlertDialog.Builder(this);
                    ad.setTitle(R.string.mw_authErrTitle);
                    ad.setMessage(R.string.mw_authErrEmptFields);
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    ad.show();
                    break;
                }
                    Log.d(LOG_TAG, "have internet");

                    Login = login.getText().toString();
                    Pass = pass.getText().toString();
                    //tv account: no server auth.
                    if (Login.equals("tv") && Pass.equals("tv")){
                        // Credentials are saved only when "remember" is checked; nothing clears
                        // earlier saved ones otherwise.
                        if (remember.isChecked()) {
                            //save passwords
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("login", rsa.Encrypt(Login));
                            editor.putString("pass", rsa.Encrypt(Pass));
                            editor.putBoolean("autoIn", true);
                            editor.apply();
                        }
                        login.setText("");
                        pass.setText("");
                        applicationData.setUserName(Username);
                        applicationData.setBalance(Balance);
                        applicationData.setTariff(Tariff);
                        applicationData.setLogin(Login);
                        applicationData.setAccountMode(3);
                        applicationData.setLogin("tv");
                        Intent mainMenu = new Intent(this, MainMenuActivity.class);
                        startActivity(mainMenu);
                        finishAct();
                    }
                    else {
                        //auth.
                        new RequestTask().execute("http://stat.isp.example/login");
                    }
                } else {
                    Log.d(LOG_TAG, "no internet");
                    ad = new AlertDialog.Builder(this);
                    ad.setTitle(R.string.mw_authErrTitle);
                    ad.setMessage(R.string.mw_authErrNoInt);
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    ad.show();
                }
                break;
        }
    }

    /**
     * Reports true when the mobile network or, failing that, Wi-Fi is in the CONNECTED state. Any
     * exception, such as a missing connectivity service, yields false.
     */
    public boolean isNetworkOnline(Context context) {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return status;
        }
        return status;

    }

    /**
     * Performs the sign-in POST. onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, and the two flags carry the outcome between them.
     */
    class RequestTask extends AsyncTask<String, String, String>{

        /**
         * Both default to false. isSuccess means the exchange and parsing finished; authOK means
         * the page showed no error block.
         */
        private boolean isSuccess, authOK;

        @Override
        protected String doInBackground(String... uri) {

            // Any exception, from the network or from parsing, lands in the catch below and leaves
            // both flags false.
            try {
                DefaultHttpClient hc = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(uri[0]);

                // Initial capacity 3 matches the three form fields sent.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                Log.d("auth:", "Try: "+Login);
                //main auth data
                nameValuePairs.add(new BasicNameValuePair("login_name", Login));
                nameValuePairs.add(new BasicNameValuePair("login_pass", Pass));
                nameValuePairs.add(new BasicNameValuePair("login_submit", "Войти"));

                // UTF-8 is given because the submit field's value is non-ASCII text.
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                Log.d(LOG_TAG, "Response_");
                HttpResponse resp = hc.execute(postMethod);
                cookies = hc.getCookieStore().getCookies();

                // Parsing runs here, so Username, Balance and Tariff are set before onPostExecute
                // reads them.
                responseSt = convertStreamToString(resp.getEntity().getContent());

                // The server marks a rejected login with this error block in the page, so its
                // presence alone decides authOK.
                if (responseSt.contains("bad-msg err")) {
                    Log.d("auth:", "auth failed!");
                    authOK = false;
                }
                else {
                    Log.d("auth:", "auth OOK!");
                    Cookies = cookies.get(0).getValue();
                    Log.d("auth:", "Cookies received");
                    applicationData.setCookies(Cookies);
                    authOK = true;
                }
                // Reached only when no exception occurred, so onPostExecute can tell wrong
                // credentials from a failed connection.
                isSuccess = true;
            }
            catch (Exception e) {

                System.out.println("Exp=" + e);
            }
            return null;
        }
        /**
         * Maps a login to an account mode. A "tv" prefix gives 1, only digits give 2, anything
         * else gives 0. Example: "tvbox" gives 1, "12345" gives 2, "ab12" fails at 'a' and gives
         * 0. An empty string skips the loop and gives 2.
         */
        private int checkAccType(String s) {
            String digits = "1234567890";
            int tvMode = 1;
            if (s.startsWith("tv"))
                return tvMode;
            // digits only -> 2, anything else -> 0
            for (int i = 0; i < s.length(); i++) {
                if (digits.indexOf(s.charAt(i)) == -1) {
                    return 0;
                }
            }
            return 2;
        }


        @Override

        protected void onPostExecute(String result) {
            // The dialog exists because onPreExecute always runs before this method.
            dialog.dismiss();
            AlertDialog.Builder ad;
            if (!authOK){//всплываха в виде диалог-окна вход отменен
                ad = new AlertDialog.Builder(MainActivity.this);
                ad.setTitle(R.string.mw_authErrTitle);
                // With authOK false, isSuccess true means the server rejected the data. isSuccess
                // false means an exception, which is shown with the no-internet message.
                ad.setMessage(isSuccess ? R.string.mw_authErrWrongData : R.string.mw_authErrNoInt);
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                ad.show();
            }
            else {
                Log.d("auth:", "auth Ok!");
                Log.d("myLog", "RESPONSE_ST:  "+ responseSt);

                // The same save as the "tv" path in mp_Click, done only after the server accepted
                // the credentials.
                if (remember.isChecked()){
                    //save passwords
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("login",rsa.Encrypt(Login));
                    editor.putString("pass",rsa.Encrypt(Pass));
                    editor.putBoolean("autoIn",true);
                    editor.apply();
                }
                login.setText("");
                pass.setText("");

                applicationData.setUserName(Username);
                applicationData.setBalance(Balance);
                applicationData.setTariff(Tariff);
                applicationData.setLogin(Login);
                // The mode comes from the login text itself.
                applicationData.setAccountMode(checkAccType(Login));
                Log.d("auth:", "acc type: "+checkAccType(Login));
                Intent mainMenu = new Intent(MainActivity.this, MainMenuActivity.class);
                startActivity(mainMenu);
                Log.d("auth:", "mm started!");
                finishAct();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // Being cancelable lets the user hide the dialog; the request itself keeps running.
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Reads the page line by line and scrapes three values, each on the line after its label.
         * The value is the text between the first '>' and the next '<', so "<td>150.00</td>" gives
         * "150.00". The returned text holds the lines read before the tariff value line.
         */
        public String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb= new StringBuffer();
            String line = null;
            Boolean flagName = false, flagBalance = false, flagTariff = false;
            StringBuffer username = new StringBuffer(), balance = new StringBuffer(), tariff = new StringBuffer();

            int i;
            try {
                Log.d("parsing", "Parsing started..");
                // A label line only raises a flag, so the flag checks above fire on the next
                // iteration, where the value sits.
                while ((line = reader.readLine()) != null) {
                    if (flagName) {
                        Log.d("parsing", "in flagName");
                        i = 0;
                        // чтобы выйти на след. элемент
                        while (line.charAt(i) != '>')
                            i++;
                        // Steps past '>' so that only the text content is copied.
                        i++;
                        while (line.charAt(i) != '<') {
                            username.append(line.charAt(i));
                            i++;
                        }
                        flagName = false;
                        Username = username.toString();
                        Log.d("parsing", "Username: " + Username);
                    }
                    if (flagBalance) {
                        Log.d("parsing", "in flagBalance");
                        i = 0;
                        // чтобы выйти на след. элемент
                        while (line.charAt(i) != '>')
                            i++;
                        i++;
                        while (line.charAt(i) != '<') {
                            balance.append(line.charAt(i));
                            i++;
                        }
                        // Appends a currency suffix, making "150.00" into "150.00p.".
                        balance.append("p.");
                        flagBalance = false;
                        Balance = balance.toString();
                        Log.d("parsing", "Balance: " + Balance);
                    }
                    // Once the tariff label is seen, label matching stops and the next line is
                    // taken as the tariff value.
                    if (!flagTariff) {
                        if (line.contains("ФИО"))
                            flagName = true;
                        if (line.contains("Баланс"))
                            flagBalance = true;
                        // Either of two labels marks the tariff line.
                        if (line.contains("Текущий тариф") || line.contains("Тариф на телефон"))
                            flagTariff = true;
                    }
                    else {
                        Log.d("parsing", "in flagTariff");
                        i=0;
                        // чтобы выйти на след. элемент
                        while (line.charAt(i) != '>')
                            i++;
                        i++;
                        while (line.charAt(i) != '<') {
                            tariff.append(line.charAt(i));
                            i++;
                        }

                        // Strips the telephony prefix word, so only the tariff's own name remains.
                        Tariff = tariff.toString().replace("Телефония ", "");
                        Log.d("parsing", "Tariff: " + Tariff);
                        // tariff is the last value needed
                        break;
                    }
                    // Lines are added after the flag checks. The tariff value line is never
                    // appended because of the break above.
                    sb.append(line).append("\n");
                }
                reader.reset();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The stream is closed in finally so it is released even when reading fails.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
    }
}
