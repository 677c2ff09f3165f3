/*
 * Tests GCMDialogActivity, which shows one push passed as string extras and acts on its buttons.
 * The type extra decides which layouts are visible. Pay, confirm, to-app and cancel finish the
 * dialog, remove the handled entry from the "push" array and post the summary with the new count;
 * later and close only finish. Tests that expect a summary run MainActivity first for its builder.
 * The applang preference, read when a dialog is created, picks the language of the labels.
 */
package dorralio.org.webpassport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import pro.mwallet.helapay.MainActivity;
import pro.mwallet.helapay.R;

@RunWith(RobolectricTestRunner.class)
public class GCMDialogActivityTest {

	/**
	 * The ts values here differ from the ts extras some dialogs receive, which lets the tests show
	 * which stored entry a button removes.
	 */
	static final String INVOICE = "{type:'invoice',ts:'10',token:'INV-1'}";
	static final String P2P3D = "{type:'p2p3D',ts:'11',url:'acs.example/3ds/7'}";
	static final String P2P_INVOICE = "{type:'p2p.invoice',ts:'12',data:'REQ-9'}";
	static final String INFO = "{type:'info',ts:'13'}";
	static final String P2P = "{type:'p2p',ts:'14'}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Opens the dialog as a push would, with the given extras as name, value pairs. */
	private ActivityController<GCMDialogActivity> dialog(String... extras) {
		Intent intent = new Intent(app, GCMDialogActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(GCMDialogActivity.class, intent).setup();
	}

	private void store(String... entries) {
		prefs.edit().putString("push", "[" + String.join(",", entries) + "]").commit();
	}

	private static String text(GCMDialogActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(GCMDialogActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String stored() throws Exception {
		String push = prefs.getString("push", "");
		// Reparsing and printing the array makes comparisons ignore the lenient quoting of the
		// constants; an empty preference gives "".
		return push.isEmpty() ? "" : new JSONArray(push).toString();
	}

	private String summary() {
		Notification notification = notifications.getNotification(app.getString(R.string.app_name), 1);
		return notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void dialogShowsThePushInTheChosenLanguage() {
		// With no applang preference stored, the labels use the default language rather than
		// English.
		GCMDialogActivity activity = dialog("type", "p2p3D", "ts", "1", "bundle_message", "Confirm 50", "time", "12:03",
				"card", "5500****0004", "cardtype", "mastercard", "url", "u").get();

		assertEquals("Confirm 50", text(activity, R.id.message_text_n));
		assertEquals("5500**  ****  ****  0004", text(activity, R.id.cardNum));
		assertEquals("12:03", text(activity, R.id.time));
		assertEquals(R.drawable.logo_mastercard,
				shadowOf(((ImageView) activity.findViewById(R.id.cardType)).getDrawable())
						.getCreatedFromResId());
		assertTrue(shown(activity, R.id.type_latyout) && shown(activity, R.id.p2p_icon)
				&& shown(activity, R.id.confirm_layout) && shown(activity, R.id.cancel_layout));
		// A p2p3D push hides the to-app, pay and invoice views and shows the card row, confirm and
		// cancel.
		assertEquals(View.GONE, activity.findViewById(R.id.toApp_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pay_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.invoice_icon).getVisibility());
		assertEquals("Подтвердить", text(activity, R.id.confirm_btn));

		// The preference is read when the dialog is created, so only dialogs built after this line
		// use English labels.
		prefs.edit().putString("applang", "en").commit();
		activity = dialog("type", "invoice", "ts", "2", "bundle_message", "Shop bill").get();
		assertTrue(shown(activity, R.id.pay_layout) && shown(activity, R.id.later_layout)
				&& shown(activity, R.id.invoice_icon));
		assertEquals(View.GONE, activity.findViewById(R.id.type_latyout).getVisibility());
		assertEquals("Pay", text(activity, R.id.pay_btn));
	}

	private Intent click(GCMDialogActivity activity, int button) {
		activity.findViewById(button).performClick();
		// Every button tested finishes the dialog; the next started intent is null when the button
		// starts nothing.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void payAndConfirmOpenTheirLinksAndRemoveTheHandledEntry() throws Exception {
		// English is set so the summary text can be compared as "New notifications: N".
		prefs.edit().putString("applang", "en").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		store(INVOICE, P2P3D, P2P_INVOICE, INFO);

		// The ts extra repeats the token rather than the stored ts, yet the stored invoice entry
		// is the one removed, leaving 3 of 4.
		Intent started = click(dialog("type", "invoice", "ts", "INV-1", "token", "INV-1").get(), R.id.pay_btn);
		assertEquals("news://pay-INV-1", started.getDataString());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("New notifications: 3", summary());

		started = click(dialog("type", "p2p3D", "ts", "acs.example/3ds/7", "url", "acs.example/3ds/7", "card", "5500****0004")
				.get(), R.id.confirm_btn);
		assertEquals("news://p2purl-acs.example/3ds/7", started.getDataString());
		assertEquals("New notifications: 2", summary());

		started = click(dialog("type", "p2p.invoice", "ts", "12", "data", "REQ-9").get(), R.id.p2ppay_btn);
		assertEquals("news://p2pinvoice-REQ-9", started.getDataString());
		// After the three actions only the info entry remains, so the summary counts 1.
		assertEquals(new JSONArray("[" + INFO + "]").toString(), stored());
		assertEquals("New notifications: 1", summary());
	}

	@Test
	public void toAppOpensTheAppOrThePaymentSuccessLink() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		store(INFO, P2P, INVOICE);

		Intent started = click(dialog("type", "info", "ts", "13").get(), R.id.toApp_btn);
		// An info push without an "other" extra opens MainActivity by its class.
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		// With an "other" extra the to-app button opens a link built from that value instead.
		started = click(dialog("type", "p2p", "ts", "14", "card", "4111****1111", "other", "tagwayPaymentSuccess").get(),
				R.id.toApp_btn);
		assertEquals("news://tagwayPaymentSuccess", started.getDataString());
		// Both the info and the p2p entries are removed, leaving only the invoice.
		assertEquals(new JSONArray("[" + INVOICE + "]").toString(), stored());
	}

	@Test
	public void cancelRemovesTheEntryAndTheLastOneClearsAll() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		store(P2P3D, P2P_INVOICE);

		// Cancel starts no activity but still removes the p2p3D entry.
		assertNull(click(dialog("type", "p2p3D", "ts", "acs.example/3ds/7", "card", "5500****0004").get(), R.id.cancel_btn));
		assertEquals(new JSONArray("[" + P2P_INVOICE + "]").toString(), stored());

		click(dialog("type", "p2p.invoice", "ts", "12").get(), R.id.p2pcancel_btn);
		// Removing the last entry writes an empty string and clears every notification.
		assertEquals("", stored());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void aDialogWithoutTypeFinishesAtOnce() {
		// Without a type extra the dialog finishes during setup, before any button is used.
		assertTrue(dialog("ts", "13", "bundle_message", "no type").get().isFinishing());
	}

	@Test
	public void laterAndCloseChangeNothingStored() throws Exception {
		// No MainActivity runs here, as nothing in storage is expected to change.
		store(INVOICE, INFO);
		String before = stored();

		click(dialog("type", "invoice", "ts", "INV-1", "token", "INV-1").get(), R.id.later_btn);
		click(dialog("type", "info", "ts", "13").get(), R.id.close_btn);

		assertEquals(before, stored());
	}

	@Test
	public void aRecreatedDialogKeepsItsPushAndANewPushReplacesIt() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		store(INFO, INVOICE);
		ActivityController<GCMDialogActivity> controller = dialog("type", "info", "ts", "13", "bundle_message", "first");

		// Recreation keeps the original intent, so the same push and layouts return and the dialog
		// stays open.
		controller.recreate();
		assertEquals("first", text(controller.get(), R.id.message_text_n));
		assertTrue(shown(controller.get(), R.id.toApp_layout) && !controller.get().isFinishing());

		// The new intent replaces the shown push: the invoice layout replaces the info layout, and
		// pay removes the invoice entry.
		controller.newIntent(new Intent().putExtra("type", "invoice").putExtra("ts", "INV-1")
				.putExtra("token", "INV-1").putExtra("bundle_message", "second"));
		// The main looper is idled so the work posted for the new intent runs before the views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		GCMDialogActivity activity = controller.get();
		assertEquals("second", text(activity, R.id.message_text_n));
		assertEquals(View.GONE, activity.findViewById(R.id.toApp_layout).getVisibility());
		assertEquals("news://pay-INV-1", click(activity, R.id.pay_btn).getDataString());
		assertEquals(new JSONArray("[" + INFO + "]").toString(), stored());
	}
}
