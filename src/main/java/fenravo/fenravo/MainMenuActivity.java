/*
 * Main menu screen for a logged-in subscriber: it reads the cached account data (session cookie,
 * tariff, balance, name, account mode) from the shared ApplicationData object, shows it, and
 * adapts button images and available actions to the account mode. Button taps in mm_onClick either
 * open another activity or start one of three AsyncTasks that fetch a page from the statistics
 * site, sending the session cookie as PHPSESSID. RequestTask and TVSubscribesTask scrape tariff,
 * subscription and availability data line by line, store lists in ApplicationData and, if the
 * service is available, open the matching follow-up screen. RefreshTask re-reads name, balance and
 * tariff and redraws the header. Every task shows the shared progress dialog in onPreExecute and
 * dismisses it in onPostExecute, and leaving the screen goes through finishAct.
 */
package fenravo.fenravo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainMenuActivity extends ActionBarActivity {
	/**
	 * Session id copied from ApplicationData by updateInfo; each request sends it as the PHPSESSID
	 * cookie, and ChangePswdActivity receives it as the "Cookies" extra.
	 */
	private String cookies;
    private String tariff;
    private String balance;
    private String name;
    private String responseSt;
    private TextView balVal;
    private TextView textTariff;
    private TextView nameField;
    private TextView textBalance;
    /**
     * Static, so the last account mode read by updateInfo is shared by every instance of this
     * activity; onCreate calls updateInfo before switching on it, so the value is current there.
     * The code handles values 0 to 3, where 3 hides name and balance and refuses payment, password
     * change, blocking and credit.
     */
    private static int mode;
    /**
     * Progress dialog shared by all three tasks: each onPreExecute replaces it with a new one and
     * each onPostExecute dismisses whatever instance the field holds at that moment.
     */
    private ProgressDialog dialog;
    /**
     * Monthly fee and speed strings scraped by the parsers in the background and passed on as
     * "Coast" and "Speed" extras; they stay null if the matching marker row was not found.
     */
    private String Coast;
    private String Speed;
    
    /**
     * The Application object cast to ApplicationData; finishAct sets this to null, so nothing that
     * reads it may run after finishAct.
     */
    private ApplicationData applicationData;
	@Override
	protected void onCreate(Bundle savedInstanceState) { // Отрисовка интерфейса главного меню в соответсвии с режимом абонента
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		balVal = (TextView)findViewById(R.id.txtBalVal);
		nameField = (TextView)findViewById(R.id.txtFIO);
		textTariff = (TextView)findViewById(R.id.txtTariff); 
		textBalance = (TextView)findViewById(R.id.txtBalance);
		ImageButton logout1 = (ImageButton)findViewById(R.id.butLogOut1); 
		ImageButton logout2 = (ImageButton)findViewById(R.id.butLogOut2);
		
		// Must be set before updateInfo, which reads every cached value from it.
		applicationData = (ApplicationData)getApplicationContext();
		updateInfo();
		// Picks the two logout button images per mode; mode 3 also overwrites the header, blanking
		// name and balance and putting a fixed label in the tariff field, because updateInfo
		// leaves the header untouched in that mode.
		switch(mode)
		{
		case 0:
			logout1.setBackgroundResource(R.drawable.img_iptel);
			logout2.setBackgroundResource(R.drawable.img_tv);
			break;
		case 1:
			logout1.setBackgroundResource(R.drawable.img_iptel);
			logout2.setBackgroundResource(R.drawable.img_inet_right);
			break;
		case 2:
			logout1.setBackgroundResource(R.drawable.img_inet_left);
			logout2.setBackgroundResource(R.drawable.img_tv);
			break;
		case 3:		
			textTariff.setText("\u0420\u0435\u0436\u0438\u043c \u0422\u0412-\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c" + "\u044b");
			nameField.setText("");
			textBalance.setText("");
			balVal.setText("");
			logout1.setBackgroundResource(R.drawable.img_iptel);
			logout2.setBackgroundResource(R.drawable.img_inet_right);
			break;
		// Any other mode leaves the logout buttons with their layout images and clears the tariff
		// label.
		default:
			textTariff.setText("");
			break;
		}
	}
	
	/**
	 * Copies the cached account values into fields and, for modes other than 3, writes them to the
	 * header; called from onCreate and again by RefreshTask after new values have been stored, so
	 * a refresh only shows up on screen through this method.
	 */
	void updateInfo()
	{
		tariff = applicationData.getTariff();
		cookies = applicationData.getCookies();
		balance = applicationData.getBalance();
		name = applicationData.getUserName();
		mode = applicationData.getAccountMode();
		
		if(mode != 3)
		{
			Log.d("MainMenu: ", "Cookies loaded from AppData");
			// Modes 0 and 2 show the tariff after a prefix, mode 1 shows a fixed label instead of
			// the tariff, and any other non-3 mode clears it.
			switch(mode)
			{
			case 0:
				textTariff.setText("Тариф: " + tariff);
				break;
			case 1:
				textTariff.setText("\u041a\u0430\u0431\u0435\u043b\u044c\u043d\u043e\u0435 \u0422\u0412");					
				break;
			case 2:
				textTariff.setText("\u0422\u0430\u0440\u0438\u0444: " + tariff);				
				break;
			default:
				textTariff.setText("");
				break;
			}
					
			nameField.setText(name);
			// A leading space separates the balance from its caption; RefreshTask stores the
			// balance with a "p." suffix already attached, for example " 42.50p.".
			balVal.setText(" " + balance);
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { // отрисовка кнопки настроек в ActionBar
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { //назначение событий кнопкам в ActionBar
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action; other items go to the default
			// handling.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shared click handler for the menu buttons, choosing by view id. The branches that open
	 * PaymentActivity, NewsActivity, ChangePswdActivity, FeedbackActivity or Callback call
	 * finishAct after startActivity, while the programme guide and the support call keep this
	 * activity running. Mode 3 gets an info dialog instead of payment, password change and
	 * blocking.
	 */
	public void mm_onClick(View v) throws IOException { //назначение события нажатия на элементы интерфейса
		Intent goTo;
		switch(v.getId()) //определяем по id кнопки, какой Activity нужно запустить.
		{
		case R.id.butOnlinePay:
			if(mode == 3)
			{
				new AlertDialog.Builder(this)
	            .setTitle(R.string.tc_ErrTitle)
	            .setMessage("\u041f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u0431\u0430\u043b\u0430\u043d\u0441\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e " + "\u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0440\u0435\u0436\u0438\u043c\u0430")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}})
	            .show();
				
				break;
			}
			goTo = new Intent(this, PaymentActivity.class);
			startActivity(goTo);
			// Closes this menu so it does not stay on the back stack behind the payment screen.
			finishAct();
			break;
		case R.id.butChTariff:
			// Tariff change goes to the network first: modes 0 and 2 scrape different tariff pages
			// with RequestTask, mode 1 scrapes the TV subscription page with TVSubscribesTask, and
			// the next screen opens only if the page lacks the unavailability marker.
			switch(mode)
			{
			case 0:
				new RequestTask().execute("http://stat.provider.example/info/");
				break;
			case 1:
				new TVSubscribesTask().execute("http://stat.provider.example/tv_subscriptions/");
				break;
			case 2:
				new RequestTask().execute("http://stat.provider.example/info-t/");
				break;
			default:
				textTariff.setText("");
				new AlertDialog.Builder(this)
                .setTitle(R.string.tc_ErrTitle)
                .setMessage("\u0421\u043c\u0435\u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 " + "\u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0440\u0435\u0436\u0438\u043c\u0430")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}})
                .show();
				break;
			}
			break;			
		case R.id.butTakeCred:
			
			// Credit is only requested in mode 0; modes 1 to 3 get an info dialog, and any other
			// value does nothing.
			switch(mode)
			{
			case 0:
				new RequestTask().execute("http://stat.provider.example/payment/take-credit/");
				break;
			case 1:
			case 2:
			case 3:
				new AlertDialog.Builder(this)
	            .setTitle(R.string.tc_ErrTitle)
	            .setMessage("\u041a\u0440\u0435\u0434\u0438\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d " + "\u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0440\u0435\u0436\u0438\u043c\u0430.")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}})
	            .show();
			    break;
			default:
			    break;
			}
			break;			
		case R.id.butNews:
			goTo = new Intent(this, NewsActivity.class);
			startActivity(goTo);
			finishAct();
			break;			
		case R.id.butChPswd:
			if(mode  == 3)
			{
				new AlertDialog.Builder(this)
	            .setTitle(R.string.tc_ErrTitle)
	            .setMessage("\u0421\u043c\u0435\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 " + "\u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0440\u0435\u0436\u0438\u043c\u0430")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}})
	            .show();
				
				break;
			}
			goTo = new Intent(this, ChangePswdActivity.class);
			// The password screen receives the session cookie directly as an extra rather than
			// reading it from ApplicationData.
			goTo.putExtra("Cookies", cookies);
			startActivity(goTo);
			finishAct();
			break;			
		case R.id.butBlkAcc:
			
			if(mode==3)
			{
				new AlertDialog.Builder(this)
				.setTitle("Уведомление.")
				.setMessage("\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430" + " недоступна для данного режима.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {}})
		        .show();
				break;
			}
			// The block page goes through RequestTask; since its URL contains neither "info" nor
			// "credit", onPostExecute opens BlockAccountActivity when the page has no
			// unavailability marker.
			new RequestTask().execute("http://stat.provider.example/payment/block/");
			break;			
		case R.id.butProgramm:
			
			// Not followed by finishAct, so returning from the channel screen comes back to this
			// menu.
			goTo = new Intent(this, SelectChannel.class);
			startActivity(goTo);
			break;
		case R.id.butOtt: 
			{
				new AlertDialog.Builder(this)
	            .setTitle(R.string.tc_ErrTitle)
	            .setMessage("\u0414\u0430\u043d\u043d\u044b\u0439" + " раздел находится в разработке.")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {}})
	            .show();
			}
			break;
		case R.id.butLogOut1:
		case R.id.butLogOut2: //перемещение на экран регистрации
			openQuitDialog();
			// The quit dialog is non-blocking, so this flag is set as soon as the button is
			// tapped, whichever answer the user later gives.
			applicationData.setBlAutoIn(true);
			break;
		case R.id.butFeedback:
			goTo = new Intent(this, FeedbackActivity.class);
			startActivity(goTo);
			finishAct();
			break;
		case R.id.butCallback:
			goTo = new Intent(this, Callback.class);
			startActivity(goTo);
			finishAct();
			break;
		case R.id.butSupport: //вызов техподдержки
			// Dials directly with ACTION_CALL, which on Android requires the CALL_PHONE
			// permission; the new-task flag starts the call in its own task.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "80000000000"));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
			break;
		case R.id.butRefresh:
			refreshData();
			break;
		}
	}
	
	private void refreshData() // запуск процесса получения данных с сайта
	{
		// The root page holds name, balance and tariff; RefreshTask parses them and redraws the
		// header through updateInfo.
		new RefreshTask().execute("http://stat.provider.example/");
	}
	
    @Override
	public void onBackPressed() { //Переход на экран регистрации
         openQuitDialog();            
    } 
    /**
     * Builds the logout confirmation. Yes clears the cookie, login, balance and user name in
     * ApplicationData, sets the auto-login flag, then opens MainActivity and finishes this screen;
     * No only closes the dialog.
     */
    private void openQuitDialog()
    {
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
        quitDialog.setTitle("\u0412\u044b\u0445\u043e\u0434: " +"\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b?");
 
        quitDialog.setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
        	 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
        	// The stored session values are cleared before MainActivity starts, so it cannot pick
        	// up the old cookie or name from ApplicationData.
        	applicationData.setCookies("");
        	applicationData.setBlAutoIn(true);
            applicationData.setLogin("");
            applicationData.setBalance("");
        	applicationData.setUserName("");
	        Intent Main = new Intent(MainMenuActivity.this,MainActivity.class);
	         startActivity(Main);
	         finishAct();}
	        });	      
        quitDialog.setNegativeButton("\u041d\u0435\u0442", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
 
        quitDialog.show();
    }
    /**
     * Drops this activity's reference to ApplicationData and finishes it; callers start the next
     * activity just before or just after this call, and code after it must not use
     * applicationData.
     */
    public void finishAct()//обнуление предыдущего activity
    {
    	applicationData = null;
    	finish();
    }
	
    /**
     * Background POST to a tariff, credit or block page, chosen by the URL passed to execute. URLs
     * containing "info" go through getTariffInfo and set chTarAvail; others go through
     * checkCreditAvail and set credAvail. onPostExecute repeats the same URL test to choose
     * between an error dialog and the next activity.
     */
    class RequestTask extends AsyncTask<String, String, String> { //Класс для обработки ссылок запрашиваемых ссылок
    	/**
    	 * Both flags start false, so a request that throws before parsing finishes ends as
    	 * "service not available".
    	 */
    	boolean chTarAvail;
    	boolean credAvail;
    	/**
    	 * Filled only when the page contains the new-tariff sentence; otherwise the single space
    	 * is passed on as the "newTariff" extra.
    	 */
    	String newTariff = " ";
    	String URL;
    	// Код для запрашиваемой операции в отдельном потоке
        @Override
        protected String doInBackground(String... params) {
        	// Kept in a field because onPostExecute has no access to params and must repeat the
        	// same URL checks.
        	URL = params[0];
            try {
            		DefaultHttpClient hc=new DefaultHttpClient();
            		HttpPost postMethod=new HttpPost(params[0]); 
            		// The session travels only in this cookie header; the form entity is built
            		// from an empty list, so the POST body carries no fields.
            		postMethod.addHeader("Cookie", "PHPSESSID=" + cookies);
            	   
            		ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
            		

            		//Encoding POST data
            		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		HttpResponse response=hc.execute(postMethod);
            		// Both "/info/" and "/info-t/" contain "info", so both tariff pages use the
            		// tariff parser; the credit and block pages use the availability check.
            		if(URL.contains("info"))
            		{
            			chTarAvail = getTariffInfo(response.getEntity().getContent());
            		}
            		else
            		{
            			credAvail = checkCreditAvail(response.getEntity().getContent());
            		}
                    
            } catch (Exception e) {
            	// Any failure, including parser exceptions such as an index past the end of a line
            	// or a null line at the end of the stream, lands here and leaves the availability
            	// flag false.
            	System.out.println("Exp="+e);
            }
            return null;
        }

        //после выполнения
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread; dismisses the dialog that the most recent onPreExecute stored
            // in the shared field.
            dialog.dismiss();
            // Same "info" test as in doInBackground, so each URL is judged by the flag its own
            // parser set.
            if(URL.contains("info"))
            {
            	if(!chTarAvail) //Выводим сообщение "Услуга недоступна" в случае не доступности смены тарифа
            	{
            		new AlertDialog.Builder(MainMenuActivity.this)
                    .setTitle(R.string.tc_ErrTitle)
                    .setMessage(R.string.tc_ErrNotAvailable)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {}})
                    .show();
            	}
            	else
            	{
            		// finishAct only drops the ApplicationData reference and finishes; the intent
            		// below uses this activity's scraped fields, which are still readable.
            		finishAct();
            		//переносим даннные о текущем тарифе и возможных в интент и запускаем экран смены тарифа
            		Intent chTariff = new Intent(MainMenuActivity.this, ChangeTariffActivity.class);
        			chTariff.putExtra("Coast", Coast);
        			chTariff.putExtra("Speed", Speed);
        			chTariff.putExtra("newTariff", newTariff);
        			startActivity(chTariff);
            	}
            }
            else
            {
            	if(!credAvail) //Выводим сообщение "Услуга недоступна" в случае не доступности кредита
            	{
            		new AlertDialog.Builder(MainMenuActivity.this)
                    .setTitle(R.string.tc_ErrTitle)
                    .setMessage(R.string.tc_ErrNotAvailable)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {}})
                    .show();
            	}
            	else
            	{
            		// Of the non-info URLs, ones containing "credit" open TakeCreditActivity and
            		// all others open BlockAccountActivity.
            		if(URL.contains("credit"))
            		{
	            		finishAct();
	            		Intent takeCred = new Intent(MainMenuActivity.this, TakeCreditActivity.class);
	            		startActivity(takeCred);
            		}
            		else
            		{
            			finishAct();
	            		Intent blockAct = new Intent(MainMenuActivity.this, BlockAccountActivity.class);
	            		startActivity(blockAct);
            		}
            	}
            }
        }

        //перед выполнением
        @Override
        protected void onPreExecute() {
        	// A new dialog is created per task; dismissing it with back does not stop the task,
        	// which still runs onPostExecute.
        	dialog = new ProgressDialog(MainMenuActivity.this);
        	dialog.setMessage("Loading...");
        	dialog.setIndeterminate(true);
        	dialog.setCancelable(true);
        	dialog.show();
            super.onPreExecute();
        }

        //выполнение
        public boolean getTariffInfo(InputStream is){ //Парсинг страницы тарифов
        	// Reads the tariff page line by line. A marker line sets a flag, and the flag is
        	// handled at the top of the next loop pass, so each value comes from the line right
        	// after its marker, taken as the text between the first '>' and the next '<'. Returns
        	// false as soon as the unavailability text appears, otherwise true, also when reading
        	// stops with an IOException; the stream is closed either way.
        	String line = null;
        	int i;
        	boolean flagSpeed = false;
        	boolean flagCoast = false;
        	boolean flagTariffs = false;
        	boolean flagSubs = false;
        	StringBuffer speed = new StringBuffer();
        	StringBuffer coast = new StringBuffer();
        	StringBuffer tarr = new StringBuffer();
        	StringBuffer newTar = new StringBuffer();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            // Runs once per parse, before any addTariff or addSubs call.
            applicationData.InitVect();
            
            try {
                Log.d("mm_parsing", "Parsing tariff started..");
                while ((line = reader.readLine()) != null){
                    // Example: if the line after the speed marker is `<td>100 Mbit</td>`, the scan
                    // stops after the first '>' and copies up to '<', giving "100 Mbit".
                    if(flagSpeed)
                    {
                    	Log.d("parsing","in flagSpeed");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		speed.append(line.charAt(i));
                    		i++;
                    	}
                    	
                    	flagSpeed = false;
                    	Speed = speed.toString();
                    	Log.d("parsing","Speed: " + Speed);
                    }
                    if(flagCoast)
                    {
                    	Log.d("parsing","in flagCoast");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		coast.append(line.charAt(i));
                    		i++;
                    	}
                    	
                    	flagCoast = false;
                    	Coast = coast.toString();
                    	Log.d("parsing","Coast: " + Coast);
                    }
                    // Table mode: the while(true) below keeps reading rows until a line containing
                    // "</tbody>", so clearing flagTariffs inside it only takes effect after the
                    // whole table has been read.
                    if(flagTariffs)
                    {
                    	Log.d("parsing","in flagTariffs");
                    	while(true) // разбираем строки таблицы тарифов до конца таблицы
                    	{
	                    	// Skips to the first cell of the next row, recognised by
	                    	// "text-align:center", or to the end of the table.
	                    	while(!(line.contains("text-align:center") || line.contains("</tbody>")))
	                    	{
	                    		Log.d("parsing","in flagTariffs line=" + line);
	                    		line = reader.readLine();
	                    	}
	                    	if(line.contains("</tbody>"))
	                    	{
	                    		break;
	                    	}
                    		int j = 0;
                    		Log.d("parsing","Tar str start: " + line);
	                    	// Three consecutive lines, the row's first line and the two after it,
	                    	// each give one cell value added with addTariff.
	                    	while(j < 3)
	                    	{
	                    		Log.d("parsing","in flagTariffs cycle line= " + line +"  iter= "+Integer.toString(j));
		                    	i = 0;
		                    	while(line.charAt(i) != '>')
		                    	{
		                    		i++;
		                    	}
		                    	i++;
		                    	// In account mode 2 the first cell drops everything up to and
		                    	// including its first space, for example `<td>T 250</td>` gives
		                    	// "250".
		                    	if(applicationData.getAccountMode() == 2 && j == 0)
		                    	{
			                    	while(line.charAt(i) != ' ')
			                    	{
			                    		i++;
			                    	}
			                    	i++;
		                    	}
		                    	while(line.charAt(i) != '<')
		                    	{
		                    		
		                    		tarr.append(line.charAt(i));
		                    		i++;
		                    	}
		                    	applicationData.addTariff(tarr.toString());
		                    	Log.d("parsing_tar", "Tar tarr add: " + tarr.toString());
		                    	tarr.setLength(0);
		                    	
		                    	j++;
		                    	line = reader.readLine();
	                    	}
	                    	// The row's control line is the first one containing "value="; the
	                    	// text between its first two double quotes is stored as the row
	                    	// identifier.
	                    	while(!line.contains("value="))
	                		{
	                			line = reader.readLine();
	                		}
	                    	i = 0;
	                    	while(line.charAt(i) != '"')
	                		{
	                			i++;
	                		}
	                    	i++;
	                    	while(line.charAt(i) != '"')
	                		{
	                			tarr.append(line.charAt(i));
	                			i++;
	                		}
	                    	applicationData.addTariff(tarr.toString());
	                    	Log.d("parsing_tar", "Tar tarr add: " + tarr.toString());
	                    	// A control marked "disabled" adds "0" and any other adds "1", so each
	                    	// table row adds exactly five entries: three cells, the value and the
	                    	// flag.
	                    	if(line.contains("disabled"))
	                    	{
	                    		applicationData.addTariff("0");
	                    	}
	                    	else
	                    	{
	                    		applicationData.addTariff("1");
	                    	}
	                    	
	                    	tarr.setLength(0);
	                    	
	                    	flagTariffs = false;
                    	}
                    	
                    	
                    }
                    // Same row walk for the subscription table, with a different first cell and
                    // addSubs as the target; each row again adds five entries.
                    if(flagSubs)
                    {
                    	Log.d("parsing","in flagSubs");
                    	while(true) // разбираем строки таблицы абонементов до конца таблицы
                    	{
	                    	while(!(line.contains("text-align:center") || line.contains("</tbody>")))
	                    	{
	                    		Log.d("parsing","in flagSubs line=" + line);
	                    		line = reader.readLine();
	                    	}
	                    	if(line.contains("</tbody>"))
	                    	{
	                    		break;
	                    	}
                    		i = 0;
                    		// j starts at 1 because the first cell is read separately above and
                    		// only two more cells follow it.
                    		int j = 1;
                    		Log.d("parsing","Subs str start: " + line);
	                    	while(line.charAt(i) != '>')
	                    	{
	                    		i++;
	                    	}
	                    	i++;
	                    	// The first subscription cell is cut at its second space: the first
	                    	// word, the space and the next word are kept, for example `<td>12
	                    	// months x</td>` gives "12 months".
	                    	while(line.charAt(i) != ' ')
	                    	{
	                    		Log.d("parsing","Add symb: " + line.charAt(i));
	                    		tarr.append(line.charAt(i));
	                    		i++;
	                    		
	                    	}
	                    	tarr.append(line.charAt(i));
	                    	Log.d("parsing","Add symb: " + line.charAt(i));
	                    	i++;
	                    	while(line.charAt(i) != ' ')
	                    	{
	                    		tarr.append(line.charAt(i));
	                    		Log.d("parsing","Add symb: " + line.charAt(i));
	                    		i++;
	                    	}
	                    	applicationData.addSubs(tarr.toString());
	                    	Log.d("parsing_tar", "Tar tarr add: " + tarr.toString());
	                    	tarr.setLength(0);
	                    	line = reader.readLine();
	                    	while(j < 3)
	                    	{
	                    		Log.d("parsing","in flagSubs cicle line= " + line +"  iter= "+Integer.toString(j));
		                    	i = 0;
		                    	while(line.charAt(i) != '>')
		                    	{
		                    		i++;
		                    	}
		                    	i++;
		                    	while(line.charAt(i) != '<')
		                    	{
		                    		
		                    		tarr.append(line.charAt(i));
		                    		i++;
		                    	}
		                    	applicationData.addSubs(tarr.toString());
		                    	Log.d("parsing_tar", "Tar tarr add: " + tarr.toString());
		                    	tarr.setLength(0);
		                    	j++;
		                    	line = reader.readLine();
	                    	}
	                    	while(!line.contains("value="))
	                		{
	                			line = reader.readLine();
	                		}
	                    	// Here the value is found by position: "value" is five characters and
	                    	// `="` two more, so adding 7 lands on the first character inside the
	                    	// quotes.
	                    	i = line.indexOf("value") + 7;
	                    	while(line.charAt(i) != '"')
	                		{
	                			tarr.append(line.charAt(i));
	                			i++;
	                		}
	                    	applicationData.addSubs(tarr.toString());
	                    	Log.d("parsing_tar", "Tar tarr add: " + tarr.toString());
	                    	if(line.contains("disabled"))
	                    	{
	                    		applicationData.addSubs("0");
	                    	}
	                    	else
	                    	{
	                    		applicationData.addSubs("1");
	                    	}
	                    	tarr.setLength(0);
	                    	flagSubs = false;
                    	}
                    }
                    
                    // Marker tests run after the flag handlers, so a flag set on this line is
                    // acted on for the following line.
                    if(line.contains("<td>Абонентская плата</td>"))
                    {
                    	flagCoast = true;
                    }
                    
                    if(line.contains("<td>Скорость</td>"))
                    {
                    	flagSpeed = true;
                    }
                    // Starts the open-tariff table walk on the next line.
                    if(line.contains("тарифы, открытые для подключения"))
                    {
                    	flagTariffs = true;
                    }
                    
                    if(line.contains("Абонементы на период"))
                    {
                    	flagSubs = true;
                    }
                    
                    // Builds the new-tariff text from this line with two phrases shortened, then
                    // skips ahead to the line three lines below and appends the text between its
                    // first '>' and the next '<'.
                    if(line.contains("Вы перейдете на новый")) //Получаем новый тариф, в случае, если на него можно перейти
                    {
                    	Log.d("parsing_tar", "in flagNewTar line= " + line);
                    	line = line.replace("Вы перейдете на новый","Новый");
                    	line = line.replace("следующего","след.");
                    	newTar.append(line);
                    	for(i = 0; i < 3; i++)
                    	{
                    		line = reader.readLine();
                    	}
                    	newTar.append(" ");
                    	i = 0;
	                	while(line.charAt(i) != '>')
	                	{
	                		i++;
	                	}
	                	i++;
	                	while(line.charAt(i) != '<')
	                	{
	                		newTar.append(line.charAt(i));
	                		i++;
	                	}
                    	newTariff = newTar.toString();
                    	// Shortens the currency and drops four-digit decimals, for example
                    	// "300.0000 руб. " becomes "300.0000 р." and then "300 р.".
                    	newTariff = newTariff.replace("руб. ","р.");
                    	newTariff = newTariff.replace(".0000 "," ");
                    	newTariff = newTariff.trim();
                    	Log.d("parsing_tar", "newTariff= " +newTariff);
                    	
                    }
                    
                    // The check runs after this line's handlers, so rows already added stay in
                    // ApplicationData when the page is rejected.
                    if(line.contains("Услуга недоступна"))  //Если услуга недоступна, возвращаем false
                    {
                    	Log.d("mm_parsing", "Change faild! line:" + line);
                    	return false;
                    }
                    
                	sb.append(line).append("\n"); //Заносим строку в результирующий поток
                    

                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }finally{
                try{
                    // The finally block closes the response stream on every exit, including the
                    // early false return.
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also reached when readLine fails with an IOException, so a partly read page still
            // counts as available.
            return true;
        }   
        
        /**
         * Scans the credit or block page only for the unavailability text: false on the first line
         * containing it, true otherwise, including after an IOException; the stream is closed in
         * finally.
         */
        public boolean checkCreditAvail(InputStream is){ //Проверка доступности услуги на странице кредита или блокировки
        	String line = null;
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            try {
                Log.d("mm_parsing", "Parsing started..");
                while ((line = reader.readLine()) != null){  
                    if(line.contains("Услуга недоступна"))  //Если услуга недоступна, возвращаем false
                    {
                    	Log.d("mm_parsing", "Change faild! line:" + line);
                    	return false;
                    }
                    
                	sb.append(line).append("\n");

                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }finally{
                try{
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }
    
    /**
     * Same request and progress pattern as RequestTask, but for the TV subscription page only; on
     * success it opens ChangeSubscribesActivity with the total fee and the currently connected
     * packages.
     */
    class TVSubscribesTask extends AsyncTask<String, String, String> {
    	boolean chTarAvail;
    	String newTariff = " ";
    	String URL;
    	/**
    	 * Text of the line after the current-packages marker; passed on as the "Current" extra and
    	 * null if that marker never appeared.
    	 */
    	String currSubscribes;
        @Override
        protected String doInBackground(String... params) {
        	URL = params[0];
            try {
            		DefaultHttpClient hc=new DefaultHttpClient();
            		HttpPost postMethod=new HttpPost(params[0]); 
            		postMethod.addHeader("Cookie", "PHPSESSID=" + cookies);
            	   
            		ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
            		

            		//Encoding POST data
            		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		HttpResponse response=hc.execute(postMethod);
            		// Any exception in the request or in the parser leaves chTarAvail false, so
            		// onPostExecute shows the error dialog.
            		chTarAvail = getTariffInfo(response.getEntity().getContent());

                    
            } catch (Exception e) {
            	System.out.println("Exp="+e);
            }
            return null;
        }

        //после выполнения
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            
            if(!chTarAvail) //Выводим сообщение "Услуга недоступна" в случае не доступности смены тарифа
        	{
        		new AlertDialog.Builder(MainMenuActivity.this)
                .setTitle(R.string.tc_ErrTitle)
                .setMessage(R.string.tc_ErrNotAvailable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {}})
                .show();
        	}
        	else
        	{
        		finishAct();//переносим данные об абонементах в интент
        		Intent chTariff = new Intent(MainMenuActivity.this, ChangeSubscribesActivity.class);
    			// Coast here is the total TV fee from this page and replaces any fee left from an
    			// earlier tariff request when the fee marker was found.
    			chTariff.putExtra("Coast", Coast);
    			chTariff.putExtra("Current", currSubscribes);
    			startActivity(chTariff);

        	}
        }

        //перед выполнением
        @Override
        protected void onPreExecute() {
        	dialog = new ProgressDialog(MainMenuActivity.this);
        	dialog.setMessage("Loading...");
        	dialog.setIndeterminate(true);
        	dialog.setCancelable(true);
        	dialog.show();
            super.onPreExecute();
        }
        
        /**
         * Reads the TV page with the same marker-then-next-line scheme as the tariff parser:
         * current packages, the access card option, the total fee and the package table, storing
         * cards and packages through ApplicationData. Returns false as soon as the unavailability
         * text is seen and true otherwise.
         */
        public boolean getTariffInfo(InputStream is){ //Парсинг страницы ТВ-абонементов
        	String line = null;
        	int i;
        	boolean flagCoast = false;
        	boolean flagSubs = false;
        	boolean flagCurrentSubs = false;
        	boolean flagCards = false;
        	StringBuffer coast = new StringBuffer();
        	StringBuffer tarr = new StringBuffer();
        	StringBuffer newTar = new StringBuffer();
        	StringBuffer currSubs = new StringBuffer();
        	StringBuffer cards = new StringBuffer();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            // Called once before any addTVSub or addTVSubCard call of this parse.
            applicationData.InitVectSubs();
            
            try {
                Log.d("mm_parsing", "Parsing tariff started..");
                while ((line = reader.readLine()) != null){
                	if(flagCurrentSubs)
                    {
                    	Log.d("parsing","in flagCurrentSubs");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		currSubs.append(line.charAt(i));
                    		i++;
                    	}
                    	
                    	flagCurrentSubs = false;
                    	currSubscribes = currSubs.toString();
                    	Log.d("parsing","Current: " + currSubscribes);
                    }
                	// Only the first line containing "option" after the card marker is read, so
                	// one card gives two entries: its id and its number.
                	if(flagCards)
                    {
                    	Log.d("parsing","in flagCards");
                    	while(!line.contains("option"))
                    	{
                    		line = reader.readLine();
                    	}
                    	Log.d("parsing_tar","option found = " + line);
                    	// Example: `<option value=12>345</option>` gives id "12" (from after the
                    	// first '=' up to '>') and number "345"; a quoted attribute keeps its
                    	// quotes in the id.
                    	i = line.indexOf("=") + 1;
                    	Log.d("parsing_tar","= found = " + line.charAt(i));
                    	while(line.charAt(i) != '>')
                    	{
                    		cards.append(line.charAt(i));
                    		i++;
                    	}
                    	i++;
                    	applicationData.addTVSubCard(cards.toString());
                    	Log.d("parsing_tar","TV Card add ID: " + cards.toString());
                    	cards.setLength(0);
                    	
                    	while(line.charAt(i) != '<')
                    	{
                    		
                    		cards.append(line.charAt(i));
                    		i++;
                    	}
                    	applicationData.addTVSubCard(cards.toString());
                    	Log.d("parsing_tar", "TV Card add Number: " + cards.toString());
                    	cards.setLength(0);
                    	
                    	
                    	
                    	flagCards = false;
                	
                	}
                    if(flagCoast)
                    {
                    	Log.d("parsing","in flagCoast");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		coast.append(line.charAt(i));
                    		i++;
                    	}
                    	
                    	flagCoast = false;
                    	Coast = coast.toString();
                    	Log.d("parsing","Coast: " + Coast);
                    }
                    
                    // Package table: each row adds four entries with addTVSub (name, cost, id and
                    // checked flag) until a line containing "</tbody>".
                    if(flagSubs)
                    {
                    	Log.d("parsing_tvSubs","in flagSubs");
                    	while(true) // разбираем строки таблицы пакетов до конца таблицы
                    	{
	                    	while(!(line.contains("text-align:center") || line.contains("</tbody>")))
	                    	{
	                    		Log.d("parsing","in flagSubs line=" + line);
	                    		line = reader.readLine();
	                    	}
	                    	if(line.contains("</tbody>"))
	                    	{
	                    		break;
	                    	}
	                    	Log.d("parsing","TV Subs str start: " + line);
	                    	i = 0;
	                    	while(line.charAt(i) != '>')
	                    	{
	                    		i++;
	                    	}
	                    	i++;
	                    	while(line.charAt(i) != '<')
	                    	{
	                    		// The name may run to the end of the line with no closing tag, so
	                    		// the copy stops at the last index instead of reading past it.
	                    		if( i == (line.length() - 1))
	                    			break;
	                    		tarr.append(line.charAt(i));
	                    		Log.d("parsing","Add symb: " + tarr.toString() + " i= " + i + " line= " + line.length());
	                    		i++;
	                    		
	                    	}
	                    	if(line.charAt(i) != '<') // имя идёт до конца строки
	                    		tarr.append(line.charAt(i));
	                    	
	                    	Log.d("parsing_tar", "Tar sub add name: " + tarr.toString());
	                    	applicationData.addTVSub(tarr.toString());
	                    	tarr.setLength(0);
	                    	line = reader.readLine();
	                    	// The cost comes from the next line marked "text-align:center",
	                    	// skipping any lines in between.
	                    	while(!line.contains("text-align:center"))
	                    	{
	                    		Log.d("parsing","in flagSubs line=" + line);
	                    		line = reader.readLine();
	                    	}
	                    	i = 0;
	                    	while(line.charAt(i) != '>')
	                    	{
	                    		i++;
	                    	}
	                    	i++;
	                    	while(line.charAt(i) != '<')
	                    	{
	                    		tarr.append(line.charAt(i));
	                    		i++;
	                    	}
	                    	applicationData.addTVSub(tarr.toString());
	                    	Log.d("parsing_tar", "TV Subs add coast: " + tarr.toString());
	                    	tarr.setLength(0);
	                    	
	                    	line = reader.readLine();
	                    	// The package id is the text between the first two double quotes of
	                    	// the first later line containing "value=".
	                    	while(!line.contains("value="))
	                    	{
	                    		
	                    		line = reader.readLine();
	                    	}
	                    	
	                    	i = 0;
	                		while(line.charAt(i) != '"')
	                		{
	                			i++;
	                		}
	                		i++;
	                		while(line.charAt(i) != '"')
	                		{
	                			tarr.append(line.charAt(i));
	                			i++;
	                		}
	                		
	                		applicationData.addTVSub(tarr.toString());
	                		Log.d("parsing_tar", "TV Subs add id: " + tarr.toString());
	                		tarr.setLength(0);
	                		
	                		if(line.contains("\"checked\"")) // определение уже установленного абонемента
	                		{
	                			applicationData.addTVSub("1");
	                			Log.d("parsing_tar", "TV Subs add checked");
	                		}
	                		else
	                		{
	                			applicationData.addTVSub("0");
	                			Log.d("parsing_tar", "TV Subs add unchecked");
	                		}
	                    	
	                    	// Clearing the flag has no effect until the while(true) walk reaches
	                    	// "</tbody>".
	                    	flagSubs = false;
                    	}
                    }
                                     
                    // Each marker only sets a flag; the line after it is the one parsed.
                    if(line.contains("<td>Общая абонентская плата за ТВ</td>"))  // общая плата за ТВ
                    {
                    	flagCoast = true;
                    }
                    
                    if(line.contains("Описание пакета"))
                    {
                    	flagSubs = true;
                    }
                    
                    if(line.contains("Текущие подключенные пакеты"))
                    {
                    	flagCurrentSubs = true;
                    }
                    
                    if(line.contains("для Ваших карт доступа"))
                    {
                    	flagCards = true;
                    }
                    
                	
                    // Same new-tariff extraction as in RequestTask; here newTariff is not passed
                    // to the next screen.
                    if(line.contains("Вы перейдете на новый")) // определение тарифа куда можно перейти
                    {
                    	Log.d("parsing_tar", "in flagNewTar line= " + line);
                    	line = line.replace("Вы перейдете на новый","Новый");
                    	line = line.replace("следующего","след.");
                    	newTar.append(line);
                    	for(i = 0; i < 3; i++)
                    	{
                    		line = reader.readLine();
                    	}
                    	newTar.append(" ");
                    	i = 0;
	                	while(line.charAt(i) != '>')
	                	{
	                		i++;
	                	}
	                	i++;
	                	while(line.charAt(i) != '<')
	                	{
	                		newTar.append(line.charAt(i));
	                		i++;
	                	}
                    	newTariff = newTar.toString();
                    	newTariff = newTariff.replace("руб. ","р.");
                    	newTariff = newTariff.replace(".0000 "," ");
                    	newTariff = newTariff.trim();
                    	Log.d("parsing_tar", "newTariff= " + newTariff);
                    }
                    
                    // As in the tariff parser, rows already stored stay in ApplicationData when
                    // this marker is found.
                    if(line.contains("Услуга недоступна"))
                    {
                    	Log.d("mm_parsing", "Change faild! line:" + line);
                    	return false;
                    }
                    
                	sb.append(line).append("\n");
                    

                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }finally{
                try{
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }   
    }
    /**
     * GETs the root page with the session cookie, extracts name, balance and tariff in
     * convertStreamToString, and in onPostExecute stores them in ApplicationData and redraws the
     * header through updateInfo, or shows the error dialog if no tariff was found.
     */
    class RefreshTask extends AsyncTask<String, String, String> { //Асинхронный таск для получения информации с сайта
    	/**
    	 * Written in the background by the parser and read in onPostExecute; each stays null when
    	 * its marker is not found.
    	 */
    	private String Balance;
    	private String Tariff;
    	private String Username;
        @Override
        protected String doInBackground(String... params) {

            try {
                    //our get request
            		DefaultHttpClient hc=new DefaultHttpClient();
            		HttpGet getMethod=new HttpGet(params[0]); 
            		getMethod.addHeader("Cookie", "PHPSESSID=" + cookies);
            		HttpResponse response=hc.execute(getMethod);
            		// The parser fills Balance, Tariff and Username as it reads; onPostExecute
            		// reads those fields, not the returned text.
            		responseSt = convertStreamToString(response.getEntity().getContent()); //ответ

                    
            } catch (Exception e) {
            	System.out.println("Exp="+e);
            }
            return null;
        }

        //после выполнения
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if(Tariff == null) // страница не получена: прежние данные остаются
            {
            	new AlertDialog.Builder(MainMenuActivity.this)
                .setTitle(R.string.tc_ErrTitle)
                .setMessage(R.string.tc_ErrNotAvailable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {}})
                .show();
            	return;
            }
            // Balance and Username are stored even if null, as long as the tariff was found.
            applicationData.setTariff(Tariff);
            applicationData.setBalance(Balance);
            applicationData.setUserName(Username);
            // Re-reads the values just stored, so the header shows the refreshed data unless the
            // mode is 3.
            updateInfo();
        }

        //перед выполнением
        @Override
        protected void onPreExecute() {
        	dialog = new ProgressDialog(MainMenuActivity.this);
        	dialog.setMessage("Loading...");
        	dialog.setIndeterminate(true);
        	dialog.setCancelable(true);
        	dialog.show();
            super.onPreExecute();
        }
        
        //выполнение
        public String convertStreamToString(InputStream is) {
        	// Reads lines until the tariff value. Name and balance each come from the line right
        	// after their marker, and the line after the tariff marker ends the loop; the lines
        	// read before that are collected into sb.
        	String line = null;
        	int i;
        	boolean flagName = false;
        	boolean flagBalance = false;
        	boolean flagTariff = false;
        	StringBuffer username = new StringBuffer();
        	StringBuffer balance = new StringBuffer();
        	StringBuffer tariff = new StringBuffer();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            try {
                Log.d("parsing", "Parsing started..");
                while ((line = reader.readLine()) != null) {
                	
                	
                    // The text between the first '>' and the next '<' of the line after the name
                    // marker becomes Username.
                    if(flagName)
                    {
                    	Log.d("parsing","in flagName");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		username.append(line.charAt(i));
                    		i++;
                    	}
                    	
                    	flagName = false;
                    	Username = username.toString();
                    	Log.d("parsing","Username: " + Username);
                    }
                    if(flagBalance)
                    {
                    	Log.d("parsing","in flagBalance");
                    	i = 0;
                    	while(line.charAt(i) != '>')
                    	{
                    		i++;
                    	}
                    	i++;
                    	while(line.charAt(i) != '<')
                    	{
                    		balance.append(line.charAt(i));
                    		i++;
                    	}
                    	// Example: `<td>42.50</td>` gives "42.50", stored as "42.50p.".
                    	balance.append("p.");
                    	
                    	flagBalance = false;
                    	Balance = balance.toString();
                    	Log.d("parsing","Balance: " + Balance);
                    }
                    // Until a tariff marker is seen, each line is only checked for markers,
                    // appended to sb and skipped with continue, so the break below is reached only
                    // after the tariff line.
                    if(!flagTariff)
                    {
	                    if(line.contains("ФИО"))
	                    {
	                    	flagName = true;
	                    }
	                    
	                    if(line.contains("Баланс"))
	                    {
	                    	flagBalance = true;
	                    }
	                    // Either of two captions starts the tariff; the marker line itself is
	                    // still appended before continue.
	                    if(line.contains("Текущий тариф") || line.contains("Тариф на телефон"))	                    	
	                    {
	                    	flagTariff = true;
	                    }
	                    sb.append(line).append("\n");
	                    continue;
                    }
                    else
                    {
                    	Log.d("parsing","in flagTariff");
	                	i = 0;
	                	while(line.charAt(i) != '>')
	                	{
	                		i++;
	                	}
	                	i++;
	                	while(line.charAt(i) != '<')
	                	{
	                		tariff.append(line.charAt(i));
	                		i++;
	                	}
                    	Tariff = tariff.toString();
                    	// Drops the leading "Телефония " word, so a telephony tariff is shown by
                    	// its name alone.
                    	Tariff = Tariff.replace("Телефония ","");
                    	Log.d("parsing","Tariff: " + Tariff);
                    }
                    break; // после строки тарифа разбор закончен
                }
                reader.reset();
            }
            catch (IOException e) {
                e.printStackTrace();
            }finally{
                try{
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returns the lines read before the tariff line, each followed by a newline.
            return sb.toString();
        }   
    }
}
