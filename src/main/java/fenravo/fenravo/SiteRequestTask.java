/*
 * Wraps one POST of a ready form to the provider's site. onPreExecute shows a progress dialog, and
 * doInBackground sends the form with the session id and scans the reply for the first line marked
 * msg or err. onPostExecute hands the tag-stripped text, or the not-available string when no such
 * line came, to done. The ok flag decides the dialog title and whether OK leads back to the main
 * menu, and subclasses override done to show the answer elsewhere. The static helpers serve the
 * screens directly: emptyFields guards their buttons, and backToMainMenu is called from their back
 * keys.
 */
package fenravo.fenravo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts a form of the account screens (credit, block, password, callback, payment) to the
 * provider's site with the session cookie. The site answers with one line marked class="msg",
 * or class="err" when it refuses; its text is the answer shown to the user.
 */
class SiteRequestTask extends AsyncTask<String, String, String> {
    private final Activity activity;
    private final String cookies;
    private final HttpEntity form;
    private ProgressDialog dialog;
    /**
     * Set in the background and read on the main thread in done. It stays false when the request
     * fails or no marked line arrives, so those cases get the error title and no return to the
     * menu.
     */
    private boolean ok;

    SiteRequestTask(Activity activity, String cookies, HttpEntity form) {
        this.activity = activity;
        this.cookies = cookies;
        this.form = form;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... uri) {
        String answer = null;
        try {
            DefaultHttpClient hc = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(uri[0]);
            // Callers pass only the session id value; this line adds the PHPSESSID name.
            postMethod.addHeader("Cookie", "PHPSESSID=" + cookies);
            postMethod.setEntity(form);
            HttpResponse response = hc.execute(postMethod);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first marked line counts, and break stops reading the rest of the page.
                // For <p class="err">Неверный старый пароль</p>, ok becomes false and the regex
                // strips the tags, leaving the message text.
                if (line.contains("class=\"msg\"") || line.contains("class=\"err\"")) {
                    ok = line.contains("class=\"msg\"");
                    answer = line.replaceAll("<[^>]*>", "").trim();
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            // Any network or parsing failure leaves answer null, and onPostExecute turns that into
            // the not-available text.
            System.out.println("Exp=" + e);
        }
        return answer;
    }

    @Override
    protected void onPostExecute(String answer) {
        dialog.dismiss();
        done(answer == null ? activity.getString(R.string.tc_ErrNotAvailable) : answer);
        super.onPostExecute(answer);
    }

    /** Shows the site's answer; after a success OK returns to the main menu. */
    void done(String answer) {
        // Uses the ok value from the same task, so each screen's own request decides its dialog.
        new AlertDialog.Builder(activity)
                .setTitle(ok ? R.string.cht_chOkTitle : R.string.cht_chtErrTitle)
                .setMessage(answer)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (ok)
                            backToMainMenu(activity);
                    }
                }).show();
    }

    static void backToMainMenu(Activity activity) {
        // The current screen is finished before the menu starts, so the menu's back key doesn't
        // return to it.
        activity.finish();
        activity.startActivity(new Intent(activity, MainMenuActivity.class));
    }

    /** Shows the empty-fields dialog when one of the fields is empty. */
    static boolean emptyFields(Activity activity, EditText... fields) {
        for (EditText field : fields) {
            // length() counts characters, so a field holding only spaces counts as filled.
            if (field.length() == 0) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.mw_authErrTitle)
                        .setMessage(R.string.mw_authErrEmptFields)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();
                return true;
            }
        }
        return false;
    }
}
