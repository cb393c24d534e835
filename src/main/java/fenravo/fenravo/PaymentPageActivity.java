/*
 * Posts the ready-encoded form string handed in the "post" extra to the payment page, with the
 * session id from ApplicationData. The site's answer is written into this screen's text view
 * instead of a dialog, and the back key returns to the main menu.
 */
package fenravo.fenravo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import org.apache.http.entity.StringEntity;

/** Posts the payment form that PaymentActivity made, as it is, and shows the site's answer. */
public class PaymentPageActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_page);
        final TextView answerView = (TextView) findViewById(R.id.pay_txtAnswer);
        StringEntity form = new StringEntity(getIntent().getExtras().getString("post"), "UTF-8");
        // StringEntity would otherwise be sent as plain text; this content type lets the site read
        // the string as posted form fields.
        form.setContentType("application/x-www-form-urlencoded");
        String cookies = ((ApplicationData) getApplicationContext()).getCookies();
        new SiteRequestTask(this, cookies, form) {
            // Overriding done replaces the answer dialog, so a successful payment doesn't return
            // to the main menu by itself. When the site sends no marked line, this view shows the
            // not-available text.
            @Override
            void done(String answer) {
                answerView.setText(answer);
            }
        }.execute("http://stat.provider.example/payment/");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SiteRequestTask.backToMainMenu(this);
    }
}
