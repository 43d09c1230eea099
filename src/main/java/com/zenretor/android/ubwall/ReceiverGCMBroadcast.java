/*
 * Turns push messages into notifications and passes registration ids on to the server. onReceive
 * loads the configuration, then hands each data message to sendNotification, or forwards a
 * non-empty registration id through DataAccess. sendNotification shows an in-app dialog when the
 * app is in the foreground; otherwise it keeps a per-imsi history in a preference and reposts one
 * growing notification under a stored id. The tap and dismiss intents target ServiceNotification
 * with the extras it reads back.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ReceiverGCMBroadcast extends BroadcastReceiver {

	NotificationCompat.Builder builder;  
    public static final String GROUP_ID = "group_aspenta";
    private NotificationManager mNotificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The configuration is loaded first because the receiver can run before any activity has
		// set the app up.
		Configuration.LoadConfig(context.getApplicationContext(), null, false);
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			try {
				// A missing or non-numeric notificationType makes parseInt throw, and the empty
				// catch then drops the message without any notification.
				String typeStr = intent.getExtras().getString("notificationType");
				String deviceName = intent.getExtras().getString("deviceName");
				String imsi = intent.getExtras().getString("imsi");
				String msg = intent.getExtras().getString("message");
				int type = Integer.parseInt(typeStr);
				
				sendNotification(type, deviceName, imsi, msg, context);
				

			} catch (Exception ex) {
			}
			
		} else {
			// Any intent that is not a data message is read here as a registration result, and an
			// id is forwarded only when it is non-empty.
			String regId = intent.getExtras().getString("registration_id");
			if (regId != null && !regId.equals(""))
				DataAccess.getInstance().registerGCMWithUbWallServer(regId);
		}
		
		// Reports success for every broadcast, including ones whose handling threw.
		setResultCode(Activity.RESULT_OK);

	}

	
	private void sendNotification(int type, String deviceName, String imsi, String msg, Context ctx) {

		// If we are running non background -> We will not show a notification
    	if(DataAccess.getInstance().getAppState() == ApplicationStateProvider.APPSTATE.FOREGROUND){
    		displayInAppNotificationMessage(msg, imsi, type);
    	}
    	else{
			
    		// The open and delete intents carry the same imsi and type and differ only in their
    		// start command.
    		Intent notificationIntent = getIntentTostartDataService(ctx.getApplicationContext(), ServiceNotification.ServiceStartCmd.NOTIFICATIONSTART, imsi, type);
    		// Extras do not count for PendingIntent matching, so the request codes, made from the
    		// imsi, keep each imsi's open and delete intents apart: FLAG_CANCEL_CURRENT replaces
    		// only the intents of this imsi's own notification.
    		int requestCode = 2 * String.valueOf(imsi).hashCode();
    		PendingIntent contentIntent = PendingIntent.getService(ctx.getApplicationContext(), requestCode, notificationIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
    		

    		Intent notificationDeleteIntent = getIntentTostartDataService(ctx.getApplicationContext(), ServiceNotification.ServiceStartCmd.NOTIFICATIONDELETE, imsi, type);
    		PendingIntent deleteIntent = PendingIntent.getService(ctx.getApplicationContext(), requestCode + 1, notificationDeleteIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
    		
    		// A fresh id is seconds since the epoch truncated to int, and it is used only when no
    		// earlier history exists for this imsi.
    		int notificationID = (int)(new Date().getTime() / 1000L);
    		
    		// The preference holds "id|msg1|msg2…". For example, "1700|a|b" with msg "c" gives id
    		// 1700, message "a\nb\n", stored value "1700|a|b|c" and summary "3 …".
    		String val = DataAccess.getInstance().getPreference(imsi);
    		
    		String message="";
    		String summary=null;
    		ArrayList<String> list=null;
    		if(val!=null){
    			String[] data = val.split("\\|");
    			if(data.length>1)
				try {
					list = new ArrayList<String>(Arrays.asList(data));
					// When id plus six messages are stored, the oldest message (index 1) is
					// dropped before the new one is appended, so at most six messages are kept.
					if(list.size()>6)
						list.remove(1);
					
					notificationID  = Integer.parseInt(data[0]);
					for(int i= 1; i< list.size();i++){
						message = message + list.get(i) + "\n";
					}
					
					list.add(msg);
					
					val = "";
					for(String m : list){
						if(val.length()>0) val = val+"|";
						val = val+m;
					}
					
					summary = (list.size()-1) + " "+ctx.getResources().getString(R.string.device_notifications);

				} catch (Exception e) {
					// A parse failure, or a stored value with no message part, starts a new
					// history from the fresh id.
					val = notificationID+"|"+msg;
				}
    			else
    				val = notificationID+"|"+msg;
    		}
    		else
    			val = notificationID+"|"+msg;
    		
    		DataAccess.getInstance().setPreference(imsi,val);
    		
    		// Appends the new message after any earlier lines for the big-text view.
    		message = message+msg;

    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
			    	.setSmallIcon(R.drawable.ic_smalllauncher)
			    	.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
			        .setContentTitle(deviceName)
			    	.setDeleteIntent(deleteIntent);
			
    		// The inbox layout needs both values, and summary is set only after the whole history
    		// path has succeeded.
    		if(list!=null && summary!=null){
    			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
    			// Starting at 1 skips the stored id, so only message lines are added.
    			for(int i= 1; i< list.size();i++){
    				style = style.addLine(list.get(i));
    			}
    			style.setSummaryText(summary);
    			
    			mBuilder.setStyle(style);
    			mBuilder.setGroup(imsi);
    			mBuilder.setContentText(summary);
    		}
    		else{
    			mBuilder.setContentText(msg);
    			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    		}
    		
    		
    		mBuilder.setAutoCancel(true);
    		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    			
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)  
    		{
    				// Asks for heads-up style display on Lollipop and later, without giving any
    				// full-screen target.
    				mBuilder.setFullScreenIntent(null, true);
    				mBuilder.setColor(ctx.getResources().getColor(R.drawable.color_blue));
    		}
    		mBuilder.setContentIntent(contentIntent);
    		
    		
    		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    		// Reusing the stored id makes each new message replace this imsi's existing
    		// notification instead of adding another one.
    		mNotificationManager.notify(notificationID, mBuilder.build());
				
			
	
    	}
    	
	}
	public void displayInAppNotificationMessage(String msg, String imsi, int notificationType) {

		try {
		// Any failure here is swallowed and nothing is shown, for example when no current activity
		// can host the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(DataAccess.getInstance().getCurrentActivity());
		builder = builder.setMessage(msg).setCancelable(true);
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
		} catch (Exception ex) {
		}
	}

	private Intent getIntentTostartDataService(Context appContext, ServiceNotification.ServiceStartCmd command, String imsi, int type) {
		Intent i = null;
		try {
			i = new Intent(appContext, ServiceNotification.class);
			Bundle b = new Bundle();
			// The command is sent as its ordinal, so reordering ServiceStartCmd changes how
			// ServiceNotification reads intents already pending.
			b.putInt("start", command.ordinal());
			b.putInt("notificationtype", type);
			b.putString("imsi", imsi);
			i.putExtras(b);
		} catch (Exception ex) {
		}
		return i;
	}
	
}
