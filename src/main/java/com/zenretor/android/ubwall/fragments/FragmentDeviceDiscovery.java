/*
 * Scans for nearby Bluetooth LE devices and lists them, in one of two modes that reload picks:
 * firmware-upgrade mode when fUpdate is set, add-device mode when it is null. reload checks the
 * Bluetooth state, then scanForNearbyDevices clears the lists and starts a scan after a short
 * delay; failed or broken scans go through retryScan, which calls scanForNearbyDevices again after
 * a pause. In upgrade mode each found device is listed at once, and a tap runs checkDevice, which
 * reads the device mode and, if needed, its info before opening the upgrade screen. In add-device
 * mode each new device has its info read on a worker and is listed only if that info is complete;
 * a tap hands it to the parent activity. Scanner and reader callbacks post their changes to fields
 * and to the list through handler instead of applying them in the callback.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityFirmwareUpdates;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.BLEDevice;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * HOW TO USE:
 *
 * 1) To search devices for upgrading, reload the fragment with a FirmwareUpdate object
 * public void reload(Object param) to a FirmwareUpdate object
 *
 * 2) To search devices for adding, reload the fragment with a String "adddevice" constant
 * public void reload(Object param) to a String "adddevice" constant
 *
 * 3) ParentActivity must implement: getParentActivityFirmwareUpdates(), getParentActivityAddDevice(), getParentActivityUbTrack() or getParentActivityUbGate()
 *
 */
public class FragmentDeviceDiscovery extends FragmentBase {

    /**
     * Selects the mode: non-null means upgrade mode. It is kept across reload calls whose
     * parameter is neither a FirmwareUpdate nor the "adddevice" string.
     */
    private FirmwareUpdate fUpdate = null;
    private ListView lstDevices = null;
    /**
     * Address to BluetoothDevice for the current scan, cleared on each new scan. In add-device
     * mode it also stops a device from being processed twice; in upgrade mode it holds the latest
     * object seen for each address.
     */
    private HashMap<String,BluetoothDevice> mapDevices = new HashMap<>();
    /**
     * Address to BLEDevice whose info was fully read; filled only in add-device mode and read when
     * a listed device is tapped.
     */
    private HashMap<String,BLEDevice> mapBLEDevices = new HashMap<>();
    private SwipeRefreshLayout swipe = null;
    /**
     * Count of retries since the last scan that stopped normally; retryScan gives up once it
     * exceeds 3.
     */
    private int scanRetries = 0;
    /**
     * Set when a scan is scheduled, and cleared on a failed start, scan stop or scan error. While
     * it is set, refresh requests are ignored.
     */
    private boolean scanning = false;
    /**
     * Runs the per-device info reads of add-device mode; each queued worker blocks until its read
     * ends.
     */
    private WorkerFunnel funnelProcessDevices = new WorkerFunnel(1);

    /**
     * Monitor the processDevice workers wait on and the info-read callbacks notify.
     */
    private Object waitObject = new Object();

    public static Fragment newInstance(Context context) {
        FragmentDeviceDiscovery frag = new FragmentDeviceDiscovery();
        return frag;
    }

    public FragmentDeviceDiscovery() {
    }

