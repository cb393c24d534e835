package fenravo.fenravo;

/** Opened by the main menu once the site offers blocking: the button blocks the account. */
public class BlockAccountActivity extends TakeCreditActivity {
    public BlockAccountActivity() {
        url = "http://stat.provider.example/payment/block/";
        submit = "submit_block";
        text = R.string.ba_text;
    }
}
