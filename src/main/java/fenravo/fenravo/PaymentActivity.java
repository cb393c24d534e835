/*
 * Collects payment details for the logged-in account and hands them to PaymentPageActivity.
 * onCreate reads the tariff, balance, user name and account mode from the application object,
 * labels the tariff line by mode and splits the stored name into three edit fields. The pay button
 * checks that all three name fields are non-empty. If they are, it closes this screen and starts
 * PaymentPageActivity with a form-encoded post string built from the fields, the amount and the
 * login; otherwise it shows an error dialog.
 */
package fenravo.fenravo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PaymentActivity extends ActionBarActivity {

    private TextView textTariff;
    private TextView balVal, nameField;
    private String tariff, balance, name;
    private EditText famEdit, nameEdit, otchEdit, sum;
    /**
     * Static, so the value is shared by all instances; each onCreate overwrites it from
     * ApplicationData.
     */
    private static int mode;
    public ApplicationData applicationData;
    String responseST;
    private ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // This cast succeeds only when the application object is an ApplicationData.
        applicationData = (ApplicationData)getApplicationContext();

        famEdit = (EditText) findViewById(R.id.pay_txtFam);
        nameEdit = (EditText) findViewById(R.id.pay_txtName2);
        otchEdit = (EditText) findViewById(R.id.pay_txtOtch);
        sum = (EditText) findViewById(R.id.pay_sum);
        balVal = (TextView) findViewById(R.id.pay_txtBalance);
        nameField = (TextView) findViewById(R.id.pay_txtName);
        textTariff = (TextView) findViewById(R.id.pay_txtTariff);

        tariff = applicationData.getTariff();
        balance = applicationData.getBalance();
        name = applicationData.getUserName();
        mode = applicationData.getAccountMode();
        // Modes 0 and 2 show the tariff name, mode 1 shows a fixed cable TV label, and any other
        // value clears the line.
        switch (mode) {
            case 0: case 2:
                textTariff.setText("Тариф: " + tariff);
                break;
            case 1:
                textTariff.setText("Кабельное ТВ");
                break;
            default:
                textTariff.setText("");
                break;
        }
        nameField.setText(name);
        balVal.setText("На счету: " + balance);
        // The whitespace-separated parts of the user name fill the three fields in turn; a field
        // with no part stays empty for the user. A leading space makes the first part empty.
        String[] FIO = name.split("\\s+");
        // E.g. a name "A B C" fills all three fields, while "A B" leaves the third field for the
        // user to type.
        famEdit.setText(FIO[0]);
        if (FIO.length > 1)
            nameEdit.setText(FIO[1]);
        if (FIO.length > 2)
            otchEdit.setText(FIO[2]);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment, menu);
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
        // As in the news list, Back finishes this screen and opens a new MainMenuActivity.
        super.onBackPressed();
        this.finish();
        Intent mainMenu = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenu);
    }

    public void pay_onClick(View v) {
        switch (v.getId()) {
            case R.id.butPayment:
                // Only the three name fields are required; the amount is sent exactly as typed,
                // even when empty.
                if (famEdit.getText().toString().length() != 0 && nameEdit.getText().toString().length() != 0 && otchEdit.getText().toString().length() != 0) {
                    // Finished first so this form is not left in the back stack under the payment
                    // page.
                    this.finish();
                    Intent payPage = new Intent(this, PaymentPageActivity.class);
                    // Values are joined as typed, without URL encoding. E.g. name fields A, B, C
                    // with amount 100 give "new_payment_fio=A B
                    // C&amount=100&service=81&submit_payment=1&account=" followed by the login.
                    payPage.putExtra("post", "new_payment_fio=" + famEdit.getText().toString() + " " + nameEdit.getText().toString() + " " + otchEdit.getText().toString() + "&amount=" + sum.getText().toString() + "&service=81&submit_payment=1&account=" + applicationData.getLogin());
                    startActivity(payPage);
                }
                else
                {
                    // The OK button only closes the dialog; the entered values stay for
                    // correction.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.mw_authErrTitle)
                            .setMessage(R.string.mw_authErrEmptFields)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();
                }
                break;

        }
    }
}
