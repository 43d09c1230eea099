/*
 * Lists the user's subscriptions and opens ActivitySubscriptionDetails for the tapped one.
 * loadSubscriptions fetches the list from DataAccess on a background thread, then posts back
 * through handler to hide the spinner and either bind a new AdapterSubscriptions or show an error.
 * Each row view carries its Subscription as its tag, which the shared click listener reads to
 * build the details intent. When the details screen returns RESULT_OK with data, the list is
 * fetched again so changes to renewal show up.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Subscription;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivitySubscriptions extends ActivityBase
{
	private View pbloading = null;
	private ListView lstSubscriptions = null;

	/**
	 * Request code for the details screen. onActivityResult reloads only for this code.
	 */
	private int ACTIVITYCODESUBSCRIPTION = 401;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == ACTIVITYCODESUBSCRIPTION && data != null)
			{
				loadSubscriptions();
			}
		}
	}

	@Override
	protected int getContentView()
	{
		return R.layout.activitysubscriptions;
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{

	}

	@Override
	protected void onCreate()
	{
		pbloading = findViewById(R.id.pbLoading);
		lstSubscriptions = (ListView) findViewById(R.id.lstEntries);
		View txtLeftCommand = findViewById(R.id.txtLeftCmd);
		txtLeftCommand.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				ActivitySubscriptions.this.finish();
			}
		});

		loadSubscriptions();
	}

	@Override
	protected void onSaveState(Bundle outState)
	{

	}

	/**
	 * One listener is shared by all rows. It relies on getView having set each row's tag to that
	 * row's Subscription.
	 */
	private OnClickListener clickListenerSubscription = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Subscription subs = (Subscription) view.getTag();

			Intent i = new Intent(ActivitySubscriptions.this, ActivitySubscriptionDetails.class);
			Bundle extras = new Bundle();
			extras.putParcelable("subscription", subs);
			i.putExtras(extras);

			startActivityForResult(i, ACTIVITYCODESUBSCRIPTION);
		}
	};

	private void loadSubscriptions()
	{
		// Removing the adapter first empties the list while the spinner shows, so old rows are not
		// visible during a reload.
		lstSubscriptions.setAdapter(null);
		pbloading.setVisibility(View.VISIBLE);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The network call runs off the UI thread. Everything that touches views is posted
				// back through handler.
				final UbWallResult res = DataAccess.getInstance().getUserSubscriptions();

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						pbloading.setVisibility(View.GONE);

						if (res.getCode() == UBWALLCODE.SUCCESS)
						{
							// A SUCCESS result without an ArrayList payload is downgraded to ERROR
							// so the user still sees a failure message.
							if (res.getData() != null && (res.getData() instanceof ArrayList<?>))
							{
								@SuppressWarnings("unchecked")
								ArrayList<Subscription> subscriptions = (ArrayList<Subscription>) res.getData();
								AdapterSubscriptions adapter = new AdapterSubscriptions(ActivitySubscriptions.this, R.layout.view_listitemsubscription, subscriptions);
								lstSubscriptions.setAdapter(adapter);

								adapter.notifyDataSetChanged();
							} else
							{
								res.setCode(UBWALLCODE.ERROR);
								displayErrorMessage(res);
							}
						} else
							displayErrorMessage(res);
					}
				});
			}
		}).start();
	}

	private class AdapterSubscriptions extends ArrayAdapter<Subscription>
	{
		private LayoutInflater inflater = null;
		/**
		 * Holds the same list that was passed to the superclass; getItem and getCount read it
		 * directly.
		 */
		private ArrayList<Subscription> itemList = null;
		private int resourceID = -1;

		public AdapterSubscriptions(Context context, int resourceId, ArrayList<Subscription> list)
		{
			super(context, resourceId, list);
			resourceID = resourceId;
			this.itemList = list;

			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Subscription getItem(int pos)
		{
			Subscription not = null;

			// Positions past the end return null instead of throwing.
			if (itemList != null && itemList.size() > pos)
				not = itemList.get(pos);

			return not;
		}

		@Override
		public int getCount()
		{
			return itemList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			Subscription subscription = getItem(position);

			// Reuses convertView when the list supplies one; only a fresh row is inflated. Every
			// field is rewritten below, so no values from a previous subscription remain.
			if (convertView == null)
				view = inflater.inflate(resourceID, null);

			view.setTag(subscription);
			view.setBackgroundResource(R.drawable.selector_whitetransparent);
			view.setOnClickListener(clickListenerSubscription);

			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubtext);
			TextView txtExpiry = (TextView) view.findViewById(R.id.txtExpiry);
			// The colour is reset to grey each time, because a recycled row may still be red from
			// an expired subscription.
			txtExpiry.setTextColor(ContextCompat.getColor(getContext(), R.drawable.font_darkgrey_color));
			TextView txtPrice = (TextView) view.findViewById(R.id.txtPrice);

			txtTitle.setText(subscription.getDeviceName());
			txtSubTitle.setText(subscription.getSmoName());

			StringBuffer buffer = new StringBuffer();
			Date now = new Date();

			// Uses the same expiry rule as the details screen: the end date in seconds times 1000
			// is compared with now in milliseconds, and equality counts as expired.
			if (subscription.getSubscriptionEndDate() * 1000L <= now.getTime())
			{
				txtExpiry.setTextColor(ContextCompat.getColor(getContext(), R.drawable.font_red_color));
				buffer.append(getResources().getString(R.string.subscriptions_expiredon));
			} else
				buffer.append(getResources().getString(R.string.subscriptions_expireson));

			buffer.append(" ");

			buffer.append(Configuration.getDate(subscription.getSubscriptionEndDate()));

			txtExpiry.setText(buffer.toString());

			DecimalFormat df = new DecimalFormat("0.00 USD");
			// The price is in hundredths, so 500 gives "5.00 USD".
			String price = df.format((float) subscription.getSmoPrice() / (float) 100);

			txtPrice.setText(price);

			return view;
		}

	}
}
