/*
 * Collects a phone number and a name and posts them as a UTF-8 form, with the session id kept in
 * ApplicationData, through SiteRequestTask. That task shows the site's answer and, after a success
 * and OK, returns to the main menu. Nothing is sent while either field is empty, and the back key
 * also leaves for the main menu.
 */
package fenravo.fenravo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/** Asks the provider to call back: phone number and name are sent to the site. */
public class Callback extends ActionBarActivity {
    private EditText phone, name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        phone = (EditText) findViewById(R.id.cb_phone);
        name = (EditText) findViewById(R.id.cb_name);
    }

    public void cb_onClick(View view) throws IOException {
        // Phone is checked before name, and a single dialog is shown for the first empty one;
        // returning here means no request is made.
        if (SiteRequestTask.emptyFields(this, phone, name))
            return;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("callback_phone", phone.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("callback_name", name.getText().toString()));
        // The session id is read at click time from the application object, so the value current
        // when the button is pressed is the one sent.
        String cookies = ((ApplicationData) getApplicationContext()).getCookies();
        new SiteRequestTask(this, cookies, new UrlEncodedFormEntity(nameValuePairs, "UTF-8"))
                .execute("http://stat.provider.example/callback/");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SiteRequestTask.backToMainMenu(this);
    }
}
