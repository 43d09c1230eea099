/*
 * Shows a management screen for one device or one group, builds a list of actions for it, and
 * carries out those actions. reload picks the target, preferring what the parent activity holds,
 * and sends it to loadDeviceDetails or loadGroupDetails. loadDeviceDetails fetches a fresh copy of
 * the device on a worker thread, then builds rows based on type and ownership. A row tap is
 * matched by its display name in deviceSettingClickListener, which either navigates, asks for
 * confirmation, or sends a command. Every background result is posted back through handler before
 * any view is touched. The photo flow runs displayAddPhotoDialog, onActivityResult (request 102),
 * uploadImage, then reloadDevicePic.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.DeviceSetting;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Relies on members it does not declare: the root view v, handler, type, and the navigation and
 * dialog helpers. These come from FragmentBase. The fields below hold the current target and the
 * state shared between the background callbacks.
 */
public class FragmentDeviceDetails extends FragmentBase {

    /**
     * Its adapter is replaced by a new AdapterDeviceSettings each time device or group rows are
     * built.
     */
    private ListView lstDeviceSettings=null;

    /**
     * Rows of the action list. loadDeviceDetails rebuilds them only when this is null or empty, so
     * reload clears it first to force a rebuild for the new target.
     */
    private ArrayList<DeviceSetting> deviceSettings=null;
    private ImageView ivDevice=null;
    private ProgressBar pbLoading=null;
    /**
     * Both sizes are 85 dp converted to pixels in onInitialize, and they are used as the requested
     * thumbnail size. On a display with density 2.0 each becomes 170.
     */
    private int imageWidth=0;
    private int imageHeight=0;

    private View rlDevice=null;
    private ImageView ivArrow=null;

    /**
     * The device being managed. It is null while a group is shown. After a successful refresh it
     * points to the server copy, not to the object passed in.
     */
    private Device dev=null;
    /**
     * The object handed to reload. It is kept so that an id filled in by the server, and a new
     * picture, also reach that original object after dev has been replaced.
     */
    private Device originalDevice=null;
    private Group group=null;
    /**
     * Plays the same role as originalDevice, but for groups. It receives the new picture URL in
     * reloadDevicePic.
     */
    private Group originalGroup=null;

    private View btnArm=null;

    /**
     * Prefix for the "shared by" line, read once in onInitialize and joined with the owner name
     * after the refresh.
     */
    private String sharedBy=null;
    /**
     * File path given to the camera app. onActivityResult uses it only when no Uri comes back, and
     * then resets it to null.
     */
    private String currentTakenPicturePath=null;

    /**
     * Non-null while the push-button dialog is showing. It stops a second copy from opening and
     * lets a row tap dismiss the dialog.
     */
    private AlertDialog dialogPLSButtonFunctions=null;

    public FragmentDeviceDetails() {
        super();
    }

    /**
     * The context argument is not used; the fragment is created with no arguments.
     */
    public static Fragment newInstance(Context context) {
        FragmentDeviceDetails frag = new FragmentDeviceDetails();
        return frag;
    }

