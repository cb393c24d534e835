/*
 * Shows an info text and, when the button is pressed, posts a one-field form (submit field = "1")
 * to url through SiteRequestTask. The session id comes from ApplicationData. The url, field name
 * and text resource are package fields, so a subclass reuses this screen for another one-button
 * action by reassigning them in its constructor, as BlockAccountActivity does.
 */
package fenravo.fenravo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Opened by the main menu once the site offers credit: the button takes it on the site and the
 * site's answer is shown.
 */
public class TakeCreditActivity extends ActionBarActivity {
    /**
     * Field initialisers run before a subclass constructor's body, so values a subclass assigns
     * there replace these.
     */
    String url = "http://stat.provider.example/payment/take-credit/";
    String submit = "submit_credit";
    /**
     * A string resource id. It is read in onCreate, which runs after construction, so a subclass's
     * value is the one displayed.
     */
    int text = R.string.tc_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_credit);
        ((TextView) findViewById(R.id.tc_txtInfo)).setText(text);
    }

    public void tc_onClick(View view) throws IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // The value is always "1"; the site tells the actions apart by the field name and by url.
        nameValuePairs.add(new BasicNameValuePair(submit, "1"));
        String cookies = ((ApplicationData) getApplicationContext()).getCookies();
        new SiteRequestTask(this, cookies, new UrlEncodedFormEntity(nameValuePairs)).execute(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SiteRequestTask.backToMainMenu(this);
    }
}
