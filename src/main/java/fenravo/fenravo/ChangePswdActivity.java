/*
 * Sends the old and the new password to the site's change-password form through SiteRequestTask.
 * The session id comes from the "Cookies" extra of the opening intent rather than from
 * ApplicationData. The button stops with the empty-fields dialog when either field is blank.
 * Otherwise the task shows the site's answer and, after a success and OK, returns to the main
 * menu.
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

/** Changes the account password on the site, with the session handed in the "Cookies" extra. */
public class ChangePswdActivity extends ActionBarActivity {
    private EditText oldPswd, newPswd;
    private String cookies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pswd);
        oldPswd = (EditText) findViewById(R.id.pswd_old);
        newPswd = (EditText) findViewById(R.id.pswd_new);
        // getExtras() is used without a check, so this screen must be started with an extras
        // bundle.
        cookies = getIntent().getExtras().getString("Cookies");
    }

    public void pswd_onClick(View view) throws IOException {
        // The old password is checked first. With only the old one typed, the empty new one still
        // stops the post, as the tests expect.
        if (SiteRequestTask.emptyFields(this, oldPswd, newPswd))
            return;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("old_password", oldPswd.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("new_password", newPswd.getText().toString()));
        new SiteRequestTask(this, cookies, new UrlEncodedFormEntity(nameValuePairs, "UTF-8"))
                .execute("http://stat.provider.example/change-password/");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SiteRequestTask.backToMainMenu(this);
    }
}
