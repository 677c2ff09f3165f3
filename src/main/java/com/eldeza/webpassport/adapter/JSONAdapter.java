/*
 * Binds an array of push entries to list rows. Each row is inflated from notification_list_item or
 * reused, all optional sections are hidden, and then the sections for the entry's "type" are
 * shown. The row is tagged with the entry's "ts", which NotificationListActivity reads back to
 * find the entry to remove. Action buttons are tagged with the field their click handler turns
 * into a link.
 */
package com.eldeza.webpassport.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.mwallet.helapay.R;

public class JSONAdapter extends BaseAdapter implements ListAdapter {

	private static final String TAG = "com.eldeza.webpassport";

	/**
	 * Held as passed, not copied; the activity supplies the layout inflater.
	 */
	private final JSONArray jsonArray;
	private final Activity activity;

	/**
	 * Overwritten on every getView, so these hold the views of the row bound most recently.
	 */
	private Button laterBtn;
	private Button payBtn;
	private Button toAppBtn;
	private Button cancelBtn;
	private Button confirmBtn;
	private Button closeBtn;
	private Button cancelP2PInvoiceBtn;
	private Button payP2pInvoiceBtn;

	/**
	 * The asserts only run when assertions are enabled; getCount and getItem guard against null
	 * anyway.
	 */
	public JSONAdapter(Activity activity, JSONArray jsonArray) {
		assert activity != null;
		assert jsonArray != null;

		this.jsonArray = jsonArray;
		this.activity = activity;

	}

	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject returns null for a position out of range or an entry that is not an
		// object.
		return jsonArray == null ? null : jsonArray.optJSONObject(position);

	}

	@Override
	public long getItemId(int position) {
		JSONObject jsonObject = getItem(position);
		// An entry without "id" gives 0.
		return jsonObject.optLong("id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the visibility and tags of the entry it showed before, which is why
		// every optional section is set to GONE below before the current type is applied.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.notification_list_item, null);
		}

		Log.d(TAG, "-----------------------------------------------");

		LinearLayout toAppLayout = (LinearLayout) convertView.findViewById(R.id.n_toApp_layout);
		toAppLayout.setVisibility(View.GONE);

		LinearLayout closeLayout = (LinearLayout) convertView.findViewById(R.id.n_close_layout);
		closeLayout.setVisibility(View.GONE);

		LinearLayout payLayout = (LinearLayout) convertView.findViewById(R.id.n_pay_layout);
		payLayout.setVisibility(View.GONE);

		LinearLayout laterLayout = (LinearLayout) convertView.findViewById(R.id.n_later_layout);
		laterLayout.setVisibility(View.GONE);

		LinearLayout confirmLayout = (LinearLayout) convertView.findViewById(R.id.n_confirm_layout);
		confirmLayout.setVisibility(View.GONE);

		LinearLayout cancelLayout = (LinearLayout) convertView.findViewById(R.id.n_cancel_layout);
		cancelLayout.setVisibility(View.GONE);

		LinearLayout typeLayout = (LinearLayout) convertView.findViewById(R.id.n_type_latyout);
		typeLayout.setVisibility(View.GONE);

		LinearLayout payp2pinvoiceLayout = (LinearLayout) convertView.findViewById(R.id.n_p2ppay_layout);
		payp2pinvoiceLayout.setVisibility(View.GONE);

		LinearLayout p2pinvoiceCancelLayout = (LinearLayout) convertView.findViewById(R.id.n_p2pcancel_layout);
		p2pinvoiceCancelLayout.setVisibility(View.GONE);

		ImageView p2pIcon = (ImageView) convertView.findViewById(R.id.n_p2p_icon);
		p2pIcon.setVisibility(View.GONE);

		ImageView invoiceIcon = (ImageView) convertView.findViewById(R.id.n_invoice_icon);
		invoiceIcon.setVisibility(View.GONE);

		ImageView infoIcon = (ImageView) convertView.findViewById(R.id.n_info_icon);
		infoIcon.setVisibility(View.GONE);

		TextView msg = (TextView) convertView.findViewById(R.id.item_msg);
		TextView time = (TextView) convertView.findViewById(R.id.itemm_time);
		TextView date = (TextView) convertView.findViewById(R.id.itemm_date);
		toAppBtn = (Button) convertView.findViewById(R.id.item_toApp_btn);
		payBtn = (Button) convertView.findViewById(R.id.item_pay_btn);
		laterBtn = (Button) convertView.findViewById(R.id.item_later_btn);
		cancelBtn = (Button) convertView.findViewById(R.id.item_cancel_btn);
		confirmBtn = (Button) convertView.findViewById(R.id.item_confirm_btn);
		cancelP2PInvoiceBtn = (Button) convertView.findViewById(R.id.item_cancelp2pinvoice_btn);
		payP2pInvoiceBtn = (Button) convertView.findViewById(R.id.item_pay_p2pinvoice_btn);

		JSONObject json_data = getItem(position);
		try {
			if (json_data != null) {
				// The row tag that getSelectedItemTag reads to identify this entry. A missing "ts"
				// throws here, leaving the row blank.
				convertView.setTag(json_data.getString("ts"));

				Log.d(TAG, json_data.toString());

				// Types other than the five checked show no action section but still get their
				// text and date filled in below.
				if (json_data.getString("type").equals("info")) {
					Log.d(TAG, "tepe = info");
					toAppLayout = (LinearLayout) convertView.findViewById(R.id.n_toApp_layout);
					toAppLayout.setVisibility(View.VISIBLE);

					closeLayout = (LinearLayout) convertView.findViewById(R.id.n_close_layout);
					closeLayout.setVisibility(View.VISIBLE);

					infoIcon = (ImageView) convertView.findViewById(R.id.n_info_icon);
					infoIcon.setVisibility(View.VISIBLE);

					toAppBtn.setTag(json_data.getString("ts"));
				} else if (json_data.getString("type").equals("invoice")) {
					Log.d(TAG, "tepe = invoice");

					payLayout = (LinearLayout) convertView.findViewById(R.id.n_pay_layout);
					payLayout.setVisibility(View.VISIBLE);

					laterLayout = (LinearLayout) convertView.findViewById(R.id.n_later_layout);
					laterLayout.setVisibility(View.VISIBLE);

					invoiceIcon = (ImageView) convertView.findViewById(R.id.n_invoice_icon);
					invoiceIcon.setVisibility(View.VISIBLE);

					payBtn.setTag(json_data.getString("token"));
				} else if (json_data.getString("type").equals("p2p3D")) {
					Log.d(TAG, "tepe = p2p3D");

					confirmLayout = (LinearLayout) convertView.findViewById(R.id.n_confirm_layout);
					confirmLayout.setVisibility(View.VISIBLE);

					cancelLayout = (LinearLayout) convertView.findViewById(R.id.n_cancel_layout);
					cancelLayout.setVisibility(View.VISIBLE);

					p2pIcon = (ImageView) convertView.findViewById(R.id.n_p2p_icon);
					p2pIcon.setVisibility(View.VISIBLE);

					typeLayout = (LinearLayout) convertView.findViewById(R.id.n_type_latyout);
					typeLayout.setVisibility(View.VISIBLE);

					confirmBtn.setTag(json_data.getString("url"));
				} else if (json_data.getString("type").equals("p2p.invoice")) {
					Log.d(TAG, "tepe = p2p.invoice");

					payp2pinvoiceLayout = (LinearLayout) convertView.findViewById(R.id.n_p2ppay_layout);
					payp2pinvoiceLayout.setVisibility(View.VISIBLE);

					p2pinvoiceCancelLayout = (LinearLayout) convertView.findViewById(R.id.n_p2pcancel_layout);
					p2pinvoiceCancelLayout.setVisibility(View.VISIBLE);

					p2pIcon = (ImageView) convertView.findViewById(R.id.n_p2p_icon);
					p2pIcon.setVisibility(View.VISIBLE);
					payP2pInvoiceBtn.setTag(json_data.getString("data"));
				} else if (json_data.getString("type").equals("p2p")) {
					// A p2p entry shows the same actions as info, plus the type section and card
					// details.
					Log.d(TAG, "tepe = p2p");
					toAppLayout = (LinearLayout) convertView.findViewById(R.id.n_toApp_layout);
					toAppLayout.setVisibility(View.VISIBLE);

					closeLayout = (LinearLayout) convertView.findViewById(R.id.n_close_layout);
					closeLayout.setVisibility(View.VISIBLE);

					p2pIcon = (ImageView) convertView.findViewById(R.id.n_p2p_icon);
					p2pIcon.setVisibility(View.VISIBLE);

					typeLayout = (LinearLayout) convertView.findViewById(R.id.n_type_latyout);
					typeLayout.setVisibility(View.VISIBLE);
				}

				Log.d(TAG, json_data.getString("ts"));
				String msgTxt = json_data.getString("msg");
				String timeTxt = json_data.getString("time");
				msg.setText(msgTxt);
				time.setText(timeTxt);
				// The raw time is set first and then replaced by the formatted date at the end of
				// this block.
				date.setText(timeTxt);
				Calendar cal = Calendar.getInstance();
				// "ts" is read as epoch milliseconds and formatted as dd.MM.yy in the default time
				// zone.
				cal.setTimeInMillis(Long.parseLong(json_data.getString("ts")));
				SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yy");
				String strDate = sdfDate.format(cal.getTime());
				date.setText(strDate);

				Log.d(TAG, strDate);

				// Card details are shown only for p2p and p2p3D; a cardtype other than the three
				// checked leaves whatever logo the reused row already had.
				if (json_data.getString("type").equals("p2p") || json_data.getString("type").equals("p2p3D")) {
					if (json_data.getString("cardtype").equals("visa")) {
						ImageView logo = (ImageView) convertView.findViewById(R.id.cardType_item);
						logo.setImageResource(R.drawable.logo_visa_w);
					} else if (json_data.getString("cardtype").equals("mastercard")) {
						ImageView logo = (ImageView) convertView.findViewById(R.id.cardType_item);
						logo.setImageResource(R.drawable.logo_mastercard);
					} else if (json_data.getString("cardtype").equals("discover")) {
						ImageView logo = (ImageView) convertView.findViewById(R.id.cardType_item);
						logo.setImageResource(R.drawable.logo_discover);
					}
					// Each "****" is widened for display: "4111****1111" becomes "4111**  ****
					// ****  1111".
					String cardNumber = json_data.getString("card").replace("****", "**  ****  ****  ");
					TextView num = (TextView) convertView.findViewById(R.id.cardNum_item);
					num.setText(cardNumber);
				}
			}
		} catch (JSONException e) {
			// Any missing field ends binding early; the row is returned partly filled.
			Log.d(TAG, "Error:");
			Log.d(TAG, e.getMessage());
		}

		return convertView;
	}

}
