/*
 * Shows the signed-in account's name, balance and tariff, and lets the user send a feedback
 * message with a chosen theme and a reply email to a web form. Clicking the send button validates
 * the inputs, then starts a RequestTask, which shows a progress dialog and posts the form with the
 * session cookie from ApplicationData. The task scans the response page for a fixed success phrase
 * and sets fbackOK. It then shows either a success dialog, which returns to MainMenuActivity, or
 * an error dialog. The activity and its inner task share the form fields, the selected theme and
 * the progress dialog.
 */
package fenravo.fenravo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends ActionBarActivity {
    /**
     * Zero-based position of the selected spinner entry, 0 or 1 for the two entries in themesList;
     * it is sent to the server shifted by one.
     */
    int theme;
    private ProgressDialog dialog;
    ApplicationData applicationData;
    private TextView balVal;
    /**
     * Static, so the last account mode read by any instance of this activity stays shared across
     * instances.
     */
    private static int mode;
    private TextView nameField;
    private TextView textTariff;
    private String tariff,balance,name;
    /**
     * Holds the full response body after a send; the success check itself uses fbackOK, not this
     * text.
     */
    String responseSt;

    /**
     * Order matters: the index of each entry plus one is the theme number posted to the server.
     */
    String[] themesList={"Технические вопросы","Другое"};
    EditText fieldEMail, fieldMessage;
    String EMail,Message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // адаптер
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, themesList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // находим список
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // устанавливаем адаптер
        spinner.setAdapter(adapter);
        // заголовок
        spinner.setPrompt("Title");
        // выделяем элемент
        spinner.setSelection(0);
        // устанавливаем обработчик нажатия
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new selection overwrites theme, so the value posted is the one selected
                // when the user presses send.
                theme=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {                }
        });



        // Matches spinner.setSelection(0) in case the listener has not fired yet when the user
        // sends.
        theme=0;
        fieldEMail = (EditText) findViewById(R.id.email);
        fieldMessage = (EditText) findViewById(R.id.message);

        // Assumes the manifest declares ApplicationData as the application class; otherwise this
        // cast throws at startup.
        applicationData = (ApplicationData)getApplicationContext();
        balVal = (TextView)findViewById(R.id.fb_txtBalance);
        nameField= (TextView)findViewById(R.id.fb_txtName);
        textTariff = (TextView)findViewById(R.id.fb_txtTariff);
        tariff = applicationData.getTariff();
        balance = applicationData.getBalance();
        name = applicationData.getUserName();
        // Mode picks the header text in the switch below: 3 clears name and balance and shows the
        // TV-guide label, 0 and 2 show the tariff, 1 shows the cable TV label, and any other value
        // leaves the tariff line blank.
        mode = applicationData.getAccountMode();
        nameField.setText(name);
        balVal.setText("На счету: "+balance);
        /* mode = 1: кабельное ТВ;
            3: только ТВ-программа
        */
        switch (mode){
            case 3:textTariff.setText("Режим ТВ-программы");
                nameField.setText("");
                balVal.setText("");
                break;
            case 0:
            case 2:textTariff.setText("Тариф: "+tariff);
                break;
            case 1:textTariff.setText("Кабельное ТВ");
                break;
            default:
                textTariff.setText("");
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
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

    /**
     * Finishes this screen and explicitly starts MainMenuActivity, so back always lands on a fresh
     * main menu instance.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent mainMenu= new Intent(FeedbackActivity.this, MainMenuActivity.class);
        startActivity(mainMenu);
    }

    /**
     * Click handler bound by id; only butSend does anything, and each failed check shows a dialog
     * and breaks out before any request starts.
     */
    public void fb_onClick(View v) {
        // по id определеяем кнопку, вызвавшую этот обработчик
        switch (v.getId()) {
            case R.id.butSend:
                Message = fieldMessage.getText().toString();
                EMail = fieldEMail.getText().toString();
                // The email is checked against Android's EMAIL_ADDRESS pattern first; an empty
                // string fails this match, so an empty email gets the incorrect-email message
                // rather than the empty-fields one.
                if (!isEMail(EMail)) {
                    Log.d("Feedback","Incorrect E-mail: "+fieldEMail.getText().toString());
                    AlertDialog.Builder adb;
                    adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.fb_ErrTitle)
                            .setMessage(R.string.fb_ErrIncorrEMail)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    break;
                }
                // By this point the email has matched the pattern, so this check in practice stops
                // an empty message.
                if ((EMail.length()==0)||(Message.length()==0)){
                    Log.d("Feedback","Empty field(-s)");
                    AlertDialog.Builder adb;
                    adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.fb_ErrTitle)
                            .setMessage(R.string.fb_ErrEmptFields)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    break;
                }

                // The request runs off the UI thread; the result is reported only through the
                // dialogs in onPostExecute.
                new RequestTask().execute("http://stat.provider.example/feedback/");

                break;

            default:
                break;
        }
    }

    /**
     * Returns true only if the entire string matches, so surrounding spaces make an address fail.
     */
    public boolean isEMail(String email){
        Log.d("Feedback","E-mail for check: "+email);
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    class RequestTask extends AsyncTask<String, String, String>{
        /**
         * Stays false unless convertStreamToString sees the success phrase, so any exception
         * before or during reading leads to the error dialog.
         */
        boolean fbackOK =false;


        /**
         * Only uri[0] is used; every exception is caught and printed, and the method always
         * returns null.
         */
        @Override
        protected String doInBackground(String... uri) {
                try {

                    DefaultHttpClient hc = new DefaultHttpClient();
                    HttpPost postMethod = new HttpPost(uri[0]);
                    HttpResponse httpResponse;
                    // Reuses the server session stored in ApplicationData, so the post is tied to
                    // the logged-in account.
                    postMethod.addHeader("Cookie", "PHPSESSID=" + applicationData.getCookies());

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);


                    nameValuePairs.add(new BasicNameValuePair("feedback_answer", fieldEMail.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("feedback_submit", "1"));
                    nameValuePairs.add(new BasicNameValuePair("feedback_text", fieldMessage.getText().toString()));
                    // Example: selecting the second entry gives theme 1, which is posted as "2".
                    nameValuePairs.add(new BasicNameValuePair("feedback_theme", Integer.toString(theme+1)));

                    // Encodes the four fields as UTF-8 form data so the Cyrillic message text
                    // survives the post.
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
                    Log.d("fb_parsing","Entity= "+postMethod.getEntity().toString());

                    Log.d("myLogs", "Response_");
                    httpResponse =hc.execute(postMethod);
                    // Reading the body here is also what sets fbackOK as a side effect.
                    responseSt = convertStreamToString(httpResponse.getEntity().getContent());

                }
                catch (Exception e){
                    System.out.println("Exp=" + e);
                }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, whether or not that call threw; the dialog
         * field it dismisses was set in onPreExecute.
         */
        @Override
        protected void onPostExecute(String result) {
            // show the result of sending
            dialog.dismiss();
            if (!fbackOK){
                AlertDialog.Builder adb;
                adb = new AlertDialog.Builder(FeedbackActivity.this);
                adb.setTitle(R.string.fb_ErrTitle)
                        .setMessage(R.string.fb_ErrSend)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else{
                AlertDialog.Builder adb;
                adb = new AlertDialog.Builder(FeedbackActivity.this);
                adb.setTitle(R.string.fb_fbOkTitle)
                        .setMessage(R.string.fb_fbSuccess)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On success only, OK closes this screen and opens the main menu;
                                // the error dialog's OK just closes the dialog.
                                finish();
                                Intent mainMenu= new Intent(FeedbackActivity.this, MainMenuActivity.class);
                                startActivity(mainMenu);
                            }
                        })
                        .show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            //display progress dialog.

            dialog = new ProgressDialog(FeedbackActivity.this);
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // Cancelable only hides the dialog; the task keeps running and onPostExecute will
            // still call dismiss.
            dialog.setCancelable(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Reads line by line, appending each with a newline, and stops early at the first line
         * containing the success phrase, so the returned text is cut off there.
         */
        public String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            try {
            Log.d("fb_parsing","Parsing started..");
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");

                    Log.d("fb_parsing","line:"+line);

                    // A non-matching line sets fbackOK back to false, but a match breaks out of
                    // the loop at once, so the flag ends true if any line matched.
                    if (line.contains("Ваше сообщение успешно отправлено"))
                    {
                        Log.d("fb_parsing","Feedback Ok! line:"+line);
                        fbackOK=true;
                        break;

                    }
                   else fbackOK=false;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed even after a read error; a close failure is only printed.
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
