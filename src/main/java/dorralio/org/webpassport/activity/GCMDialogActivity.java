package dorralio.org.webpassport.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.mwallet.helapay.MainActivity;
import pro.mwallet.helapay.R;

import dorralio.org.webpassport.BaseConstants;

public class GCMDialogActivity extends Activity implements BaseConstants {
	private static final String LOG_TAG = "com.example.webpassport";

	private String message;

	private String time;
	/**
	 * Key of the shown push, from the "ts" extra, or "" when absent; it is set as the tag of each
	 * button that clears the push from history.
	 */
	private String ts;
	private TextView messageTxt;
	private Button toAppBtn;
	private Button payBtn;
	private Button closeBtn;
	private Button cancelP2PBtn;
	private Button confirmBtn;
	private Button cancelP2PInvoiceBtn;
	private Button payP2PInvoiceBtn;

	private Button laterBtn;
	private Context context;

	public int dialogWidth;
	private int notificationId;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale must be applied before setContentView so the layout and its strings load in
		// the stored language; "ru" is used when none is saved.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		String languageToLoad  = sharedPref.getString("applang", "ru");
		Locale locale = new Locale(languageToLoad); 
		Log.d(LOG_TAG,languageToLoad);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config,getResources().getDisplayMetrics());
		// requestWindowFeature has to run before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Bundle ext;

		// A fresh start reads the launching intent's extras, while a re-created one reads the
		// saved state, which onSaveInstanceState filled with those same extras.
		if (savedInstanceState == null) {
			if (getIntent() != null) {
				ext = getIntent().getExtras();
			}
			else {
				ext = savedInstanceState;
			}
		}
		else {
			ext = savedInstanceState;
		}
		ts = ext.getString("ts", "");
		// A push with no type finishes at once, before any layout is set, so none of the view
		// lookups below run.
		if (ext.getString("type", "").equals("")) {
			finish();
			return;
		}
		else {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			// The dialog takes 99% of the screen width, truncated: a 1080 px wide screen gives
			// (int) 1069.2 = 1069 px, with height wrapping the content.
			int screenWidth = (int) (width * 0.99);
			setContentView(R.layout.activity_gcm_dialog);
			getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		}

		// The message text and notification id are read apart from ext, under their own "bundle_"
		// keys, with 0 as the default id.
		if (savedInstanceState == null) {
			if (getIntent() != null) {
				message = getIntent().getStringExtra("bundle_message");
				notificationId = getIntent().getIntExtra("bundle_notification_id", 0);
			}
		}
		else {
			message = savedInstanceState.getString("bundle_message");
			notificationId = savedInstanceState.getInt("bundle_notification_id");
		}
		// Both p2p kinds fill in time, card number and card brand logo; a cardtype other than
		// visa, mastercard or discover leaves the logo as the layout sets it.
		if(ext.getString("type", "").equals("p2p")|| ext.getString("type", "").equals("p2p3D")){ 
			Log.d(LOG_TAG,ext.toString());
			((TextView) findViewById(R.id.time)).setText(ext.getString("time"));
			String card = ext.getString("card");
			// Widens the masked part of the card number, e.g. "1234****5678" becomes "1234**  ****
			// ****  5678".
			String cardNumber = card.replace("****","**  ****  ****  ");
			((TextView) findViewById(R.id.cardNum)).setText(cardNumber);
			if(ext.getString("cardtype","").equals("visa")){
				((ImageView) findViewById(R.id.cardType)).setImageResource(R.drawable.logo_visa_w);
			}else if(ext.getString("cardtype","").equals("mastercard")){
				((ImageView) findViewById(R.id.cardType)).setImageResource(R.drawable.logo_mastercard);
			}else if(ext.getString("cardtype","").equals("discover")){
				((ImageView) findViewById(R.id.cardType)).setImageResource(R.drawable.logo_discover);
			}}
		messageTxt = (TextView) findViewById(R.id.message_text_n);
		toAppBtn=(Button) findViewById(R.id.toApp_btn);
		toAppBtn.setTag(ts);
		payBtn=(Button) findViewById(R.id.pay_btn);
		payBtn.setTag(ts);
		laterBtn=(Button) findViewById(R.id.later_btn);
		closeBtn=(Button) findViewById(R.id.close_btn);
		cancelP2PBtn=(Button) findViewById(R.id.cancel_btn);
		cancelP2PBtn.setTag(ts);
		cancelP2PInvoiceBtn=(Button) findViewById(R.id.p2pcancel_btn);
		cancelP2PInvoiceBtn.setTag(ts);
		payP2PInvoiceBtn=(Button) findViewById(R.id.p2ppay_btn);
		payP2PInvoiceBtn.setTag(ts);
		confirmBtn=(Button) findViewById(R.id.confirm_btn);
		confirmBtn.setTag(ts);
		// Close only finishes, without touching the push history or notification.
		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();}
		});
		cancelP2PBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updatePushHistory((String)v.getTag());
				finish();}
		});
		LinearLayout layout=(LinearLayout) findViewById(R.id.btns_layout); 
		// Each type shows its own button pair and icon: info and p2p show go-to-app and close,
		// invoice shows pay and later, p2p3D shows confirm and cancel, p2p.invoice shows p2p pay
		// and p2p cancel. Both p2p and p2p3D also show the type row, and any other type makes none
		// of these views visible here.
		if(ext.getString("type", "").equals("info")){
			((LinearLayout) findViewById(R.id.toApp_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.close_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.info_icon)).setVisibility(View.VISIBLE);
		}else if(ext.getString("type", "").equals("invoice")){
			((LinearLayout) findViewById(R.id.pay_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.later_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.invoice_icon)).setVisibility(View.VISIBLE);
		}else if(ext.getString("type", "").equals("p2p3D")){
			((LinearLayout) findViewById(R.id.confirm_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.cancel_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.p2p_icon)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.type_latyout)).setVisibility(View.VISIBLE);
		}else if(ext.getString("type", "").equals("p2p.invoice")){
			((LinearLayout) findViewById(R.id.p2ppay_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.p2pcancel_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.p2p_icon)).setVisibility(View.VISIBLE);
		}else if(ext.getString("type", "").equals("p2p")){
			((LinearLayout) findViewById(R.id.toApp_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.close_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.p2p_icon)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.type_latyout)).setVisibility(View.VISIBLE);
		}
		payBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ext.getString("type", "").equals("invoice")){
					updatePushHistory((String)v.getTag());
					Intent buyTok = new Intent("android.intent.action.VIEW", Uri.parse("news://pay-"+ext.getString("token")));
					startActivity(buyTok);
					finish();
				}
			}
		});
		payP2PInvoiceBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG,ext.toString());
				if(ext.getString("type", "").equals("p2p.invoice")){
					Log.d(LOG_TAG, ext.toString());
					Intent buyTok = new Intent("android.intent.action.VIEW", Uri.parse("news://p2pinvoice-"
							+ext.getString("data")));
					startActivity(buyTok);
					updatePushHistory((String)v.getTag());
					finish();
				}
			}
		});
		confirmBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String urlP2Pconfirm = "";
				if(ext.getString("type", "").equals("p2p3D")){
					urlP2Pconfirm = ext.getString("url");
				}
				Intent checkTok = new Intent("android.intent.action.VIEW", Uri.parse("news://p2purl-"+  urlP2Pconfirm));
				startActivity(checkTok);
				updatePushHistory((String)v.getTag());
				finish();
			}
		});
		// Later finishes without updating history, so the push and its notification remain.
		laterBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		cancelP2PInvoiceBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updatePushHistory((String)v.getTag());
				finish();}
		});
		toAppBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG,ext.toString());
				if(ext.getString("other", "").equals("tagwayPaymentSuccess")){
					Intent startMain = new Intent("android.intent.action.VIEW", Uri.parse("news://"+ ext.getString("other")));
					startActivity(startMain);
				}else{
					startActivity(new Intent(GCMDialogActivity.this, MainActivity.class));
				}
				updatePushHistory((String)v.getTag());
				finish();

			}
		});
		// Runs after all views are bound, because update writes into messageTxt.
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// Only the message and id are refreshed here; everything else is rebuilt by the
			// recreate that follows.
			message = intent.getStringExtra("bundle_message");
			notificationId = intent.getIntExtra("bundle_notification_id", 0);

			update();
			// The new push replaces the shown one: onCreate runs again on its extras, so the
			// buttons, their tags and the layouts follow its type.
			setIntent(intent);
			recreate();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A re-created dialog reads the push from the saved state.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void update() {
		// A null message shows as empty text.
		messageTxt.setText(Strings.nullToEmpty(message));
		disableFinishOnTouchOutside();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void disableFinishOnTouchOutside() {
		// setFinishOnTouchOutside exists from API 11 on, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
	}

	// Removes the handled push from the stored history and refreshes or clears the notification
	private void updatePushHistory(String ts){
		// The notification tag is the application's label, the same tag used by notify below.
		context = getApplicationContext();
		String appName =  (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray history = new JSONArray();
		JSONArray remaining = new JSONArray();
		try {
			String pushHistory = mPrefs.getString("push","");
			// An empty or missing "push" preference means an empty history.
			if (pushHistory.equals("")) {
				history = new JSONArray();
			}
			else {
				history = new JSONArray(pushHistory);
			}
			// Copies every entry that does not match the key. p2p3D entries compare their url,
			// invoice entries their token, and all others their ts. An entry missing its key field
			// throws inside the inner try and is not copied.
			for (int i = 0; i < history.length(); i++) {
				try {
					JSONObject pushItem = history.getJSONObject(i);
					String type = pushItem.getString("type");
					if (type.equals("p2p3D")) {
						String url = pushItem.getString("url");
						if(!url.equals(ts)){
							remaining.put(pushItem);
						}
					}
					else if (type.equals("invoice")) {
						String token = pushItem.getString("token");
						if(!token.equals(ts)){
							remaining.put(pushItem);
						}
					}
					else {
						String timeStamp = pushItem.getString("ts");
						if(!timeStamp.equals(ts)){
							remaining.put(pushItem);
						}
					}
				}
				catch (org.json.JSONException e) {}
			}
			Log.d(LOG_TAG,"pushhandleractivity");
			Log.d(LOG_TAG,"+++++++"+remaining);
			// With entries left, e.g. 3 stored and 1 matched, the two survivors are written back
			// and the notification text becomes the new_notifications string followed by "2".
			if (remaining.length() > 0) {
				mPrefs.edit().putString("push",remaining.toString()).commit();
				Log.e(LOG_TAG, "updatedPush.length(): " + remaining.length());
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder mBuilder =MainActivity.getNotification();
				String textMess=context.getString(R.string.new_notifications)+remaining.length();
				Log.d(LOG_TAG,textMess);
				mBuilder.setContentText(textMess);
				// Defaults are cleared so the refreshed notification does not replay sound or
				// vibration.
				mBuilder.setDefaults(0);
				// Reposting with the same tag and id 1 replaces the existing summary notification
				// instead of adding a new one.
				mNotificationManager.notify(appName, 1, mBuilder.build());
			} else {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// An empty history cancels every notification of the app and stores "" so the next
				// read starts empty.
				manager.cancelAll();
				mPrefs.edit().putString("push","").commit();

			}
			Log.d(LOG_TAG,mPrefs.getString("push",""));

		} catch (JSONException e) {
			String stackTrace = Log.getStackTraceString(e);
			Log.d(LOG_TAG,stackTrace);
		}catch (Exception e) {
			String stackTrace = Log.getStackTraceString(e);
			Log.d(LOG_TAG,"exception "+stackTrace);
		}
	}
}
