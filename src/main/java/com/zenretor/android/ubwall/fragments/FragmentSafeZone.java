/*
 * Shows whether one selected tracked device is held in a Bluetooth Low Energy safe zone, and lets
 * the user lock or unlock it. reload takes the selected device from the parent activity, checks
 * the Bluetooth state and starts scanForNearbyDevices. That method first looks for the device in
 * the device map shared by ServiceBLESafeZone; if it is absent, it resolves the device's IMSI
 * through DataAccess and then scans for nearby peripherals. Each peripheral seen for the first
 * time is queued on a worker funnel that reads its IMSI and blocks until the read ends; a matching
 * IMSI reveals the lock button. Lock and unlock send start commands to ServiceBLESafeZone, and the
 * public onDeviceLocked and onDeviceUnlocked callbacks update the view for a matching device id.
 * Most view and flag changes are posted through handler, which keeps them off the scan and worker
 * threads.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.ServiceBLESafeZone;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.BLEDevice;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import java.util.HashMap;
import java.util.Map;

public class FragmentSafeZone extends FragmentBase {
    /**
     * Peripherals already seen in the current scan, keyed by MAC address, so each one is processed
     * only once; scanForNearbyDevices clears it before each new scan.
     */
    private HashMap<String,BluetoothDevice> mapDevices = new HashMap<String,BluetoothDevice>();
    private SwipeRefreshLayout swipe = null;
    private TextView txtTitle = null;
    /**
     * Counts consecutive scan restarts; retryScan gives up once it exceeds 3, and a normal scan
     * stop resets it to 0.
     */
    private int scanRetries = 0;
    /**
     * Prevents overlapping scans. It is set only after startBLEScan succeeds and is cleared when
     * the scan stops or reports an error.
     */
    private boolean scanning = false;
    /**
     * Queue for IMSI reads; each queued worker blocks in doWork until its read reports completion
     * or an error.
     */
    private WorkerFunnel funnelProcessDevices = new WorkerFunnel(1);
    /**
     * Device chosen in the parent activity; reload leaves the screen when it is null.
     */
    private Device pslDevice = null;
    /**
     * True once the device is known to be locked, either from the service's map or from
     * onDeviceLocked.
     */
    private boolean isBound = false;
    private ImageView ivLock = null;
    private View btnLockUnlock = null;
    private TextView txtLockUnlock = null;
    private TextView txtStatus = null;
    private View txtLeftCommand = null;

    /**
     * Monitor shared by the IMSI listener callbacks, which notify it, and the worker waiting in
     * processDevice.
     */
    private Object waitObject = new Object();

    /**
     * The context argument is not used.
     */
    public static Fragment newInstance(Context context) {
        FragmentSafeZone frag = new FragmentSafeZone();
        return frag;
    }

    @Override
    protected void onFragmentHidden() {

    }

    @Override
    protected void onFragmentVisible() {

    }


    @Override
    public int getContentView() {
        return R.layout.fragmentsafezone;
    }

    /**
     * Wires the views. The lock button's tag selects its action: 1 means lock and 0 means unlock.
     * The button stays hidden until a device is found or reported locked.
     */
    @Override
    protected void onInitialize() {
        txtLeftCommand = v.findViewById(R.id.txtLeftCommand);
        txtLeftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(false);
            }
        });
        swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipe.setColorSchemeColors(
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white),
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white));

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanForNearbyDevices();
            }
        });
        ivLock = (ImageView) v.findViewById(R.id.ivLock);
        txtLockUnlock = (TextView) v.findViewById(R.id.txtLockUnlock);
        btnLockUnlock = v.findViewById(R.id.btnLockUnlock);
        btnLockUnlock.setTag(1);
        btnLockUnlock.setVisibility(View.GONE);
        btnLockUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read at click time, so onDeviceLocked and onDeviceUnlocked switch the
                // action just by resetting it.
                if ((int) view.getTag() == 1) {
                    lockDevice();
                } else {
                    unlockDevice();
                }
            }
        });
        txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtStatus = (TextView) v.findViewById(R.id.txtStatus);
    }

    @Override
    public void onBack() {
        // Returning to this fragment re-runs the full check and scan instead of keeping stale
        // state.
        reload(null);
    }


    @Override
    public void reload(Object param) {
        // Cleared so the delayed scan re-checks the service's map rather than trusting an earlier
        // result.
        isBound = false;

        if (getParentActivityUbTrack() != null)
            pslDevice = getParentActivityUbTrack().getSelectedDevice();

        if (pslDevice != null) {
            txtTitle.setText(pslDevice.getName());
            // Only DISABLED and ENABLED are acted on; any other state leaves the screen unchanged
            // with no scan.
            Configuration.BluetoothState state = Configuration.checkBluetoothState();
            if (state == Configuration.BluetoothState.DISABLED) {
                // The lock view is reset before prompting, because no connection can exist while
                // Bluetooth is off.
                resetLockedDevices();
                if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                        setMessage(R.string.ble_bluetoothdisabled);
                    builder = builder.setPositiveButton(R.string.ble_enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Scans straight away when enabling succeeds; otherwise it shows
                                // an error and stays on the screen.
                                if (Configuration.enableBluetooth()) {
                                    scanForNearbyDevices();
                                } else {
                                    displayErrorMessage(R.string.err_bluetoothenableerror);
                                }
                            }
                        }
                    );
                    builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining to enable Bluetooth leaves the screen, because nothing
                            // here works without it.
                            goBack(false);

                        }
                    }).show();
                }
            } else if (state == Configuration.BluetoothState.ENABLED) {
                scanForNearbyDevices();
            }
        } else {
            // With no selected device there is nothing to show, so the fragment goes back.
            goBack(false);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitializeListeners(Activity parentActivity) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onActivityCreated() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void resetLockedDevices() {
        // Restores the idle look: gray lock, hidden button and tag 1. It then starts
        // ServiceBLESafeZone with no command extras.
        ivLock.setImageResource(R.drawable.graylock);
        btnLockUnlock.setVisibility(View.GONE);
        txtLockUnlock.setText(R.string.ubtrackpls_lockdevice);
        btnLockUnlock.setTag(1);
        if (getContext()!=null) {
            Intent i = new Intent(getContext(), ServiceBLESafeZone.class);
            getContext().startService(i);
        }
    }

    private void scanForNearbyDevices() {
        // Does nothing while a scan is running. The work is delayed by 300 ms and then runs on
        // handler.
        if (!scanning) {
            mapDevices.clear();
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ServiceBLESafeZone.devices != null) {
                                            for (Map.Entry<String, Device> entry : ServiceBLESafeZone.devices.entrySet()) {
                                                Device d = entry.getValue();
                                                // Ids are compared with ==. A match means the
                                                // service already holds this device, so the
                                                // service's BLE data is copied over and the locked
                                                // view is shown instead of scanning.
                                                if (d.getId()==pslDevice.getId()) {
                                                    isBound = true;
                                                    pslDevice.setBLEDevice(d.getBLEDevice());
                                                    onDeviceLocked(d);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isBound) {
                                            swipe.setRefreshing(true);
                                            txtStatus.setText(R.string.ubtrackpls_searchingfordevice);
                                            // With no known IMSI, the data-layer lookup runs on a
                                            // new thread. Its result is handed back through
                                            // handler before any view is touched.
                                            if (pslDevice.getBLEDevice()==null || pslDevice.getBLEDevice().getImsi()==null) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final UbWallResult result = DataAccess.getInstance().getDevicePhysicalAddressID(pslDevice);
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Success needs a String payload. That value becomes
                                                                // the expected IMSI of a new BLEDevice, which is
                                                                // built with a null first argument and the device
                                                                // name. The BLE scan starts only after that.
                                                                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && result.getData() != null && result.getData() instanceof String) {
                                                                    BLEDevice bleDevice = new BLEDevice(null, pslDevice.getName());
                                                                    bleDevice.setImsi((String) result.getData());
                                                                    pslDevice.setBLEDevice(bleDevice);
                                                                    scanForPSLDevice();
                                                                }else {
                                                                    swipe.setRefreshing(false);
                                                                    displayErrorMessage(result);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                                ).start();
                                            }
                                            else {
                                                scanForPSLDevice();
                                            }
                                        }
                                        else {
                                            // Already bound: the spinner stops and no BLE scan is
                                            // started.
                                            swipe.setRefreshing(false);
                                        }
                                    }

                                }

                    , 300);

        }
    }

    private void scanForPSLDevice() {
        // Starts a BLE scan with the listener below and the argument 30000. Every callback posts
        // its work to handler because it may arrive on a scanner thread.
        boolean ret = DataAccess.getInstance().startBLEScan(new BLEProvider.IBLEScanner() {
                    @Override
                    public boolean onDeviceFound(final BluetoothDevice device) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Deduplicates by address, so repeated advertisements from one
                                // peripheral trigger a single IMSI read per scan.
                                if (!mapDevices.containsKey(device.getAddress())) {
                                    mapDevices.put(device.getAddress(), device);
                                    processDevice(device);
                                }
                            }
                        });
                        return false;
                    }

                        @Override
                        public void onScanStopped() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A normal stop ends the retry sequence and frees the guard
                                    // for the next pull-to-refresh.
                                    scanRetries = 0;
                                    swipe.setRefreshing(false);
                                    scanning = false;
                                }
                            });
                        }

                        @Override
                        public void onScanError(int errCode, int msg) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scanning = false;
                                    // scanning is cleared first, otherwise the
                                    // scanForNearbyDevices call made by retryScan would be
                                    // ignored.
                                    retryScan();
                                }
                            });
                        }
                    }

                , 30000);
        // A failed start goes straight to retryScan and leaves scanning false.
        if (!ret) {
            retryScan();
        } else {
            scanning = true;
        }
    }


    private void processDevice(final BluetoothDevice device) {
        // Each worker reads the peripheral's IMSI and then waits on waitObject until onComplete or
        // onError sets the flag. Queued peripherals therefore wait their turn behind the current
        // read.
        funnelProcessDevices.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                // A one-element array lets the anonymous listener set a flag that the enclosing
                // worker can read.
                final boolean[] readDone = new boolean[1];
                DataAccess.getInstance().readBLEDeviceIMSI(device, new BLEProvider.IBLEIMSIListener() {
                    @Override
                            public void onError(int errCode, int msg) {
                                    synchronized (waitObject) {
                                        readDone[0] = true;
                                        try {
                                            waitObject.notify();
                                        } catch (Exception e) {
                                        }
                                    }
                            }

                            @Override
                            public void onDeviceIMSIRead(String imsi) {
                                // A compareTo result of 0 means the peripheral carries the
                                // expected IMSI. Its address and BluetoothDevice are stored so
                                // that lockDevice can pass them to the service.
                                if (pslDevice.getBLEDevice().getImsi().compareTo(imsi) == 0) {
                                    pslDevice.getBLEDevice().setMacAddress(device.getAddress());
                                    pslDevice.getBLEDevice().setBluetoothDevice(device);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ivLock.setImageResource(R.drawable.unlocked);
                                            swipe.setRefreshing(false);
                                            btnLockUnlock.setVisibility(View.VISIBLE);
                                            // Tag 1, so the next tap locks.
                                            btnLockUnlock.setTag(1);
                                            txtStatus.setText(R.string.ubtrackpls_devicefound);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onComplete() {
                                synchronized (waitObject) {
                                    readDone[0] = true;
                                    try {
                                        waitObject.notify();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                );
                // Block until the IMSI read finishes so devices are processed one at a time
                synchronized (waitObject) {
                    try {
                        // The flag is set before notify, so the loop exits even if the callback
                        // fires before wait begins. It also absorbs spurious wake-ups.
                        while (!readDone[0]) {
                            waitObject.wait();
                        }
                    } catch (Exception e) {
                    }
                }
                return null;
            }
        }));
    }

    private void retryScan() {
        // Example: starting from 0, failures take the count to 1, 2, 3 and then 4, rescheduling a
        // scan each time; the fifth failure sees 4 > 3, resets it and stops the spinner.
        if (scanRetries > 3) {
            scanRetries = 0;
            swipe.setRefreshing(false);
        } else {
            scanRetries++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sleep happens on a separate thread so the UI does not block. After
                        // 2500 ms the new scan is posted back to handler.
                        Thread.sleep(2500);
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanForNearbyDevices();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Asks ServiceBLESafeZone to connect. The view does not change here; it waits for
     * onDeviceLocked.
     */
    private void lockDevice() {

        Bundle b = new Bundle();
        // The command is sent as the enum's ordinal, so the service must decode it against the
        // same constant order.
        b.putInt("cmd", ServiceBLESafeZone.STARTCOMMAND.CONNECT.ordinal());
        b.putParcelable("bluetoothdevice", pslDevice.getBLEDevice().getDevice());
        b.putParcelable("device", pslDevice);
        if (getContext()!=null) {
            Intent intent = new Intent(getContext(), ServiceBLESafeZone.class);
            intent.putExtras(b);
            getContext().startService(intent);
        }

    }

    /**
     * Posts the view change and returns isBound as it was at call time, not the value after the
     * posted update runs.
     */
    public boolean onDeviceUnlocked(final Device device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pslDevice != null && device.getId()==pslDevice.getId()) {
                    // A device that was bound is now out of reach, so the button is hidden. An
                    // unbound device is shown as found and lockable again.
                    if (isBound) {
                        ivLock.setImageResource(R.drawable.graylock);
                        btnLockUnlock.setVisibility(View.GONE);
                        isBound = false;
                        txtStatus.setText(R.string.ubtrackpls_outofrange);

                    } else {
                        ivLock.setImageResource(R.drawable.unlocked);
                        btnLockUnlock.setVisibility(View.VISIBLE);
                        txtStatus.setText(R.string.ubtrackpls_devicefound);
                    }
                    txtLockUnlock.setText(R.string.ubtrackpls_lockdevice);
                    btnLockUnlock.setTag(1);
                }
            }
        });
        return isBound;
    }

    /**
     * On a matching id, marks the device bound and sets the tag to 0 so the next tap unlocks.
     */
    public void onDeviceLocked(final Device device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pslDevice != null && device.getId()==pslDevice.getId()) {
                    isBound = true;
                    ivLock.setImageResource(R.drawable.locked);
                    btnLockUnlock.setVisibility(View.VISIBLE);
                    btnLockUnlock.setTag(0);
                    txtLockUnlock.setText(R.string.ubtrackpls_unlockdevice);
                    txtStatus.setText(R.string.ubtrackpls_devicelocked);
                }
            }
        });
    }

    private void unlockDevice() {
        // The disconnect command is sent only when a BluetoothDevice is known. The flag and the
        // data-layer disconnect after this block run in every case.
        if (getContext()!=null && pslDevice != null && pslDevice.getBLEDevice()!=null && pslDevice.getBLEDevice().getDevice()!=null  ) {
            Intent i = new Intent(getContext(), ServiceBLESafeZone.class);
            Bundle b = new Bundle();
            // The DISCONNECTED ordinal is sent together with sendnotification set to false.
            b.putInt("cmd", ServiceBLESafeZone.STARTCOMMAND.DISCONNECTED.ordinal());
            b.putBoolean("sendnotification", false);

            b.putParcelable("bluetoothdevice", pslDevice.getBLEDevice().getDevice());
            i.putExtras(b);
            getContext().startService(i);
            // The posted update reads isBound when it runs, not now. Because isBound is cleared
            // just below, a handler on this same thread sees false and shows the found, unlocked
            // state.
            onDeviceUnlocked(pslDevice);
        }
        isBound = false;
        DataAccess.getInstance().disconnectBLEDevice();
    }
}
