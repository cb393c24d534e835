package fenravo.fenravo;

import android.app.Application;

import java.util.Vector;

/**
 * Account data shared by all screens: the signed-in user, the session cookie and the tables
 * parsed from the provider's pages. Tables are flat vectors read back by row and column.
 */
public class ApplicationData extends Application {
    private static final int TARIFF_COLS = 5; // name, two cells, id, "1"/"0" available
    private static final int TV_SUB_COLS = 4; // name, cost, id, "1"/"0" checked
    private static final int CARD_COLS = 2;   // id, number

    private String userName, balance, tariff, login, cookies;
    private int accountMode;
    private boolean blAutoIn;

    private final Vector<String> tariffs = new Vector<String>();
    private final Vector<String> subs = new Vector<String>();
    private final Vector<String> tvSubs = new Vector<String>();
    private final Vector<String> tvSubCards = new Vector<String>();

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }
    public String getTariff() { return tariff; }
    public void setTariff(String tariff) { this.tariff = tariff; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getCookies() { return cookies; }
    public void setCookies(String cookies) { this.cookies = cookies; }
    public int getAccountMode() { return accountMode; }
    public void setAccountMode(int accountMode) { this.accountMode = accountMode; }
    public boolean isBlAutoIn() { return blAutoIn; }
    public void setBlAutoIn(boolean blAutoIn) { this.blAutoIn = blAutoIn; }

    // tariffs and subscriptions of the internet and phone tariff pages
    public void InitVect() {
        tariffs.clear();
        subs.clear();
    }
    public void addTariff(String value) { tariffs.add(value); }
    public int tarrCount() { return tariffs.size(); }
    public String getTariff(int row, int col) { return tariffs.get(row * TARIFF_COLS + col); }
    public void addSubs(String value) { subs.add(value); }
    public int SubsCount() { return subs.size(); }
    public String getSubs(int row, int col) { return subs.get(row * TARIFF_COLS + col); }

    // cable-TV packages and access cards
    public void InitVectSubs() {
        tvSubs.clear();
        tvSubCards.clear();
    }
    public void addTVSub(String value) { tvSubs.add(value); }
    public int TVSubCount() { return tvSubs.size(); }
    public String getTVSub(int row, int col) { return tvSubs.get(row * TV_SUB_COLS + col); }
    public void setTVSubChecked(int row, String checked) { tvSubs.set(row * TV_SUB_COLS + 3, checked); }
    public void addTVSubCard(String value) { tvSubCards.add(value); }
    public int TVSubCardCount() { return tvSubCards.size(); }
    public String getTVSubCard(int row, int col) { return tvSubCards.get(row * CARD_COLS + col); }
}