    @Override
    protected void onFragmentHidden() {

    }
    @Override
    protected void onFragmentVisible() {

    }
    /**
     * Gallery picks and camera captures share request code 102, so the result itself tells them
     * apart: a gallery pick carries a data Uri, and a capture with EXTRA_OUTPUT may carry none.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri selectedImage=null;
                    String currentPath = null;
                    if (data!=null) {
                        selectedImage = data.getData();
                    }
                    // Example: a gallery pick gives uploadImage(uri, null). A capture that returns
                    // data null gives uploadImage(null, currentTakenPicturePath). Any exception
                    // while starting the upload is swallowed.
                    if (selectedImage==null) {
                        currentPath = currentTakenPicturePath;
                    }
                    uploadImage(selectedImage, currentPath);
                } catch (Exception ex) {
                }
            }
            // This runs for cancelled results as well, so a stale capture path cannot be reused by
            // a later gallery pick.
            currentTakenPicturePath=null;
        }
    }

    @Override
    public int getContentView() {
        return R.layout.fragmentdevicedetails;
    }

    @Override
    protected void onInitialize() {
        // Runs once the layout is inflated. It looks up views, sizes the thumbnail, and wires the
        // fixed click handlers. Any content is filled in later by reload or by loadDeviceDetails.
        sharedBy = getResources().getString(R.string.device_sharedby);

        ivDevice = (ImageView) v.findViewById(R.id.ivDevice);
        pbLoading=(ProgressBar)v.findViewById(R.id.pbLoading);

        // The cast truncates. For example, 85 dp at density 1.5 is 127.5, which becomes 127
        // pixels.
        imageWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
        imageHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());

        rlDevice=(View)v.findViewById(R.id.rlDevice);
        ivArrow=(ImageView)v.findViewById(R.id.ivArrow);

        View leftCommand = (View) v.findViewById(R.id.txtLeftCmd);
        leftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(false);
            }
        });

        // This screen has no right-hand command, so the view is hidden but keeps its space.
        v.findViewById(R.id.txtRightCommand).setVisibility(View.INVISIBLE);

        btnArm=v.findViewById(R.id.btnArm);
        // Stays hidden until a refreshed VLT device is found in loadDeviceDetails; reload hides it
        // again for each new target.
        btnArm.setVisibility(View.GONE);

        // Only UBTRACK attaches the arm handler. The button is made visible only in the VLT
        // branch, which also sits under UBTRACK.
        if (type==TYPE.UBTRACK) {
            btnArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Armed status 0 means disarmed
                    if (dev.getLastArmedStatus()==0) {
                        // Any status other than 0 counts as armed, so a tap disarms. armDevice and
                        // disArmDevice flip the stored status on success, which makes the next tap
                        // send the opposite command.
                        armDevice(dev);
                    }
                    else {
                        disArmDevice(dev);
                    }
                }
            });
        }

        // These handlers are removed again for non-owners once loadDeviceDetails gets the server
        // copy and sees the ownership.
        rlDevice.setOnClickListener(changeNameListener);
        ivDevice.setOnClickListener(updatePhotoListener);

        lstDeviceSettings=(ListView)v.findViewById(R.id.lstSettings);

        // Loads only when a device is already set. Otherwise the view stays empty until reload
        // supplies a target.
        if (dev!=null) {
            loadDeviceDetails();
        }
    }

    @Override
    public void onBack() {
        // Only a group view is rebuilt on return. It is drawn from the group object in memory,
        // without a network call.
        if (group!=null) {
            loadGroupDetails();
        }
    }

    @Override
    public void reload(Object object) {
        // First resets to a neutral state: arm button hidden, name and photo taps off, arrow
        // hidden, image cleared, rows emptied. Nothing from the previous target shows while the
        // new one loads.
        btnArm.setVisibility(View.GONE);

        rlDevice.setOnClickListener(null);
        ivDevice.setOnClickListener(null);
        rlDevice.setClickable(false);
        ivArrow.setVisibility(View.INVISIBLE);

        ivDevice.setImageBitmap(null);

        if (deviceSettings!=null) {
            deviceSettings.clear();
        }

        // The parent activity's value overrides the argument. UbTrack always uses its initial
        // device, even when that is null. UbGate prefers its device, then its group, and keeps the
        // argument when it has neither.
        if (getParentActivityUbTrack()!=null) {
            object=getParentActivityUbTrack().getInitialDevice();
        }
        else if (getParentActivityUbGate()!=null) {
            if (getParentActivityUbGate().getInitialDevice()!=null) {
                object=getParentActivityUbGate().getInitialDevice();
            }
            else if (getParentActivityUbGate().getInitialGroup()!=null) {
                object=getParentActivityUbGate().getInitialGroup();
            }
        }

        // Setting a device clears the group and setting a group clears the device, so at most one
        // is non-null. If object is neither type, the previous dev or group stays and is simply
        // loaded again.
        if (object!=null && object instanceof Device) {
            this.dev = (Device)object;
            this.originalDevice = dev;
            this.group = null;
            this.originalGroup = null;
        }
        else if (object!=null && object instanceof Group) {
            this.group = (Group)object;
            this.originalGroup=group;
            this.dev = null;
            this.originalDevice=null;
        }

        // A device wins over a group here. When neither is set the fragment cannot show anything
        // and navigates back.
        if (dev!=null) {
            loadDeviceDetails();
        }
        else if (group!=null) {
            loadGroupDetails();
        }
        else {
            // What if we can't get any object to manage?
            goBack(false);
        }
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
    protected void onActivityCreated() {

    }

    /**
     * This single instance is attached and removed repeatedly depending on ownership, so reference
     * checks on it stay valid.
     */
    private View.OnClickListener updatePhotoListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayAddPhotoDialog();
        }
    };
    /**
     * Both activities are sent the FRAGMENTDEVICEDETAILS constant as the origin, and for UBGATE
     * the device is passed when set, otherwise the group.
     */
    private View.OnClickListener changeNameListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (type==TYPE.UBTRACK && getParentActivityUbTrack() != null) {
                getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTDEVICEDETAILS, dev);
            }
            else if (type==TYPE.UBGATE && getParentActivityUbGate() != null) {
                if (dev!=null) {
                    getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, dev);
                }
                else if (group!=null) {
                    getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, group);
                }
            }
        }
    };

    /**
     * Works in two phases. First it fills the header from the current dev at once. Then it fetches
     * a fresh copy on a worker thread, and from that copy sets ownership-based rows, the arm
     * button, and the owner name.
     */
    private void loadDeviceDetails() {
        final ImageView ivBatteryLevel=(ImageView)v.findViewById(R.id.ivBatteryLevel);
        final TextView txtBatteryLevel=(TextView)v.findViewById(R.id.txtBatteryLevel);

        ((TextView) v.findViewById(R.id.txtTitle)).setText(R.string.footer_manage);
        v.findViewById(R.id.txtDeviceName).setVisibility(View.GONE);
        // UBTRACK uses each header field for its own purpose and hides the battery. The other type
        // puts the name in the ID field and the serial in the firmware field, hides last seen, and
        // shows the battery.
        if (type==TYPE.UBTRACK) {
            v.findViewById(R.id.txtDeviceName).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txtDeviceName)).setText(dev.getName());
            ((TextView) v.findViewById(R.id.txtDeviceID)).setText(getResources().getString(R.string.devices_deviceid) + " " + dev.getSerialNumber());
            ((TextView) v.findViewById(R.id.txtDeviceLastSeen)).setText(dev.getLastSeen());

            if (dev.getFirmwareVersion()!=null) {
                String fVersion=dev.getFirmwareVersion();
                try {
                    // The firmware string is reformatted to two decimals, so "1.5" becomes "1.50"
                    // and "2" becomes "2.00". A value that is not a number makes parseFloat throw,
                    // and the raw string is shown unchanged.
                    DecimalFormat df = new DecimalFormat("0.00");
                    fVersion=df.format(Float.parseFloat(fVersion));
                }
                catch (Exception ex) {}
                ((TextView) v.findViewById(R.id.txtFirmwareVersion)).setText(getResources().getString(R.string.device_firmwareversion) + " " + fVersion);
            }
            else {
                ((TextView) v.findViewById(R.id.txtFirmwareVersion)).setText(getResources().getString(R.string.device_firmwareversion));
            }

            v.findViewById(R.id.ivBatteryLevel).setVisibility(View.GONE);
            v.findViewById(R.id.txtBatteryLevel).setVisibility(View.GONE);
        }
        else {
            ((TextView) v.findViewById(R.id.txtDeviceID)).setText(dev.getName());
            ((TextView) v.findViewById(R.id.txtFirmwareVersion)).setText(dev.getSerialNumber());
            v.findViewById(R.id.txtDeviceLastSeen).setVisibility(View.INVISIBLE);

            ivBatteryLevel.setVisibility(View.VISIBLE);
            txtBatteryLevel.setVisibility(View.VISIBLE);

            ivBatteryLevel.setImageResource(getBatteryImageResourceID(dev.getBatteryLevel(),dev.isCharging()));
            txtBatteryLevel.setText(getBatteryLevel(dev.getBatteryLevel(),dev.isCharging()));
        }

        // The "shared by" line is hidden only when a profile is known and the owner id matches it.
        // For everyone else it stays visible but empty until the refresh writes the owner name.
        final Profile profile=DataAccess.getInstance().getMyProfile();
        final TextView txtDeviceSharedBy=(TextView)v.findViewById(R.id.txtDeviceSharedBy);

        txtDeviceSharedBy.setText("");
        txtDeviceSharedBy.setVisibility(View.VISIBLE);
        if (profile!=null) {
            if (dev.getOwnerID()==profile.getUserID()) {
                txtDeviceSharedBy.setVisibility(View.GONE);
            }
        }

        Size imageSize=new Size(imageWidth,imageHeight);
        // The thumbnail is requested at the 85 dp size. The callback receives the view it was
        // asked for and sets the bitmap on it.
        DataAccess.getInstance().getImage(ivDevice, dev.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
            @Override
            public void onBitmapReady(View view, Bitmap b) {
                ((ImageView)view).setImageBitmap(b);
            }
        });

        // The list stays hidden behind the spinner until the refresh answers, so no stale rows can
        // be tapped.
        lstDeviceSettings.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking fetch on a new thread, keyed by id and by the ordinal of the device
                // class. All view work on the result is posted through handler.
                final UbWallResult result=DataAccess.getInstance().getSingleUbWallDeviceForUser(dev.getId(), dev.getDeviceClass().ordinal());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        if (result.getCode()== UbWallResult.UBWALLCODE.SUCCESS) {
                            lstDeviceSettings.setVisibility(View.VISIBLE);

                            final Device newDev=(Device)result.getData();
                            // The picture reference from the device already shown is copied onto
                            // the server copy before that copy replaces it.
                            newDev.setPicture(dev.getPicture());

                            // From here on, commands, dialogs and the adapter read the refreshed
                            // object. originalDevice still points to the object passed to reload.
                            dev = newDev;
                            setInitialDevice(dev);

                            // A device received with id -1 takes the server id, so the caller's
                            // object can be matched later. For example, -1 becomes 57 if the
                            // server copy has id 57.
                            if (originalDevice.getId()==-1) {
                                originalDevice.setId(dev.getId());
                            }

                            txtDeviceSharedBy.setText(sharedBy + " " + dev.getOwnerName());

                            // Rows are built only when the list is empty. If they already exist,
                            // they are reused as they are, and the ownership-based click handling
                            // below is not applied again.
                            if (deviceSettings == null || deviceSettings.size() == 0) {
                                deviceSettings = new ArrayList<>();

                                // Example orders: an owned UBTRACK PSL gets ids 0, 1, 2, 5, 3
                                // (settings, alert, sharing, push-button, delete). A non-owned VLT
                                // gets 0, 4, 1 (settings, heartbeat, unshare). SOS and HAT get no
                                // settings row. The ids repeat across rows and are not used for
                                // dispatch.
                                if (type==TYPE.UBTRACK) {
                                    if (dev.getUbTrackDeviceType()== Device.UBTRACKDEVICETYPE.PSL ||
                                            dev.getUbTrackDeviceType()== Device.UBTRACKDEVICETYPE.PTT) {
                                        // Each resource lookup is guarded because getResources
                                        // needs the fragment to be attached. A result that arrives
                                        // after detaching adds no rows.
                                        if (getContext()!=null) {
                                            deviceSettings.add(new DeviceSetting("0", getResources().getString(R.string.device_ubtracksetting)));
                                        }
                                    }
                                    else if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.SOS ||
                                            dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.HAT) {
                                    }
                                    else if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
                                        if (getContext()!=null) {
                                            deviceSettings.add(new DeviceSetting("0", getResources().getString(R.string.device_ubtracksetting)));

                                            TextView txtArm = (TextView) v.findViewById(R.id.txtArm);
                                            // The label follows the refreshed armed status: 0
                                            // shows "arm" and any other value shows "disarm". The
                                            // button appears only for VLT devices.
                                            if (dev.getLastArmedStatus() == 0) {
                                                txtArm.setText(R.string.device_arm);
                                            }
                                            else {
                                                txtArm.setText(R.string.device_disarm);
                                            }
                                            btnArm.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                else if (type==TYPE.UBGATE) {
                                    if (getContext()!=null) {
                                        deviceSettings.add(new DeviceSetting("0", getResources().getString(R.string.device_setting)));

                                        // The battery view is redrawn from the refreshed copy,
                                        // which can differ from the first-phase values drawn from
                                        // the old dev.
                                        ivBatteryLevel.setVisibility(View.VISIBLE);
                                        txtBatteryLevel.setVisibility(View.VISIBLE);

                                        ivBatteryLevel.setImageResource(getBatteryImageResourceID(newDev.getBatteryLevel(), newDev.isCharging()));
                                        txtBatteryLevel.setText(getBatteryLevel(newDev.getBatteryLevel(), newDev.isCharging()));
                                    }
                                }

                                final Profile profile=DataAccess.getInstance().getMyProfile();
                                // A missing profile counts the same as not being the owner. A
                                // non-owner only gets unshare (plus heartbeat for VLT), and the
                                // name and photo click targets are removed. The owner gets alert,
                                // sharing (plus the push-button setting for PSL and heartbeat for
                                // VLT) and delete, and editing is re-enabled.
                                if (profile==null || newDev.getOwnerID()!=profile.getUserID()) {
                                    if (getContext()!=null) {
                                        if (newDev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
                                            deviceSettings.add(new DeviceSetting("4", getResources().getString(R.string.device_getheartbeat)));
                                        }
                                        // For non-owners the name row, photo and arrow are
                                        // disabled as well. This undoes the handlers set in
                                        // onInitialize.
                                        deviceSettings.add(new DeviceSetting("1", getResources().getString(R.string.device_unsharedevice)));
                                        rlDevice.setOnClickListener(null);
                                        ivDevice.setOnClickListener(null);
                                        rlDevice.setClickable(false);
                                        ivArrow.setVisibility(View.INVISIBLE);
                                    }
                                }
                                else {
                                    if (getContext()!=null) {
                                        deviceSettings.add(new DeviceSetting("1", getResources().getString(R.string.device_alertsetting)));
                                        deviceSettings.add(new DeviceSetting("2", getResources().getString(R.string.device_devicesharingsetting)));
                                        // The push-button row exists only for PSL devices owned by
                                        // this user. Its current mode is shown by
                                        // AdapterDeviceSettings.
                                        if (newDev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL) {
                                            deviceSettings.add(new DeviceSetting("5", getResources().getString(R.string.device_sosbuttonsettings)));
                                        }
                                        if (newDev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
                                            deviceSettings.add(new DeviceSetting("4", getResources().getString(R.string.device_getheartbeat)));
                                        }
                                        deviceSettings.add(new DeviceSetting("3", getResources().getString(R.string.device_deletedevice)));

                                        // Re-enables editing, because reload disabled it before
                                        // the load.
                                        rlDevice.setOnClickListener(changeNameListener);
                                        ivDevice.setOnClickListener(updatePhotoListener);
                                        ivArrow.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // A new adapter is created on every successful load, even when the
                            // rows were reused.
                            if (getContext()!=null) {
                                AdapterDeviceSettings adapter = new AdapterDeviceSettings(getContext(), R.layout.view_listitemdevicesetting, deviceSettings);
                                lstDeviceSettings.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            // On failure the list stays hidden and no rows or ownership changes
                            // are applied.
                            displayErrorMessage(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the group screen at once from memory, with no fetch. The name goes in the ID field
     * and the device count in the firmware field. For example, three devices shows "3" followed by
     * the generic_devices1 text.
     */
    private void loadGroupDetails() {
        pbLoading.setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.txtTitle)).setText(R.string.footer_manage);

        v.findViewById(R.id.txtDeviceName).setVisibility(View.GONE);
        v.findViewById(R.id.txtDeviceSharedBy).setVisibility(View.GONE);
        v.findViewById(R.id.ivBatteryLevel).setVisibility(View.GONE);
        v.findViewById(R.id.txtBatteryLevel).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.txtDeviceID)).setText(group.getName());
        ((TextView) v.findViewById(R.id.txtFirmwareVersion)).setText(group.getDevices().size()+" "+getResources().getString(R.string.generic_devices1));
        v.findViewById(R.id.txtDeviceLastSeen).setVisibility(View.GONE);

        final Size imageSize=new Size(imageWidth,imageHeight);
        DataAccess.getInstance().getImage(ivDevice, group.getPictureURL(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
            @Override
            public void onBitmapReady(View view, Bitmap b) {
                ((ImageView)view).setImageBitmap(b);
            }
        });

        // Group editing is always turned on here, with no ownership check as devices have.
        rlDevice.setOnClickListener(changeNameListener);
        ivDevice.setOnClickListener(updatePhotoListener);
        ivArrow.setVisibility(View.VISIBLE);

        // Always replaces the list with exactly two rows, manage devices and delete group. Rows
        // left from a device screen are discarded.
        deviceSettings=new ArrayList<>();
        deviceSettings.add(new DeviceSetting("0",getResources().getString(R.string.ubgate_managegroupdevices)));
        deviceSettings.add(new DeviceSetting("1",getResources().getString(R.string.ubgate_deletegroup)));

        if (getContext()!=null) {
            AdapterDeviceSettings adapter = new AdapterDeviceSettings(getContext(), R.layout.view_listitemdevicesetting, deviceSettings);
            lstDeviceSettings.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets a caller push a newer VLT state in. It updates only the arm label and last seen. dev is
     * not changed, so the arm button still acts on the status stored in dev. Any exception is
     * ignored.
     */
    public void refreshVLTDevice(Device device) {
        try {
            TextView txtArm = (TextView) v.findViewById(R.id.txtArm);
            if (device.getLastArmedStatus() == 0) {
                txtArm.setText(R.string.device_arm);
            }
            else {
                txtArm.setText(R.string.device_disarm);
            }

            TextView txtLastSeen = (TextView) v.findViewById(R.id.txtDeviceLastSeen);
            txtLastSeen.setText(device.getLastSeen());
        }
        catch (Exception ex) {
        }
    }

    /**
     * Same as refreshVLTDevice but updates only the last-seen text.
     */
    public void refreshPSLDevice(Device device) {
        try {
            TextView txtLastSeen = (TextView) v.findViewById(R.id.txtDeviceLastSeen);
            txtLastSeen.setText(device.getLastSeen());
        }
        catch (Exception ex) {
        }
    }

    /**
     * A blocking fetch, called inside command callbacks before their results are posted. It
     * returns null on failure or when the payload is not a Device. The old picture is kept only
     * when the new copy has none, and a thumbnail fetch is started with no callback.
     */
    private Device getUpdatedSingleDevice(Device dev) {
        Device d=null;
        final UbWallResult result=DataAccess.getInstance().getSingleUbWallDeviceForUser(dev.getId(), dev.getDeviceClass().ordinal());
        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS &&
                result.getData()!=null && result.getData() instanceof Device) {
            d=(Device)result.getData();
            if (d.getPicture()==null) {
                d.setPicture(dev.getPicture());
            }
            DataAccess.getInstance().getImage(d.getPicture(), DataAccess.IMAGETYPE.THUMBNAIL);
        }
        return d;
    }

    /**
     * Does nothing outside UBTRACK. It updates last seen and the battery views from whichever copy
     * the command callback got.
     */
    private void showDeviceInfo(Device device) {
        if (type==TYPE.UBTRACK) {
            ImageView ivBatteryLevel=(ImageView)v.findViewById(R.id.ivBatteryLevel);
            TextView txtBatteryLevel=(TextView)v.findViewById(R.id.txtBatteryLevel);

            ((TextView) v.findViewById(R.id.txtDeviceLastSeen)).setText(device.getLastSeen());

            ivBatteryLevel.setImageResource(getBatteryImageResourceID(device.getBatteryLevel(),device.isCharging()));
            txtBatteryLevel.setText(getBatteryLevel(device.getBatteryLevel(),device.isCharging()));

        }
    }

    /**
     * Sends a heartbeat request while a progress dialog shows. onDone first fetches a fresh device
     * inside the callback, so the dialog stays up until that fetch returns, and then posts the
     * view work.
     */
    private void requestHeartBeat() {
        final ProgressDialog pDialog=showProgressDialog();

        DataAccess.getInstance().getHeartBeat(dev, new WebSocketProvider.ICommandListenerWithArguments() {
            @Override
            public void onDone(final Object argument) {
                final Device device=getUpdatedSingleDevice(dev);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            // A failed refresh leaves the current header as it is but still shows
                            // the heartbeat text.
                            if (device != null) {
                                setInitialDevice(device);

                                showDeviceInfo(device);
                            }

                            if (argument != null && argument instanceof WebSocketProvider.HeartbeatMessage) {
                                final WebSocketProvider.HeartbeatMessage hb = (WebSocketProvider.HeartbeatMessage) argument;
                                String msg = getResources().getString(R.string.device_heartbeatresponse);
                                DecimalFormat df = new DecimalFormat("0%");
                                // The battery level is scaled to a fraction for the percent
                                // format. For example, 87 becomes 0.87 and prints as "87%",
                                // followed by a newline and the current date and time. The text is
                                // shown through displayErrorMessage even though the request
                                // succeeded.
                                float bLevel = hb.batteryLevel / 100f;
                                String level = df.format(bLevel);
                                msg += " " + level + "\n" + Configuration.getTodayDateTime();

                                displayErrorMessage(msg);
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            // Each of the three outcomes dismisses the dialog. Errors show the result message, and
            // timeouts show a toast only while a context exists.
            @Override
            public void onWebError(final UbWallResult res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            displayErrorMessage(res);
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            @Override
            public void onTimedOut() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            if (getContext() != null) {
                                Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        });
    }

    /**
     * The parameter hides the field. Callers pass the field's device, so the status set below
     * lands on the object the arm button reads.
     */
    private void armDevice(final Device dev) {
        final ProgressDialog pDialog=showProgressDialog();

        DataAccess.getInstance().armDevice(dev, new WebSocketProvider.ICommandListener() {
            @Override
            public void onDone() {
                final Device device=getUpdatedSingleDevice(dev);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            // The refreshed copy goes to setInitialDevice and the header, but the
                            // dev field is not replaced by it.
                            if (device != null) {
                                setInitialDevice(device);

                                showDeviceInfo(device);
                            }
                            TextView txtArm = (TextView) v.findViewById(R.id.txtArm);
                            // The label and stored status are set to armed even when the refresh
                            // returned null. Without the stored 1, the next tap would send arm
                            // again.
                            txtArm.setText(R.string.device_disarm);
                            dev.setLastArmedStatus(1);
                        }
                        catch (Exception ex){}
                    }
                });
            }

            @Override
            public void onWebError(final UbWallResult res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog!=null) {
                                pDialog.dismiss();
                            }
                            displayErrorMessage(res);
                        }
                        catch (Exception ex){}
                    }
                });
            }

            @Override
            public void onTimedOut() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog!=null) {
                                pDialog.dismiss();
                            }
                            if (getContext()!=null) {
                                Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception ex){}
                    }
                });
            }
        });
    }

    /**
     * Mirrors armDevice. On success the label becomes "arm" and the stored status becomes 0, so
     * the next tap arms.
     */
    private void disArmDevice(final Device dev) {
        final ProgressDialog pDialog=showProgressDialog();

        DataAccess.getInstance().disArmDevice(dev, new WebSocketProvider.ICommandListener() {
            @Override
            public void onDone() {
                final Device device=getUpdatedSingleDevice(dev);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            if (device != null) {
                                setInitialDevice(device);

                                showDeviceInfo(device);
                            }
                            TextView txtArm = (TextView) v.findViewById(R.id.txtArm);
                            txtArm.setText(R.string.device_arm);
                            dev.setLastArmedStatus(0);
                        }
                        catch (Exception ex){}
                    }
                });
            }

            @Override
            public void onWebError(final UbWallResult res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog!=null) {
                                pDialog.dismiss();
                            }
                            displayErrorMessage(res);
                        }
                        catch (Exception ex){}
                    }
                });
            }

            @Override
            public void onTimedOut() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog!=null) {
                                pDialog.dismiss();
                            }
                            if (getContext()!=null) {
                                Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception ex){}
                    }
                });
            }
        });
    }

    /**
     * Identifies a row by comparing its display name with string resources. The ids are not used.
     * A name that matches no branch does nothing.
     */
    private View.OnClickListener deviceSettingClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceSetting devSett=(DeviceSetting)v.getTag();
            // Both activities use the same settings row name, and each goes to its own settings
            // screen with dev.
            if (devSett.getName().compareTo(getResources().getString(R.string.device_ubtracksetting))==0) {
                if (type==TYPE.UBTRACK && getParentActivityUbTrack() != null) {
                    getParentActivityUbTrack().goToUbTrackSettings(FragmentActivityUbTrack.FRAGMENTDEVICEDETAILS, dev);
                }
                else if (type==TYPE.UBGATE && getParentActivityUbGate() != null) {
                    getParentActivityUbGate().goToFragmentUbGateSettings(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, dev);
                }
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_alertsetting))==0) {
                if (type==TYPE.UBTRACK && getParentActivityUbTrack() != null) {
                    getParentActivityUbTrack().goToAlertSettings(FragmentActivityUbTrack.FRAGMENTDEVICEDETAILS, dev);
                }
                else if (type==TYPE.UBGATE && getParentActivityUbGate() != null) {
                    getParentActivityUbGate().goToFragmentAlertSettings(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, dev);
                }
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_devicesharingsetting))==0) {
                if (type == TYPE.UBTRACK && getParentActivityUbTrack() != null) {
                    getParentActivityUbTrack().goToSharingSettings(FragmentActivityUbTrack.FRAGMENTDEVICEDETAILS, dev);
                }
                else if (type==TYPE.UBGATE && getParentActivityUbGate() != null) {
                    getParentActivityUbGate().goToFragmentSharingSettings(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, dev);
                }
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_getheartbeat))==0) {
                // A heartbeat row exists only for VLT devices, so dev here is a refreshed VLT
                // device.
                requestHeartBeat();
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.ubgate_managegroupdevices))==0) {
                // The group's newDevices list is emptied before the manage screen opens, so that
                // screen starts from an empty list.
                group.getNewDevices().clear();
                if (getParentActivityUbGate() != null) {
                    getParentActivityUbGate().goToFragmentManageGroup(FragmentActivityUbGate.FRAGMENTDEVICEDETAILS, group);
                }
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_unsharedevice))==0) {
                // The unshare and delete paths ask for confirmation first and pass the current dev
                // into the dialog.
                displayUnshareConfirmationDialog(dev);
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_deletedevice))==0) {
                displayDeleteDeviceConfirmationDialog(dev);
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.ubgate_deletegroup))==0) {
                displayDeleteGroupConfirmationDialog(group);
            }
            else if (devSett.getName().compareTo(getResources().getString(R.string.device_sosbuttonsettings))==0) {
                // The push-button row is built only for owned PSL devices, and the dialog ignores
                // repeat taps while open.
                displayPSLButtonFunctionsDialog();
            }
        }
    };

    private void displayUnshareConfirmationDialog(final Device device) {
        // The dialog is built on Configuration.getAppContext(), not on the fragment's context. The
        // device name is inserted into the message through a format argument.
        AlertDialog.Builder builder = new AlertDialog.Builder( Configuration.getAppContext());

        String message=getResources().getString(R.string.device_unshareconfirmation, device.getName());
        builder.setMessage(message);

        // Only "yes" starts the action; both buttons dismiss first.
        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                unshareDevice(device);
            }
        });

        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private void displayDeleteDeviceConfirmationDialog(final Device device) {
        // Same pattern as the unshare dialog, with a fixed message and deleteDevice on "yes".
        AlertDialog.Builder builder = new AlertDialog.Builder( Configuration.getAppContext());

        builder.setMessage(R.string.device_deleteconfirmation);

        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteDevice(device);
            }
        });

        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private void displayDeleteGroupConfirmationDialog(final Group group) {
        // Same pattern again, calling deleteGroup on "yes".
        AlertDialog.Builder builder = new AlertDialog.Builder( Configuration.getAppContext());

        builder.setMessage(R.string.ubgate_deletegroupconfirmation);

        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteGroup(group);
            }
        });

        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }


    /**
     * A negative id skips the server and counts as success, so a group never stored remotely is
     * simply left. For example, id -1 leads to goBack(true) without any request.
     */
    private void deleteGroup(final Group group) {
        final ProgressDialog pDialog=showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess.getInstance().getMyProfile();
                UbWallResult result=new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
                if (group.getId()>=0) {
                    result=DataAccess.getInstance().deleteUbGateGroup(group.getId());
                }
                final UbWallResult res=result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog!=null) {
                            pDialog.dismiss();
                        }

                        if (res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                            // Needs to refresh
                            setHomeNeedsRefresh();

                            // After success the home screen is flagged for refresh. Deleting the
                            // activity's own initial group goes home, because nothing remains to
                            // return to. Anything else goes back one step. Without a UbGate parent
                            // there is no navigation.
                            if (getParentActivityUbGate()!=null) {
                                Group initialGroup=getParentActivityUbGate().getInitialGroup();
                                if (initialGroup!=null && initialGroup.getId()==group.getId()) {
                                    goHome();
                                }
                                else {
                                    goBack(true);
                                }
                            }
                        }
                        else {
                            displayErrorMessage(res);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Outcomes: a negative id gives success with no request. A non-negative id with no profile
     * gives ERROR. Otherwise the device is unshared for the current user's id, with the device
     * class ordinal.
     */
    private void unshareDevice(final Device device) {
        final ProgressDialog pDialog=showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Profile p=DataAccess.getInstance().getMyProfile();
                UbWallResult result=new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
                if (device.getId()>=0 && p==null) {
                    result=new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
                }
                else if (device.getId()>=0) {
                    result=DataAccess.getInstance().unShareUbWallDevice(device.getId(), device.getDeviceClass().ordinal(),p.getUserID());
                }
                final UbWallResult res=result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog!=null) {
                            pDialog.dismiss();
                        }

                        if (res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                            // Needs to refresh
                            setHomeNeedsRefresh();

                            // Matches by id against the initial device. Removing that device
                            // leaves the screen with nothing to return to, so it goes home.
                            Device initialDevice=getInitialDevice();
                            if (initialDevice!=null && initialDevice.getId()==device.getId()) {
                                goHome();
                            }
                            else {
                                goBack(true);
                            }
                        }
                        else {
                            displayErrorMessage(res);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as unshareDevice except that no profile is needed. A negative id is treated as
     * success with no request.
     */
    private void deleteDevice(final Device device) {
        final ProgressDialog pDialog=showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess.getInstance().getMyProfile();
                UbWallResult result=new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
                if (device.getId()>=0) {
                    result=DataAccess.getInstance().deleteUbWallDevice(device.getId(),device.getDeviceClass().ordinal());
                }
                final UbWallResult res=result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog!=null) {
                            pDialog.dismiss();
                        }

                        if (res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                            // Needs to refresh
                            setHomeNeedsRefresh();

                            Device initialDevice=getInitialDevice();
                            if (initialDevice!=null && initialDevice.getId()==device.getId()) {
                                goHome();
                            }
                            else {
                                goBack(true);
                            }
                        }
                        else {
                            displayErrorMessage(res);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The list always offers the gallery. The camera option is added only when the device reports
     * a camera, so index 1 exists only then and the else branch handles the gallery.
     */
    private void displayAddPhotoDialog() {
        if (getContext() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            String[] options = null;
            if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                String[] optionsWithCam = {getResources().getString(R.string.generic_chosefromgallery), getResources().getString(R.string.generic_takepicture)};
                options = optionsWithCam;
            } else {
                String[] optionsWithoutCam = {getResources().getString(R.string.generic_chosefromgallery)};
                options = optionsWithoutCam;
            }

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 1) {
                        // Take Picture
                        String currentImagesPath = DataAccess.getInstance().getUbWallPicturesPath();
                        if (currentImagesPath != null) {
                            // The file name is the current time in milliseconds plus ".jpg", in
                            // the app's pictures folder. If that folder path is null, nothing
                            // starts.
                            File imgFile = new File(currentImagesPath, new Date().getTime() + ".jpg");
                            // The path is recorded before launching because a capture result may
                            // carry no Uri, and onActivityResult then falls back to this path.
                            currentTakenPicturePath = imgFile.getPath();
                            if (imgFile != null) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                Uri preInsertedUri = Uri.fromFile(imgFile);
                                try {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, preInsertedUri);
                                    startActivityForResult(intent, 102);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } else {
                        // Choose from gallery
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Uses the same request code as the camera, so onActivityResult handles
                        // both.
                        startActivityForResult(photoPickerIntent, 102);
                    }
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Off the main flow, the image is downscaled with 400 by 400 as the requested size, then
     * uploaded for the group if one is set, otherwise for dev. With neither set it fails with
     * ERROR.
     */
    private void uploadImage(final Uri selectedImage, final String imagePath) {
        final ProgressDialog pDialog=showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String path=DataAccess.getInstance().downScaleImage(selectedImage,imagePath,400,400);
                UbWallResult res;
                if (group!=null) {
                    res=DataAccess.getInstance().uploadGroupPic(group.getId(),path);
                }
                else if (dev!=null) {
                    res=DataAccess.getInstance().uploadDevicePic(dev.getId(),String.valueOf(dev.getDeviceClass().ordinal()),path);
                }
                else {
                    res=new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
                }
                final UbWallResult result=res;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        if (result.getCode()!= UbWallResult.UBWALLCODE.SUCCESS) {
                            displayErrorMessage(result);
                        }
                        else {
                            // On success the home screen is flagged for refresh, and the new
                            // picture reference is fetched instead of showing the local file.
                            setHomeNeedsRefresh();
                            reloadDevicePic();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the thumbnail to a white background, fetches the group or device on a worker thread,
     * and copies the new picture into both the current and original objects. It then fetches and
     * shows the thumbnail. A failed fetch leaves the view blank.
     */
    private void reloadDevicePic() {
        ivDevice.setImageBitmap(null);
        ivDevice.setBackgroundResource(R.drawable.color_white);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dev!=null || group!=null) {
                    UbWallResult res;
                    if (group != null) {
                        res = DataAccess.getInstance().getSingleUbGateGroupForUser(group.getId());
                    }
                    else {
                        res = DataAccess.getInstance().getSingleUbWallDeviceForUser(dev.getId(), dev.getDeviceClass().ordinal());
                    }
                    final UbWallResult result = res;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The group is checked first, matching uploadImage, so both pick the
                            // same target when both are set.
                            if (group != null) {
                                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS &&
                                        result.getData() != null && result.getData() instanceof Group) {
                                    group.setPictureURL(((Group) result.getData()).getPictureURL());
                                    originalGroup.setPictureURL(((Group) result.getData()).getPictureURL());
                                    Size imageSize = new Size(imageWidth, imageHeight);
                                    DataAccess.getInstance().getImage(group.getPictureURL(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
                                        @Override
                                        public void onBitmapReady(Bitmap b) {
                                            ivDevice.setImageBitmap(b);
                                        }
                                    });
                                }
                            } else if (dev!=null) {
                                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS &&
                                        result.getData() != null && result.getData() instanceof Device) {
                                    dev.setPicture(((Device) result.getData()).getPicture());
                                    originalDevice.setPicture(((Device) result.getData()).getPicture());
                                    Size imageSize = new Size(imageWidth, imageHeight);
                                    DataAccess.getInstance().getImage(dev.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
                                        @Override
                                        public void onBitmapReady(Bitmap b) {
                                            ivDevice.setImageBitmap(b);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The code assigns 1 to send SOS and 2 to enable live mode. updatePSLButtonFunction treats any
     * id other than 1 as live mode.
     */
    private class PSLButtonFunction {
        private String name=null;
        private int id=-1;
    }

    /**
     * Opens only if no copy is already showing. Both the dismiss and cancel listeners reset the
     * field, so the dialog can be opened again afterwards.
     */
    private void displayPSLButtonFunctionsDialog() {
        if (dialogPLSButtonFunctions==null && getContext()!=null) {

            final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder = builder.setView(view).setCancelable(true);

            final ArrayList<PSLButtonFunction> functions=new ArrayList<>();

            PSLButtonFunction function=new PSLButtonFunction();
            function.name=getResources().getString(R.string.ubtrackpls_sendsos);
            function.id=1;

            PSLButtonFunction function1=new PSLButtonFunction();
            function1.name=getResources().getString(R.string.ubtrackpls_enablelivemode);
            function1.id=2;

            functions.add(function);
            functions.add(function1);

            AdapterPLSButtonFunctions adapter = new AdapterPLSButtonFunctions(getContext(), 0, functions);

            final ListView lstGender = (ListView) view.findViewById(R.id.lstItems);
            lstGender.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            dialogPLSButtonFunctions = builder.show();

            dialogPLSButtonFunctions.setCancelable(true);
            dialogPLSButtonFunctions.setCanceledOnTouchOutside(true);

            dialogPLSButtonFunctions.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogPLSButtonFunctions = null;
                }
            });

            dialogPLSButtonFunctions.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogPLSButtonFunctions = null;
                }
            });
        }
    }

    /**
     * Closes the dialog before sending the command, so the progress dialog is not shown over the
     * choice list.
     */
    private View.OnClickListener plsButtonFunctionClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialogPLSButtonFunctions!=null) {
                dialogPLSButtonFunctions.dismiss();
            }
            PSLButtonFunction function=(PSLButtonFunction)v.getTag();
            updatePSLButtonFunction(function);
        }
    };

    /**
     * Keeps its own list and overrides getItem and getCount, so the list given to super is not
     * used.
     */
    public class AdapterPLSButtonFunctions extends ArrayAdapter<PSLButtonFunction> {
        private LayoutInflater inflater = null;
        private ArrayList<PSLButtonFunction> list=null;


        public AdapterPLSButtonFunctions(Context context, int resource, ArrayList<PSLButtonFunction> list) {
            super(context, resource);

            this.list=list;

            inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public PSLButtonFunction getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            PSLButtonFunction iView=getItem(position);
            // The click handler is attached only to new row views; recycled views already have it.
            // The tag is updated on every bind so a tap reports the current item.
            if (convertView==null) {
                view=inflater.inflate(R.layout.view_listitemsimple,null);
                view.setOnClickListener(plsButtonFunctionClickListener);
            }
            view.setTag(iView);

            view.setBackgroundResource(R.drawable.selector_transparentlightgrey);

            TextView txtName=(TextView)view.findViewById(R.id.txtName);
            txtName.setText(iView.name);

            return view;
        }
    }
    /**
     * Sends the chosen push-button mode through the command provider. Only on success is dev's
     * mode changed and the settings adapter notified, so the row's SOS or live label follows the
     * device. Errors and timeouts leave the mode unchanged.
     */
    private void updatePSLButtonFunction(final PSLButtonFunction function) {
        final ProgressDialog pDialog=showProgressDialog();
        pDialog.show();

        WebSocketProvider.ICommandListener listener=new WebSocketProvider.ICommandListener() {
            @Override
            public void onDone() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }

                            // Id 1 maps to SENDSOS and every other id to ENABLELIVEMODE. The
                            // command sent below uses the same rule.
                            if (function.id == 1) {
                                dev.setPSLDevicePushButtonMode(Device.PSLDEVICEPUSHBUTTONMODE.SENDSOS);
                            }
                            else {
                                dev.setPSLDevicePushButtonMode(Device.PSLDEVICEPUSHBUTTONMODE.ENABLELIVEMODE);
                            }

                            if (lstDeviceSettings.getAdapter() != null) {
                                ((AdapterDeviceSettings)lstDeviceSettings.getAdapter()).notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            @Override
            public void onWebError(final UbWallResult res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            displayErrorMessage(res);
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            @Override
            public void onTimedOut() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            if (getContext() != null) {
                                Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        if (function.id==1) {
            DataAccess.getInstance().setPSLButtonToSendSOS(dev, listener);
        }
        else {
            DataAccess.getInstance().setPSLButtonToEnableLiveMode(dev, listener);
        }
    }

    /**
     * Draws the action rows. Destructive actions are shown in red, and the push-button row also
     * shows the current mode taken from dev.
     */
    private class AdapterDeviceSettings extends ArrayAdapter<DeviceSetting> {

        private LayoutInflater inflater=null;
        private ArrayList<DeviceSetting> itemList=null;
        private int resourceID=-1;

        public AdapterDeviceSettings(Context context, int resourceId ,ArrayList<DeviceSetting> list) {
            super(context, resourceId,list);

            this.resourceID=resourceId;
            this.itemList=list;

            inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Returns null for a position past the end of the list instead of throwing.
         */
        @Override
        public DeviceSetting getItem(int pos) {
            DeviceSetting obj=null;
            if (itemList!=null && itemList.size()>pos) {
                obj=itemList.get(pos);
            }
            return obj;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            DeviceSetting obj=getItem(position);
            if (convertView==null) {
                view=inflater.inflate(this.resourceID, null);
            }

            view.setTag(obj);
            // The click handler is set on every bind and reads the row from the tag.
            view.setOnClickListener(deviceSettingClickListener);

            TextView txtValue=(TextView)view.findViewById(R.id.txtValue);
            txtValue.setVisibility(View.GONE);

            TextView txtDeviceSettings=(TextView)view.findViewById(R.id.txtDeviceSetting);
            if (getContext()!=null) {
                // The default color is restored on each bind because a recycled view may still be
                // red from a destructive row.
                txtDeviceSettings.setTextColor(ContextCompat.getColor(getContext(), R.drawable.font_lightblack_color));
            }

            if (obj.getName().compareTo(getResources().getString(R.string.device_unsharedevice))==0) {
                txtDeviceSettings.setTextColor(Color.RED);
            }
            else if (obj.getName().compareTo(getResources().getString(R.string.device_deletedevice))==0) {
                txtDeviceSettings.setTextColor(Color.RED);
            }
            else if (obj.getName().compareTo(getResources().getString(R.string.ubgate_deletegroup))==0) {
                txtDeviceSettings.setTextColor(Color.RED);
            }
            else if (obj.getName().compareTo(getResources().getString(R.string.device_sosbuttonsettings))==0) {
                // The value text is shown only on the push-button row and hidden on all others, so
                // recycled rows do not keep a stale mode.
                txtValue.setVisibility(View.VISIBLE);
                if (dev.getPSLDevicePushButtonMode()== Device.PSLDEVICEPUSHBUTTONMODE.SENDSOS) {
                    txtValue.setText(getResources().getString(R.string.ubtrackpls_sos));
                }
                else {
                    txtValue.setText(getResources().getString(R.string.ubtrackpls_live));
                }
            }

            txtDeviceSettings.setText(obj.getName());

            return view;
        }
    }
}
