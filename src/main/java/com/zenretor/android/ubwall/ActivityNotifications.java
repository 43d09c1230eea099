package com.zenretor.android.ubwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Notification;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

/**
 * Lists the user's notifications, with unread ones on a different background; the left command
 * closes the screen.
 */
public class ActivityNotifications extends ActivityBase
{	
	private View pbloading = null;
	private ListView lstNots = null;
	
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}
	
	@Override
	protected void onCreate()
	{
		pbloading = findViewById(R.id.pbLoading);
		
		lstNots = (ListView)findViewById(R.id.lstEntries);
		
		
		View txtLeftCommand = findViewById(R.id.txtLeftCmd);
		txtLeftCommand.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		loadNotifications();	
	}
	
	@Override
	protected void onSaveState(Bundle outState)
	{
	}
	
	@Override
	protected int getContentView()
	{
		return R.layout.activitynotifications;
	}
	
	/**
	 * Fetches on a worker thread and binds on the main thread through handler.post. The progress
	 * view is hidden whatever the outcome.
	 */
	private void loadNotifications()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final UbWallResult res = DataAccess.getInstance().getMyNotifications();
				
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						pbloading.setVisibility(View.GONE);
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
						{
							if (res.getData() != null && res.getData() instanceof ArrayList<?>)
							{
								ArrayList<Notification> notifications = (ArrayList<Notification>)res.getData();
								
								AdapterNotifications adapter = new AdapterNotifications(ActivityNotifications.this, R.layout.view_listitemnotification, notifications );
								
								lstNots.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								
							}
							else
							{
								// A success code without a list is turned into ERROR, so the
								// message shown reports a failure.
								res.setCode(UbWallResult.UBWALLCODE.ERROR);
								displayErrorMessage(res);
							}
						}
						else
						{
							displayErrorMessage(res);
						}
					}
				});
				
			}
		}).start();
		
		
	}
	
	private class AdapterNotifications  extends ArrayAdapter<Notification>
	{
		
		private LayoutInflater inflater = null;
		private ArrayList<Notification> itemList = null;
		private int resourceID = -1;
		private Size imageSize = null;
		
		public AdapterNotifications(Context context, int resourceId, ArrayList<Notification> list)
		{
			super(context, resourceId, list);
			resourceID = resourceId;
			
			itemList = list;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Thumbnails are 60dp square converted to pixels, with any fraction truncated.
			int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());	
			int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());	
			imageSize = new Size(imageWidth, imageHeight);
		}
		
		@Override
		public Notification getItem(int pos)
		{
			Notification not = null;
			
			// A position past the end of the list yields null.
			if (itemList != null && itemList.size() > pos)
			{
				not = itemList.get(pos);
			}
			return not;
		}
		
		@Override
		public int getCount()
		{
			return itemList.size();
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			
			View view = convertView;
			Notification not = getItem(position);
		
			// Recycled rows are reused; a row is inflated only when none is passed in.
			if (convertView == null)
			{
				
				view = inflater.inflate(resourceID, null );
			}
			
			// Tag, background and texts are all set on every call, because a recycled row still
			// carries the previous notification's state.
			view.setTag(not);
			
			if (not.isRead())
			{
				view.setBackgroundResource(R.drawable.color_white);
			}
			else
			{
				view.setBackgroundResource(R.drawable.color_unreadnotification);
			}
			
			TextView txtNotificationMessage = (TextView)view.findViewById(R.id.txtNotificationMessage);
			ImageView ivDevice = (ImageView)view.findViewById(R.id.ivDevice);
			TextView txtNotificationTime = (TextView)view.findViewById(R.id.txtNotificationTime);
			
			txtNotificationMessage.setText(not.getMessage());
			txtNotificationTime.setText(not.getDateTime());
			
			DataAccess.getInstance().getImage(ivDevice, not.getPicURL(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
			{
				@Override
				public void onBitmapReady(View view, Bitmap b)
				{
					((ImageView)view).setImageBitmap(b);	
				}
			});
			
			return view;
		}
	}
	
}
