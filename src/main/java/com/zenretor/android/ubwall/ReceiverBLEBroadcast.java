package com.zenretor.android.ubwall;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReceiverBLEBroadcast extends BroadcastReceiver{
	/**
	 * Acts only on ACL disconnects, and only while ServiceBLESafeZone tracks at least one device.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// RECEIVED : DISCONNECTED !(some of the BLE devices has been disconnected => start the service !
		if(     intent.getAction().equals( BluetoothDevice.ACTION_ACL_DISCONNECTED )     ){
			
			// only when the safe zone service tracks devices
			if( ServiceBLESafeZone.devices.size()>0         ){
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				// start the service, connect to other devices for activate immediate alarm !
				Bundle b = new Bundle();
				// The command travels as an enum ordinal, so reordering STARTCOMMAND changes what
				// the service receives.
				b.putInt("cmd", ServiceBLESafeZone.STARTCOMMAND.DISCONNECTED.ordinal());
				b.putParcelable("bluetoothdevice", device  );
				Intent i = new Intent( context, ServiceBLESafeZone.class ); 	i.putExtras(b);
				context.startService(i); 	
			}			
		}
	}
}
