/*
 * Runs as a foreground service that keeps safe-zone locks for devices reached over Bluetooth LE. A
 * CONNECT start adds the device to the static devices map, keyed by Bluetooth address, and
 * connects. On success it appends the device's name to lockString, reposts the persistent
 * notification and locks the device to the safe zone. DISCONNECTED removes the device, optionally
 * reports it out of the zone on a worker thread, and then on the handler's thread updates the text
 * and stops once no device is left. Any other command clears everything and stops.
 */
package com.zenretor.android.ubwall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenretor.android.ubwall.data.BLEDevice;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.NotificationType;
import com.zenretor.android.ubwall.data.providers.BLEProvider;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceBLESafeZone extends Service {
	
	/**
	 * Static, so the map outlives a single service instance within the process. Both start
	 * handling and the callbacks change it.
	 */
	public static ConcurrentHashMap<String,Device> devices= new ConcurrentHashMap<String, Device>();
	
	private NotificationManager mNM;

	private Handler handler=null;

    /**
     * One id serves both startForeground and the cancel in onDestroy, so every repost replaces the
     * same notification.
     */
    private int NOTIFICATION = 500;
    
    /**
     * Comma-and-space separated names of the devices that are currently locked.
     */
    private String lockString="";

    
    public enum STARTCOMMAND{
    	CONNECT,
    	DISCONNECTED
    }
    
    @Override
    public void onCreate() {
    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	handler = new Handler();
       
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
	
        // -100 marks "no command". A sticky restart delivers a null intent, which ends in the else
        // branch and clears the service.
        int command = -100;
		if (intent != null && intent.getExtras() != null)
			command = intent.getExtras().getInt("cmd", -100);
		
		if (command == STARTCOMMAND.CONNECT.ordinal()){
			final Device device  = intent.getExtras().getParcelable("device");
			BluetoothDevice bleDevice = intent.getExtras().getParcelable("bluetoothdevice");
			
			// An address already in the map is ignored, so a repeated CONNECT neither reconnects
			// nor adds a second entry.
			if(!devices.containsKey(bleDevice.getAddress())){
				BLEDevice d  = new BLEDevice(bleDevice.getAddress(), device.getName());
				d.setBluetoothDevice(bleDevice);
				device.setBLEDevice(d);
				devices.put(bleDevice.getAddress(), device);
				DataAccess.getInstance().connectToPSLDevice(device.getBLEDevice().getDevice(),new BLEProvider.IBLEConnection() {
					
					@Override
					public void onError(int errCode,int msg) {
						// A failed connection removes the entry again, which lets a later CONNECT
						// retry it.
						devices.remove(device.getBLEDevice().getDevice().getAddress());
						if(devices.size()==0)
							ServiceBLESafeZone.this.stopSelf();
						
					}
					
					@Override
					public void onConnected() {
						// Removing the name before appending it keeps names unique. For example,
						// "A, B" with B connecting becomes "A", then "A, B".
						lockString=removeName(lockString, device.getName());
						if(lockString.length()==0)
							lockString=device.getName();
						else
							lockString=lockString+", "+device.getName();
						
						showNotification();
						DataAccess.getInstance().lockPSLToSafeZone(device);
					}
				});
			}
			
		}
		else if(command == STARTCOMMAND.DISCONNECTED.ordinal()){
			if(intent.getExtras()!=null && intent.getExtras().getParcelable("bluetoothdevice") != null){
				final BluetoothDevice bleDevice = intent.getExtras().getParcelable("bluetoothdevice");
				// The flag defaults to true, so the device is reported out of the zone unless the
				// sender opts out.
				final Boolean sendNotification = intent.getExtras().getBoolean("sendnotification", true);
				if(devices.containsKey(bleDevice.getAddress())){
					final Device device  = devices.get(bleDevice.getAddress());
					// The entry is removed at once, before the worker thread runs, so a CONNECT
					// for the same address can be accepted meanwhile.
					devices.remove(bleDevice.getAddress());
					new Thread(new Runnable(){
					    public void run(){
					    	if(sendNotification)
					    		 DataAccess.getInstance().setPSLOutOfSafeZone(device);
					    	// The handler was created in onCreate, so lockString and the
					    	// notification are updated on that thread rather than on the worker.
					    	handler.post(new Runnable(){
						      	 @Override
						      	 public void run() {
									lockString=removeName(lockString, device.getName());
									// With an empty map no intent is built and nothing is posted;
									// the following stopSelf leads to onDestroy, which cancels the
									// notification.
									showNotification();
									if(devices.size()==0)
										ServiceBLESafeZone.this.stopSelf();
						      	 }
					       });
					    }
					}).start();
				}
			}
		}
		else {
			devices.clear();
			stopSelf();
		}
		return Service.START_STICKY;

	}
    
    
 
        
    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
    	mNM.cancel(NOTIFICATION);
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Splits on ", " and skips empty parts. For example, removeName("A, B, C", "B") gives "A, C",
     * and removeName("", x) gives "".
     */
    private static String removeName(String list, String name) {
        StringBuilder sb = new StringBuilder();
        for (String s : list.split(", ")) {
            if (s.length() == 0 || s.equals(name))
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }
 

    private void showNotification() {

    	String message = getResources().getString(R.string.ubtrackpls_locknotification)+" " + lockString;

		Intent notificationIntent = getIntentTostartDataService(getApplicationContext());
		
		if(notificationIntent!=null){
			// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous tap intent, so the
			// target always matches the current device count.
			PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			NotificationCompat.Builder   mBuilder =  new NotificationCompat.Builder(this)
			    	.setSmallIcon(R.drawable.ic_smalllauncher)
			    	.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
			        .setContentTitle(getResources().getString(R.string.app_name))
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message);
					
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
			mBuilder.setContentIntent(contentIntent);
			// Calling startForeground again with the same id updates the visible notification in
			// place.
			startForeground( NOTIFICATION, mBuilder.build() );
				
		}
   }

	
	private Intent getIntentTostartDataService(Context appContext) {
		Intent i = null;
		try {
			// Returns null when no device is tracked, which tells showNotification to skip
			// posting.
			if(devices.size()>0){
				i = new Intent(appContext, ServiceNotification.class);
				Bundle b = new Bundle();
				b.putInt("start", ServiceNotification.ServiceStartCmd.NOTIFICATIONSTART.ordinal());
				// A single device opens its tracker; several open the main app.
				if(devices.size()==1){
					b.putInt("notificationtype",NotificationType.OPEN_PSL);
					// With exactly one entry, nextElement returns that device.
					b.putString("imsi",devices.elements().nextElement().getImsi());
				}
				else
					b.putInt("notificationtype",NotificationType.MAIN_APP);
				i.putExtras(b);
			}
		} catch (Exception ex) {
		}
		return i;
	}
	
}