    @Override
    protected void onInitialize() {

        swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipe.setColorSchemeColors(
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white),
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white)
        );
        // Pull-to-refresh starts a new scan, which scanForNearbyDevices ignores while a scan is
        // already scheduled or running.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanForNearbyDevices();
            }
        });

        View leftCommand = v.findViewById(R.id.txtLeftCommand);
        leftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(false);
            }
        });

        lstDevices = (ListView)v.findViewById(R.id.lstDevices);
        // The adapter keeps the passed list as its own item store, so devices are added and
        // cleared through the adapter, not through ArrayAdapter's own list.
        AdapterBLEDevices adapter = new AdapterBLEDevices(Configuration.getAppContext(),R.layout.view_listitembledevice, new ArrayList<BluetoothDevice>());
        lstDevices.setAdapter(adapter);
    }

    @Override
    public int getContentView() {
        return R.layout.fragmentdevicediscovery;
    }

    @Override
    protected void onInitializeListeners(Activity parentActivity) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onFragmentVisible() {

    }

    @Override
    protected void onFragmentHidden() {

    }

    @Override
    protected void onActivityCreated() {

    }

    @Override
    public void onBack() {
        // Back reruns reload with null, which keeps the current mode and scans again.
        reload(null);
    }

    @Override
    public void reload(Object param) {

        // A FirmwareUpdate switches to upgrade mode, the exact string "adddevice" switches to
        // add-device mode, and anything else, null included, leaves fUpdate as it was.
        if ( param != null && param instanceof FirmwareUpdate) {
            fUpdate = ((FirmwareUpdate)param);
        } else if ( param != null && param instanceof String && ((String)param).compareTo("adddevice") ==0 ) {
            fUpdate = null;
        }

        // Only DISABLED and ENABLED are handled; any other state returns without scanning or a
        // prompt.
        Configuration.BluetoothState state = Configuration.checkBluetoothState();

        if (state == Configuration.BluetoothState.DISABLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity).setMessage(R.string.ble_bluetoothdisabled);

            // Scanning starts only if enableBluetooth reports success; otherwise an error message
            // is shown and nothing is scanned.
            builder = builder.setPositiveButton(R.string.ble_enable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (Configuration.enableBluetooth()) {
                        scanForNearbyDevices();
                    } else {
                        displayErrorMessage(R.string.err_bluetoothenableerror);
                    }
                }
            });

            // Cancelling the prompt leaves the fragment through goBack(false).
            builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goBack(false);
                }
            }).show();

        } else if (state == Configuration.BluetoothState.ENABLED) {
            // Bluetooth already on, so the scan starts with no prompt.
            scanForNearbyDevices();
        }
    }

    /**
     * Shared by every list row; the row's tag carries the BluetoothDevice it shows, set in
     * getView.
     */
    private View.OnClickListener clickListenerDevice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BluetoothDevice dev = (BluetoothDevice)v.getTag();
            if (fUpdate != null) {

                // The tapped device is looked up by address, so the newest object stored for that
                // address by the upgrade scan is used; a missing entry, after the maps were
                // cleared by a new scan, does nothing.
                BluetoothDevice device = mapDevices.get(dev.getAddress());
                if ( device != null ) {

                    checkDevice(device);
                }
            } else {
                // In add-device mode a row is added only together with its mapBLEDevices entry, so
                // a listed device normally has its BLEDevice here.
                BLEDevice device = mapBLEDevices.get(dev.getAddress());

                // The first parent activity getter that returns non-null gets the device; if all
                // three return null the tap does nothing.
                if ( getParentActivityAddDevice() != null ) {
                    getParentActivityAddDevice().goToFragmentAddDeviceInfo(FragmentActivityAddDevice.FRAGMENTDEVICEDISCOVERY, device);
                } else if ( getParentActivityUbTrack() != null ) {
                    getParentActivityUbTrack().goToFragmentAddDeviceInfo(FragmentActivityUbTrack.FRAGMENTDEVICEDISCOVERY, device);
                } else if ( getParentActivityUbGate() != null ) {
                    getParentActivityUbGate().goToFragmentAddDeviceInfo(FragmentActivityUbGate.FRAGMENTDEVICEDISCOVERY, device);
                }
            }
        }
    };

    /**
     * scanning is set before the delayed start so a second refresh or retry in those 300 ms is
     * ignored rather than starting a second scan.
     */
    private void scanForNearbyDevices() {

        if ( !scanning ) {

            // Both the list and the two maps are emptied first, so each scan shows only devices
            // found by that scan.
            if ( lstDevices.getAdapter() != null )
                ((AdapterBLEDevices)lstDevices.getAdapter()).clearItems();
            mapDevices.clear();
            mapBLEDevices.clear();
            scanning = true;

            // After 300 ms the refresh spinner is shown and the scan kind is chosen from fUpdate
            // as it is at that moment, not when the refresh was requested.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipe.setRefreshing(true);
                    if ( fUpdate != null ) scanForUpgradeDevices();
                    else scanForAddDevice();
                }
            }, 300);
        }
    }

    /**
     * Upgrade-mode scan: every advertising device is listed with no info read; compatibility is
     * checked only after a tap, in checkDevice.
     */
    private void scanForUpgradeDevices() {

        boolean ret = DataAccess.getInstance().startBLEScan(new BLEProvider.IBLEScanner() {
            @Override
            public boolean onDeviceFound(final BluetoothDevice device) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A repeat sighting does not add a second row; its map entry is removed
                        // and then replaced by the newer object just below.
                        if ( mapDevices.containsKey(device.getAddress()) ) {
                            BluetoothDevice device1 = mapDevices.get(device.getAddress());
                            mapDevices.remove(device.getAddress());
                        } else {
                            // First sighting of this address in the scan, so one row is added for
                            // it.
                            if ( lstDevices.getAdapter() != null )
                                ((AdapterBLEDevices)lstDevices.getAdapter()).addDevice(device);
                        }
                        mapDevices.put(device.getAddress(),device);
                    }
                });
                return false;
            }

            @Override
            public void onScanStopped() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A scan that stopped normally resets the retry budget, so a later refresh
                        // again gets the full number of retries.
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
                        // scanning is cleared first, or the scanForNearbyDevices call that
                        // retryScan schedules would be ignored.
                        scanning = false;
                        retryScan();
                    }
                });
            }
        }, 15000);

        // On a failed start, scanning is cleared, so the retry goes through.
        if ( !ret ) {
            scanning = false;
            retryScan();
        } else {
            scanning = true;
        }
    }

    /**
     * Add-device scan: rows are not added here but only after processDevice has read complete info
     * for the device.
     */
    private void scanForAddDevice() {

        boolean ret = DataAccess.getInstance().startBLEScan(new BLEProvider.IBLEScanner() {
            @Override
            public boolean onDeviceFound(final BluetoothDevice device) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first sighting of an address is queued for processDevice; later
                        // ones are dropped, so each device is read once per scan.
                        if ( !mapDevices.containsKey(device.getAddress()) ) {
                            mapDevices.put(device.getAddress(),device);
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
                        retryScan();
                    }
                });
            }
        }, 15000);

        if ( !ret ) {
            scanning = false;
            retryScan();
        } else {
            scanning = true;
        }
    }

    /**
     * Queues an info read for one device on funnelProcessDevices and keeps the worker blocked
     * until the read reports completion or an error, so the worker ends only when its read is
     * over.
     */
    private void processDevice(final BluetoothDevice device) {

        funnelProcessDevices.addWorker(new Worker(new Worker.IThreadFunction(){
            @Override
            public Object doWork() {

                final BLEDevice bleDevice = new BLEDevice(device.getAddress(),device.getName());
                // A one-element array lets the listener callbacks set a flag the enclosing worker
                // code can read.
                final boolean[] done = new boolean[1];

                DataAccess.getInstance().readBLEDeviceInfo(device, new BLEProvider.IBLEDeviceInfoListener() {
                    @Override
                    public void onError(int errCode, int msg) {
                        // On a read error the device is never listed; the worker is only released.
                        synchronized (waitObject) {
                            try {
                                done[0] = true;
                                waitObject.notify();
                            } catch (Exception ex) {}
                        }
                    }

                    @Override
                    public void onDeviceModelNumberRead(String modelNumber) {
                        bleDevice.setModelNumber(modelNumber);
                    }

                    @Override
                    public void onDeviceIMSIRead(String imsi) {
                        if ( imsi != null ) imsi.toString();
                        bleDevice.setImsi(imsi);
                    }

                    @Override
                    public void onDeviceFirmwareVersionRead(String firmwareVersion) {
                        bleDevice.setFirmwareVersion(firmwareVersion);
                    }

                    @Override
                    public void onComplete() {
                        // A device is listed only if IMSI, model number and firmware version were
                        // all read and none is empty; for example, an empty IMSI keeps the device
                        // off the list.
                        if ( bleDevice.getImsi() != null && bleDevice.getImsi().length() > 0 &&
                                bleDevice.getModelNumber() != null && bleDevice.getModelNumber().length() > 0 &&
                                bleDevice.getFirmwareVersion() != null && bleDevice.getFirmwareVersion().length() > 0 ) {
                            // The map entry and the row are added in one posted step, so a listed
                            // device can always be found in mapBLEDevices when tapped.
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    mapBLEDevices.put(bleDevice.getMacAddress(), bleDevice);
                                    ((AdapterBLEDevices)lstDevices.getAdapter()).addDevice(device);
                                }
                            });
                        }
                        // Release happens whether or not the device was listed, so one incomplete
                        // device does not hold up the rest of the queue.
                        synchronized (waitObject) {
                            try {
                                done[0] = true;
                                waitObject.notify();
                            } catch (Exception ex) {}
                        }
                    }
                });

                // done is checked before each wait, so a notify that came before the worker
                // reached this point does not leave it waiting.
                synchronized (waitObject) {
                    try {
                        while (!done[0]) waitObject.wait();
                    } catch (Exception ex) {}
                }
                return null;
            }
        }));
    }

    /**
     * Retries a failed scan after a pause. Trace: scanRetries goes 0→1, 1→2, 2→3, 3→4 on the first
     * four failures, each scheduling a new scan; on the fifth failure 4 > 3, so it is reset to 0
     * and the spinner is stopped with no further scan.
     */
    private void retryScan() {

        if (scanRetries > 3) {
            scanRetries = 0;
            swipe.setRefreshing(false);
        } else {
            scanRetries++;
            // The 2500 ms pause runs on a separate thread, and the new scan is posted through
            // handler, matching how the other callbacks change state.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (Exception ex) {}

                    handler.post(new Runnable(){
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
     * List adapter for found devices that stores its items in the list passed to its constructor
     * and shows each device's name.
     */
    private class AdapterBLEDevices extends ArrayAdapter<BluetoothDevice> {

        private ArrayList<BluetoothDevice> itemList = null;
        private LayoutInflater inflater = null;

        public AdapterBLEDevices(Context context, int resource, ArrayList<BluetoothDevice> list) {
            // No list goes to the superclass, so its own store stays empty and getItem and
            // getCount are overridden to read itemList.
            super(context, resource);

            itemList = list;
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public BluetoothDevice getItem(int pos) {

            BluetoothDevice device = null;

            if ( itemList != null ) {
                device = itemList.get(pos);
            }

            return device;
        }

        @Override
        public int getCount() {
            // The row count comes from itemList alone, so rows added through addDevice show up
            // once notifyDataSetChanged runs.
            return itemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled row views are reused; only rows with nothing to reuse are inflated.
            if ( v == null ) {
                v = inflater.inflate(R.layout.view_listitembledevice,parent, false);
            }

            BluetoothDevice device = getItem(position);
            // The tag is set on every bind, so a recycled row always points at the device it now
            // shows, not the one it showed before.
            v.setTag(device);
            v.setOnClickListener(clickListenerDevice);

            TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtTitle.setText(device.getName());

            return v;
        }

        /**
         * Clears the superclass store and itemList, then refreshes, so no old rows remain.
         */
        public void clearItems() {
            clear();
            itemList.clear();
            notifyDataSetChanged();
        }

        public void addDevice(BluetoothDevice device) {
            itemList.add(device);
            notifyDataSetChanged();
        }

        public void removeDevice(BluetoothDevice device) {
            itemList.remove(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Upgrade-mode tap handler: attaches a fresh BLEDevice for the tapped address to fUpdate, then
     * reads the device mode behind a progress dialog.
     */
    private void checkDevice(final BluetoothDevice dev) {

        // Any BLEDevice left from an earlier tap is replaced, so mode and info read below belong
        // to this device only.
        fUpdate.getDevice().setBLEDevice(new BLEDevice(dev.getAddress()));

        final ProgressDialog pDialog = showProgressDialog(R.string.ble_devicecheckprogress);

        DataAccess.getInstance().readBLEDeviceMode(dev, new BLEProvider.IBLEModeListener() {
            @Override
            public void onError(final int errCode, final int msg) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        int i = errCode;

                        if (pDialog != null) pDialog.dismiss();
                        displayErrorMessage(msg);
                    }
                });
            }

            @Override
            public void onModeRead(final BLEProvider.MODE mode) {

                // The mode result is handled after 2000 ms, and fUpdate and its BLEDevice are
                // checked again then, as they may have changed meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // If fUpdate, its device or that device's BLEDevice is gone by now, the
                        // check ends with a connect error and no navigation.
                        if ( fUpdate != null && fUpdate.getDevice() != null &&
                                fUpdate.getDevice().getBLEDevice() != null ) {

                            fUpdate.getDevice().getBLEDevice().setMode(mode);
                            // A device already in OADREADY mode goes straight to the upgrade
                            // screen with no info read or compatibility check.
                            if (mode == BLEProvider.MODE.OADREADY) {
                                if (pDialog != null) pDialog.dismiss();

                                if ( getParentActivityFirmwareUpdates() != null ) {
                                    getParentActivityFirmwareUpdates().goToFragmentUpgrade(FragmentActivityFirmwareUpdates.FRAGMENTDEVICEDISCOVERY, fUpdate);
                                }
                            } else {
                                //the device is not yet ready for OAD upgrade, check if we can connect to it and read the IMSI to make sure this is a valid device
                                checkDeviceInfo(pDialog, dev);
                            }
                        } else {
                            if (pDialog != null) pDialog.dismiss();
                            displayErrorMessage(R.string.ble_errdeviceconnect);
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Reads model number, IMSI and firmware version into fUpdate's BLEDevice, then after 2000 ms
     * asks fUpdate whether the device fits the update.
     */
    private void checkDeviceInfo(final ProgressDialog pDialog, final BluetoothDevice dev) {

        DataAccess.getInstance().readBLEDeviceInfo(dev, new BLEProvider.IBLEDeviceInfoListener() {
            @Override
            public void onError(final int errCode, final int msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) pDialog.dismiss();

                        int i = errCode;
                        displayErrorMessage(msg);
                    }
                });
            }

            @Override
            public void onDeviceModelNumberRead(String modelNumber) {
                // Unlike the add-device path, these values are written straight from the callback
                // into fUpdate's BLEDevice, not posted through handler.
                fUpdate.getDevice().getBLEDevice().setModelNumber(modelNumber);
            }

            @Override
            public void onDeviceIMSIRead(String imsi) {
                fUpdate.getDevice().getBLEDevice().setImsi(imsi);
            }

            @Override
            public void onDeviceFirmwareVersionRead(String firmwareVersion) {
                fUpdate.getDevice().getBLEDevice().setFirmwareVersion(firmwareVersion);
            }

            @Override
            public void onComplete() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) pDialog.dismiss();

                        // Only when checkValidityWithBLEDevice passes is the BluetoothDevice
                        // attached and the upgrade screen opened.
                        if (fUpdate.checkValidityWithBLEDevice()) {
                            fUpdate.getDevice().getBLEDevice().setBluetoothDevice(dev);
                            if ( getParentActivityFirmwareUpdates() != null ) {
                                getParentActivityFirmwareUpdates().goToFragmentUpgrade(FragmentActivityFirmwareUpdates.FRAGMENTDEVICEDISCOVERY, fUpdate);
                            }
                        } else {
                            // On failure the BLEDevice is detached from fUpdate's device, so a
                            // later tap starts again from checkDevice.
                            fUpdate.getDevice().setBLEDevice(null);
                            displayErrorMessage(R.string.err_firmwareupdateincompatible);
                        }
                    }
                }, 2000);
            }
        });
    }
}
