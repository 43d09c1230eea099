/*
 * Shows the user's payment history as a list, fetching it off the UI thread when the screen is
 * created. onCreate wires up the views and the close command, then calls loadPaymentHistory, which
 * reads the history from DataAccess on a worker thread and posts the outcome through handler. On
 * success the inner adapter binds each Payment to a row built from view_listitempayment, and an
 * empty list reveals the no-payments text. Any other outcome goes to displayErrorMessage, and the
 * loading indicator is hidden whatever the result.
 */
package com.zenretor.android.ubwall;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Payment;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * "ACTIVITY PURCHASE HISTORY": displays the payment history of the user
 */

public class ActivityPurchaseHistory extends ActivityBase {

	// region "Fields"

	// View
	private View pbloading = null;
	private ListView lstPaymentHistory = null;
	private View txtNoPaymentsHistory = null;

	// endregion "Fields"

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected void onCreate() {

		// Activity initiation
		pbloading = (View)this.findViewById(R.id.pbLoading);
		lstPaymentHistory = (ListView)this.findViewById(R.id.lstEntries);
		txtNoPaymentsHistory = this.findViewById(R.id.txtNoPaymentsHistory);
		
		// Hidden until a load finishes with an empty list; loadPaymentHistory is the only place
		// that turns it back on.
		txtNoPaymentsHistory.setVisibility(View.GONE);

		View txtLeftCommand = this.findViewById(R.id.txtLeftCmd);
		// The left command is the screen's close action and does nothing but finish the activity.
		txtLeftCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Close the activity
				ActivityPurchaseHistory.this.finish();
			}
		});
		
		// Called last so every view field above is set before the posted callback reads them.
		loadPaymentHistory();
	}

	@Override
	protected void onSaveState(Bundle outState) {
	}

	@Override
	protected int getContentView() {
		return R.layout.activitypurchasehistory;
	}

	// region "Private Methods"

	/**
	 * Load the user payment history
	 */
	private void loadPaymentHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The blocking data call stays on this worker thread; its result is handed to
				// handler so the view changes are not made from the worker.
				final UbWallResult res = DataAccess.getInstance().getUserPurchaseHistory();
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {

						// Hidden first so the spinner disappears on success, on an empty list and
						// on error alike.
						pbloading.setVisibility(View.GONE);
						if (res.getCode() == UBWALLCODE.SUCCESS) {
							// A SUCCESS code alone is not enough: data must be a non-null
							// ArrayList before it is cast to a list of Payment.
							if (res.getData() != null && res.getData() instanceof ArrayList<?>) {
								ArrayList<Payment> payments = (ArrayList<Payment>)res.getData();
								AdapterPaymentHistory adapter = new AdapterPaymentHistory(ActivityPurchaseHistory.this, R.layout.view_listitempayment, payments);
								lstPaymentHistory.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								// A successful but empty history still gets an adapter, so the
								// list shows no rows and this message appears instead.
								if(payments.size() == 0){
									txtNoPaymentsHistory.setVisibility(View.VISIBLE);
								}
							}
							else {
								// Success without list data is turned into ERROR so
								// displayErrorMessage reports it as a failure.
								res.setCode(UBWALLCODE.ERROR);
								displayErrorMessage(res);
							}
						}
						else{
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}

	// endregion "Private Methods"

	// region "AdapterPaymentHistory"

	/**
	 * Class "AdapterPaymentHistory"
	 */
	private class AdapterPaymentHistory extends ArrayAdapter<Payment> {

		// region "Private Fields"

		/** Layout inflater */
		private LayoutInflater inflater = null;
		/** Payment list */
		private ArrayList<Payment> itemList = null;
		/** Layout ID resource */
		private int resourceID = -1;

		// endregion "Private Fields"

		// region "Constructor"

		/**
		 * Constructor of the "AdapterPaymentHistory" class
		 * 
		 * @param context
		 * @param resourceId
		 * @param items
		 */
		public AdapterPaymentHistory(Context context, int resourceId, ArrayList<Payment> items) {
			// The list is given to ArrayAdapter and also kept in itemList, which getItem and
			// getCount read directly.
			super(context, resourceId, items);
			resourceID = resourceId;
			itemList = items;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// endregion "Constructor"

		// region "Public Methods"

		/**
		 * Get the item from the position
		 */
		@Override
		public Payment getItem(int pos) {
			Payment not = null;
			// A position at or past the end yields null instead of an exception, e.g. pos 3 on a
			// three-item list returns null.
			if (itemList != null && itemList.size() > pos) {
				not = itemList.get(pos);
			}
			return not;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		/**
		 * Get the displayed view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Payment payment = getItem(position);
			// Rows are recycled: a convertView from the ListView is refilled, and a new row is
			// inflated only when none is given.
			if (convertView == null) {
				view = inflater.inflate(resourceID, null);
			}
			// Rows are made non-clickable and non-focusable so they serve as display only.
			view.setClickable(false);
			view.setFocusable(false);

			TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
			TextView txtAmount = (TextView)view.findViewById(R.id.txtAmount);
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			TextView txtTransactionID = (TextView)view.findViewById(R.id.txtTransactionID);
			TextView txtPayer = (TextView)view.findViewById(R.id.txtPayer);

			// Display date
			txtDate.setText(Configuration.getDate(payment.getTimestamp()));

			// Display amount
			final DecimalFormat df = new DecimalFormat("0.00");
			// The amount always has two decimals and is followed by currency and status, e.g. 12.5
			// becomes "12.50 " then the currency, then the status in parentheses.
			String price = df.format(payment.getAmount()) + " " + payment.getCurrency() + " (" + payment.getStatus() + ")";
			txtAmount.setText(price);

			// Display name
			txtName.setText(payment.getSmoName());

			// Display transaction id
			txtTransactionID.setText(getResources().getString(R.string.paymenthistory_transactionid) + " " + payment.getTxnid());
			
			// Display payer name
			txtPayer.setText(getResources().getString(R.string.paymenthistory_payername) + " " + payment.getPayerFirstname() + " " + payment.getPayerLastname());
			return view;
		}
		// endregion "Public Methods"

	}

	// endregion "AdapterPaymentHistory"

}
