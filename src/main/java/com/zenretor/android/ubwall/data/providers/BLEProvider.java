package com.zenretor.android.ubwall.data.providers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.lib.Conversion;
import com.zenretor.android.ubwall.lib.SecurityProvider;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * The BLEProvider provides operations for all the required operations over BLE
 * provided by the system.
 * 
 * The currently implemented functions allow for: 1) Scanning 2) Connecting and
 * reading device info 3) Checking device mode and upgrading the device firmware
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEProvider {

  // Interfaces
  /**
   * Base BLE interface for all the interfaces that are responsible for either
   * getting feedback from or sending feedback to the UI.
   * 
   */
  public interface IBLEError {
    public void onError(int errCode, int msg);
  }

  public interface IBLEScanner {
    public void onScanStopped();

    public boolean onDeviceFound(BluetoothDevice device);
    
    public void onScanError(int errCode, int msg);
  }

  public interface IBLEConnection extends IBLEError {
    public void onConnected();
  }

  public interface IBLEIMSIListener extends IBLEError {
    public void onDeviceIMSIRead(String imsi);

    /**
     * Called when the IMSI read is complete
     */
    public void onComplete();
  }

  public interface IBLEDeviceUnlockListener extends IBLEError {
    public void onDeviceUnlocked();
  }
  
  public interface IBLEDeviceInfoListener extends IBLEIMSIListener {
    public void onDeviceModelNumberRead(String modelNumber);

    public void onDeviceFirmwareVersionRead(String firmwareVersion);
  }

  public interface IBLEUpgradeListener extends IBLEError {
    public void onDeviceFound(BluetoothDevice device);
    
    public void onUpgradeStart(ProgInfo progInfo);

    public void onUpgradeProgress(ProgInfo progInfo);

    public void onUpgradeComplete();

    public void onTimeRemaining(long time);
  }
  
  public interface IBLEUpgradeResultListener extends IBLEError {
    public void onUpgradeSuccessful();
  }

  public interface IBLEModeListener extends IBLEError {
    public void onModeRead(MODE mode);
  }

  /**
   * The different modes that a sensor node can be in
   * 
   */
  public enum MODE {
    /** Normal mode */
    NORMAL,
    /** OAD (Upgrade) mode */
    OADREADY;
  }

  /** Successfully completed */
  public final static int SUCCESS = 1;
  /** Android version not supported */
  public final static int ERR_NOTSUPPORTED = 400;
  /** Could not initialize the scan */
  public final static int ERR_SCAN = 401;
  /** Could not connect to the device */
  public final static int ERR_DEVICECONNECT = 402;
  /** Could not refresh the cache */
  public final static int ERR_GATTREFRESH = 403;
  /** Could not discover the services */
  public final static int ERR_SERVICEDISCOVERY = 404;
  /** Timeout while reading the device model number */
  public final static int ERR_DEVICEMODELREADTIMEOUT = 405;
  /** Timeout while reading the device firmware version */
  public final static int ERR_DEVICEFIRMWAREREADTIMEOUT = 406;
  /** Timeout while reading the device IMSI */
  public final static int ERR_DEVICEIMSIREADTIMEOUT = 407;
  /** Could not issue a read for the model number */
  public final static int ERR_DEVICEMODELREAD = 408;
  /** Could not issue a read for the firmware version */
  public final static int ERR_DEVICEFIRMWAREREAD = 409;
  /** Could not issue a read for the IMSI */
  public final static int ERR_DEVICEIMSIREAD = 410;
  /** Could not read client configuration characteristics */
  public final static int ERR_MODECLIENTCONFIGREAD = 411;
  /** Could not set device notifications */
  public final static int ERR_MODESETNOTIFICATION = 412;
  /** Could not write the device mode */
  public final static int ERR_MODEWRITE = 413;
  /** Timeout while reading the device mode */
  public final static int ERR_MODEREADTIMEOUT = 414;
  /** Could not find the mode */
  public final static int ERR_MODENOTFOUND = 415;
  /** Could not unlock the device */
  public final static int ERR_OADFLAGGWRITE = 416;
  /** Timeout while unlocking the device */
  public final static int ERR_OADFLAGWRITETIMEOUT = 417;
  /** Could not find the device */
  public final static int ERR_DEVICENOTFOUND = 418;
  /** Could not find the OAD service */
  public final static int ERR_OADSERVICENOTFOUND = 419;
  /** Could not find the Aspenta service */
  public final static int ERR_ASPENTASERVICENOTFOUND = 420;
  /** Could not find the OAD flag characteristic */
  public final static int ERR_OADFLAGNOTFOUND = 421;
  /** Could not find the Device Info service */
  public final static int ERR_DEVICEINFONOTFOUND = 422;
  /** Could not find the Device Model number characteristic */
  public final static int ERR_DEVICEMODELNOTFOUND = 422;
  /** Could not find the Firmware Version number characteristic */
  public final static int ERR_DEVICEFIRMWAREVERSIONNOTFOUND = 423;
  /** Could not find the IMSI number characteristic */
  public final static int ERR_DEVICEIMSINOTFOUND = 424;
  /** Could not find the Upgrade characteristic */
  public final static int ERR_DEVICEUPGRADECHARACTERITICSNOTFOUND = 425;
  /** Could not write the characteristic identity (upgrade written failed ) */
  public final static int ERR_CHARIDENTITYWRITE = 426;
  /** Could not write the characteristic identity descriptor */
  public final static int ERR_CHARIDENTITYDESCRIPTORWRITE = 427;
  /** Could not set the characteristic identity */
  public final static int ERR_CHARIDENTITYSET = 428;
  /** Time out while waiting for the characteristic identity write */
  public final static int ERR_CHARIDENTITYWRITETIMEOUT = 429;
  /**
   * Probably the file is corrupted for some reason, or could not create
   * fileinputstream
   */
  public final static int ERR_FIRMWAREFILECORRUPTED = 430;
  /** Could not write the firmware header for upgrading */
  public final static int ERR_FIRMWAREHEADERWRITE = 431;
  /** Error while upgrading firmware */
  public final static int ERR_FIRMWAREUPDATE = 432;

  private boolean isSupported = false;
  private long sessionID = 0;
  private final UUID OAD_SERVICE_UUID = uuid("");
  private final UUID DEVICEINFO_SERVICE_UUID = uuid("");
  private final UUID ASPENTA_SERVICE_UUID = uuid("");
  private final UUID DEVICEINFO_MODEL_UUID = uuid("");
  private final UUID DEVICEINFO_FIRMWAREVERSION_UUID = uuid("");
  private final UUID MODE_UUID = uuid("");
  private final UUID ASPENTA_IMSI_UUID = uuid("");
  private final UUID ASPENTA_OAD_FLAG = uuid("");
  private final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid("");
  private final int IMAGE_BUFFER_SIZE = 0x40000;
  private final int OAD_BLOCK_SIZE = 16;
  private final int HAL_FLASH_WORD_SIZE = 4;
  private final int OAD_IMG_HEADER_SIZE = 8;
  private final int OAD_BUFFER_SIZE = (2 + OAD_BLOCK_SIZE);
  private int retries = 0;
  private WorkerFunnel funnel = new WorkerFunnel(1);
  private boolean busy = false;
  private BluetoothGatt gatt = null;
  private Object lockGATT = new Object();
  private byte[] oadBuffer = new byte[OAD_BUFFER_SIZE];
  private ImageHeader newImageHeader = new ImageHeader();
  private byte[] imageFile = null;
  private int noSafeWait = 50;
  private int time = 0;
  private boolean doDiscoverServices = false;

  /**
   * GATT callback tagged with the session it was created for, so that
   * callbacks from stale connections can be ignored.
   */
  public class MyBluetoothGattCallback extends BluetoothGattCallback {
    long sessionID = 0;
  }

  /**
   * The service and characteristic UUIDs are blank in this source; a blank one stays unset (null),
   * so the provider can be made and a step that needs one fails as "not found".
   */
  private static UUID uuid(String value) {
    return value.length() == 0 ? null : UUID.fromString(value);
  }

  public BLEProvider() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      if (Configuration.getAppContext().getPackageManager()
          .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        isSupported = true;
      }
    }
  }

  /**
   * Called to clean up the system before performing its duty
   */
  public void cleanUP() {

  }

  public boolean isSupported() {
    return isSupported;
  }

  private void setBusy(boolean b) {
    synchronized (lockGATT) {
      busy = b;
    }
  }

  private boolean isBusy() {
    boolean bret = false;
    synchronized (lockGATT) {
      bret = busy;
    }
    return bret;
  }

  /**
   * @param ctx
   *          The context used to access the Bluetooth adapter
   * @param listener
   *          Receives the scan callbacks
   * @param ts
   *          Scan duration in milliseconds
   */
  public boolean startScan(final Context ctx, final IBLEScanner listener,
      final int ts) {
    boolean bret = false;
    final BluetoothAdapter adapter = checkBluetoothAvailability(ctx);
    if (adapter != null) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            final BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback() {
              @Override
              public void onLeScan(BluetoothDevice device, int rcpi,
                  byte[] broadcastData) {
                // The listener decides whether the scan should stop
                if (listener != null && listener.onDeviceFound(device)) {
                  stopScan(adapter, this);
                  if (listener != null) {
                    listener.onScanStopped();
                  }
                }
              }
            };

            boolean ret = adapter.startLeScan(scanCallBack);
            if (ret) {
              // Start a thread which stops the scan after ts
              // milliseconds
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try {
                    Thread.sleep(ts);
                  } catch (Exception e) {
                  }
                  stopScan(adapter, scanCallBack);
                  if (listener != null) {
                    listener.onScanStopped();
                  }
                }
              }).start();
            } else {
              if (listener != null) {
                listener.onScanError(ERR_SCAN, R.string.ble_errscan);
              }
            }
          } catch (Exception e) {
            // ignore
          }
        }
      }).start();
      bret = true;
    }
    return bret;
  }

  /**
   * @param ctx
   *          The context used to look up the Bluetooth adapter
   */
  private BluetoothAdapter checkBluetoothAvailability(Context ctx) {
    BluetoothAdapter adapter = null;

    if (ctx.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_BLUETOOTH_LE)) {
      // Initializes a Bluetooth adapter. For API level 18 and above, get a
      // reference to BluetoothAdapter through BluetoothManager.
      final BluetoothManager bluetoothManager = (BluetoothManager) ctx
          .getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager != null) {
        adapter = bluetoothManager.getAdapter();
      }
    }

    return adapter;
  }

  /**
   * @param adapter
   *          The adapter on which the scan runs
   * @param callback
   *          object for callback
   */
  private void stopScan(BluetoothAdapter adapter,
      BluetoothAdapter.LeScanCallback callback) {
    if (adapter != null) {
      try {
        adapter.stopLeScan(callback);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * @param ctx
   *          The context used for the connection
   * @param listener
   *          Receives the connection callbacks
   */
  public void connectToPSLDevice(Context ctx, BluetoothDevice device,
      final IBLEConnection listener) {
    // create the generic bluetoothGattCallback for the connection
    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onCharacteristicRead(gatt, characteristic, status);
      }
    };

    // Perform the connect
    connectBlueToothDevice(ctx, device, gattCallback, listener);
  }

  /**
   * @param ctx
   *          The context used for the connection
   * @param listener
   *          Receives the IMSI callbacks
   */
  public void readDeviceIMSI(Context ctx, final BluetoothDevice device,
      final IBLEIMSIListener listener) {
    if (gatt != null) {
      disconnectBluetoothDevice();
    }

    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Look for the Aspenta service
          BluetoothGattService aspentaService = gatt
              .getService(ASPENTA_SERVICE_UUID);
          if (aspentaService != null) {
            BluetoothGattCharacteristic aspentaIMSIChar = aspentaService
                .getCharacteristic(ASPENTA_IMSI_UUID);
            if (aspentaIMSIChar != null) {
              setBusy(true);
              if (gatt.readCharacteristic(aspentaIMSIChar)) {
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    if (!waitForReadInfoResponse()) {
                      if (listener != null) {
                        listener.onError(BLEProvider.ERR_DEVICEIMSIREADTIMEOUT,
                            R.string.ble_errdeviceconnect);
                      }
                      disconnectBluetoothDevice();
                    }
                  }
                }).start();
              } else {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_DEVICEIMSIREAD,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            } else {
              // No IMSI
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICEIMSINOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // No Aspenta service
            if (listener != null) {
              listener.onError(BLEProvider.ERR_ASPENTASERVICENOTFOUND,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          if (characteristic.getUuid().compareTo(ASPENTA_IMSI_UUID) == 0) {
            readDeviceIMSI(status, characteristic, listener);
          }
        }
        super.onCharacteristicRead(gatt, characteristic, status);
      }
    };

    // Perform the connect and discover
    connectAndDiscoverBlueToothDevice(ctx, device, gattCallback, listener);
  }

  /**
   * @param ctx
   *          The context used for the connection
   * @param listener
   *          Receives the device info callbacks
   */
  public void readDeviceInfo(Context ctx, final BluetoothDevice device,
      final IBLEDeviceInfoListener listener) {
    if (gatt != null) {
      disconnectBluetoothDevice();
    }

    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Look for the deviceinfo service
          BluetoothGattService deviceInfoService = gatt
              .getService(DEVICEINFO_SERVICE_UUID);
          if (deviceInfoService != null) {
            BluetoothGattCharacteristic deviceModelNumberChar = deviceInfoService
                .getCharacteristic(DEVICEINFO_MODEL_UUID);
            if (deviceModelNumberChar != null) {
              setBusy(true);
              if (gatt.readCharacteristic(deviceModelNumberChar)) {
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    if (!waitForReadInfoResponse()) {
                      if (listener != null) {
                        listener
                            .onError(BLEProvider.ERR_DEVICEMODELREADTIMEOUT,
                                R.string.ble_errdeviceconnect);
                      }
                      disconnectBluetoothDevice();
                    }
                  }
                }).start();
              } else {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_DEVICEMODELREAD,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            } else {
              // No Model info
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICEMODELNOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // No device info service
            if (listener != null) {
              listener.onError(BLEProvider.ERR_DEVICEINFONOTFOUND,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          if (characteristic.getUuid().compareTo(DEVICEINFO_MODEL_UUID) == 0) {
            readDeviceModelNumber(status, characteristic, listener);
          } else if (characteristic.getUuid().compareTo(
              DEVICEINFO_FIRMWAREVERSION_UUID) == 0) {
            readDeviceFirmwareVersion(status, characteristic, listener);
          } else if (characteristic.getUuid().compareTo(ASPENTA_IMSI_UUID) == 0) {
            readDeviceIMSI(status, characteristic, listener);
          }
        }
        super.onCharacteristicRead(gatt, characteristic, status);
      }
    };

    // Perform the connect and discover
    connectAndDiscoverBlueToothDevice(ctx, device, gattCallback, listener);
  }

  /**
   * @param ctx
   *          The context used for the connection
   * @param listener
   *          Receives the mode callbacks
   */
  public void checkDeviceMode(Context ctx, final BluetoothDevice device,
      final IBLEModeListener listener) {
    if (gatt != null) {
      disconnectBluetoothDevice();
    }

    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Look for the mode characteristic
          BluetoothGattCharacteristic characteristic = null;
          // Loop through each service and try to locate the characteristic
          List<BluetoothGattService> services = gatt.getServices();
          for (BluetoothGattService serv : services) {
            characteristic = serv.getCharacteristic(MODE_UUID);
            if (characteristic != null) {
              break;
            }
          }

          if (characteristic != null) {
            if (gatt != null) {
              readMode(characteristic, listener);
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICECONNECT,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // No Mode info
            if (listener != null) {
              listener.onError(BLEProvider.ERR_MODENOTFOUND,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Notification
          parseMode(characteristic, listener);
        }
        super.onCharacteristicChanged(gatt, characteristic);
      }
    };

    // Perform the connect and discover
    connectAndDiscoverBlueToothDevice(ctx, device, gattCallback, listener);
  }

  private void readDeviceModelNumber(int status,
      BluetoothGattCharacteristic characteristic,
      final IBLEDeviceInfoListener listener) {
    // Get the value
    byte[] value = characteristic.getValue();
    String modelNumber = new String(value);
    if (listener != null) {
      listener.onDeviceModelNumberRead(modelNumber);
    }
    // Now get the firmware version
    BluetoothGattService deviceInfoService = gatt
        .getService(DEVICEINFO_SERVICE_UUID);
    if (deviceInfoService != null) {
      BluetoothGattCharacteristic deviceFirmwareVersionChar = deviceInfoService
          .getCharacteristic(DEVICEINFO_FIRMWAREVERSION_UUID);
      if (deviceFirmwareVersionChar != null) {
        setBusy(true);
        if (gatt.readCharacteristic(deviceFirmwareVersionChar)) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              if (!waitForReadInfoResponse()) {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_DEVICEFIRMWAREREADTIMEOUT,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            }
          }).start();
        } else {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_DEVICEFIRMWAREREAD,
                R.string.ble_errdeviceconnect);
          }
          disconnectBluetoothDevice();
        }
      } else {
        // No firmware version
        if (listener != null) {
          listener.onError(BLEProvider.ERR_DEVICEFIRMWAREVERSIONNOTFOUND,
              R.string.ble_errdeviceconnect);
        }
        disconnectBluetoothDevice();
      }
    } else {
      // No device info service
      if (listener != null) {
        listener.onError(BLEProvider.ERR_DEVICEINFONOTFOUND,
            R.string.ble_errdeviceconnect);
      }
      disconnectBluetoothDevice();
    }
  }

  private void readDeviceFirmwareVersion(int status,
      BluetoothGattCharacteristic characteristic,
      final IBLEDeviceInfoListener listener) {
    // Get the value
    byte[] value = characteristic.getValue();
    String firmwareVersion = new String(value);
    if (listener != null) {
      listener.onDeviceFirmwareVersionRead(firmwareVersion);
    }
    // Look for the Aspenta service
    BluetoothGattService aspentaService = gatt
        .getService(ASPENTA_SERVICE_UUID);
    if (aspentaService != null) {
      BluetoothGattCharacteristic aspentaIMSIChar = aspentaService
          .getCharacteristic(ASPENTA_IMSI_UUID);
      if (aspentaIMSIChar != null) {
        setBusy(true);
        if (gatt.readCharacteristic(aspentaIMSIChar)) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              if (!waitForReadInfoResponse()) {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_DEVICEIMSIREADTIMEOUT,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            }
          }).start();
        } else {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_DEVICEIMSIREAD,
                R.string.ble_errdeviceconnect);
          }
          disconnectBluetoothDevice();
        }
      } else {
        // No IMSI
        if (listener != null) {
          listener.onError(BLEProvider.ERR_DEVICEIMSINOTFOUND,
              R.string.ble_errdeviceconnect);
        }
        disconnectBluetoothDevice();
      }
    } else {
      // No Aspenta service
      if (listener != null) {
        listener.onError(BLEProvider.ERR_ASPENTASERVICENOTFOUND,
            R.string.ble_errdeviceconnect);
      }
      disconnectBluetoothDevice();
    }
  }

  private void readDeviceIMSI(int status,
      BluetoothGattCharacteristic characteristic,
      final IBLEIMSIListener listener) {
    try {
      // Get the value
      byte[] value = characteristic.getValue();
      // Decrypt first
      SecurityProvider provider = new SecurityProvider();
      String keyStr = ""; 
      byte[] key = keyStr.getBytes();
      byte[] val = provider.decrypt(key, value);
      byte[] valDecrypted = new byte[15];
      System.arraycopy(val, 1, valDecrypted, 0, valDecrypted.length);
      String imsi = "";
      if (valDecrypted != null) {
        imsi = new String(valDecrypted);
      }
      if (listener != null) {
        listener.onDeviceIMSIRead(imsi);
        listener.onComplete();
      }
    } catch (Exception e) {
      if (listener != null) {
        listener.onError(BLEProvider.ERR_DEVICEIMSIREAD,
            R.string.ble_errdeviceconnect);
      }
    } finally {
      disconnectBluetoothDevice();
    }
  }

  private void readMode(final BluetoothGattCharacteristic characteristic,
      final IBLEModeListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Set the notification
        if (gatt.setCharacteristicNotification(characteristic, true)) {
          // wait 1 second
          waitFor(1000);

          // Stay busy until the mode notification arrives
          setBusy(true);

          // Issue a new write on the client configuration characteristic
          BluetoothGattDescriptor clientConfig = characteristic
              .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
          // Check if the client config exists
          if (clientConfig != null) {
            clientConfig
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfig);

            // wait 1 second
            waitFor(1000);
            
            // Send the notification to receive data back
            byte[] val = { (byte) 0x01 };
            characteristic.setValue(val);

            if (gatt.writeCharacteristic(characteristic)) {
              if (!waitForReadInfoResponse()) {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_MODEREADTIMEOUT,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_MODEWRITE,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            if (listener != null) {
              listener.onError(BLEProvider.ERR_MODECLIENTCONFIGREAD,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        } else {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_MODESETNOTIFICATION,
                R.string.ble_errdeviceconnect);
          }
          disconnectBluetoothDevice();
        }
      }
    }).start();
  }

  private void parseMode(final BluetoothGattCharacteristic characteristic,
      final IBLEModeListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Get the value
        byte[] val = characteristic.getValue();
        if (val.length > 4) {
          // Scan the bytes, start from the last
          if (val[val.length - 1] == 'A' && val[val.length - 2] == 'A'
              && val[val.length - 3] == 'A' && val[val.length - 4] == 'A') {
            if (listener != null) {
              listener.onModeRead(BLEProvider.MODE.OADREADY);
            }
          } else if (val[val.length - 1] == 'B' && val[val.length - 2] == 'B'
              && val[val.length - 3] == 'B' && val[val.length - 4] == 'B') {
            if (listener != null) {
              listener.onModeRead(BLEProvider.MODE.NORMAL);
            }
          } else {
            if (listener != null) {
              listener.onError(BLEProvider.ERR_DEVICECONNECT,
                  R.string.ble_errdeviceconnect);
            }
          }
        } else {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_DEVICECONNECT,
                R.string.ble_errdeviceconnect);
          }
        }

        // Disconnect the device
        disconnectBluetoothDevice();
      }
    }).start();
  }

  public void unlockDevice(Context ctx, final BluetoothDevice device,
      final IBLEDeviceUnlockListener listener) {
    if (gatt != null) {
      disconnectBluetoothDevice();
    }

    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Look for the Aspenta service
          BluetoothGattService service = gatt
              .getService(ASPENTA_SERVICE_UUID);
          if (service != null) {
            BluetoothGattCharacteristic oadFlag = service.getCharacteristic(ASPENTA_OAD_FLAG);
            if (oadFlag != null) {
              // Perform unlock
              performUnlock(oadFlag, listener);
            } else {
              //No OAD flag characteristic 
              if (listener != null) {
                listener.onError(BLEProvider.ERR_OADFLAGNOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // No Aspenta service
            if (listener != null) {
              listener.onError(BLEProvider.ERR_ASPENTASERVICENOTFOUND,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
      }
    };

    // Perform the connect and discover
    connectAndDiscoverBlueToothDevice(ctx, device, gattCallback, listener);
  }

  private void performUnlock(final BluetoothGattCharacteristic oadFlagChar,
      final IBLEDeviceUnlockListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // wait 1 second
        waitFor(1000);

        // Issue the OAD unlock key write
        setBusy(true);
        SecurityProvider provider = new SecurityProvider();
        char[] secret = {};
        byte[] secretUnencrypted = { (byte) secret[0], (byte) secret[1],
            (byte) secret[2], (byte) secret[3], (byte) secret[4],
            (byte) secret[5], (byte) secret[6], (byte) secret[7],
            (byte) secret[8], (byte) secret[9], (byte) secret[10],
            (byte) secret[11], (byte) secret[12], (byte) secret[13],
            (byte) secret[14], (byte) secret[15] };
        try {
          String keyStr = ""; 
          byte[] key = keyStr.getBytes();
          byte[] secretEncrypted = provider.encrypt(key, secretUnencrypted);
          if (secretEncrypted != null) {
            // Write the flag
            oadFlagChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            byte[] val = new byte[16];
            System.arraycopy(secretEncrypted, 0, val, 0, 16);
            oadFlagChar.setValue(val);
            if (gatt.writeCharacteristic(oadFlagChar)) {
              // Give the device time to process the unlock
              waitFor(5000);
              if (listener != null) {
                listener.onDeviceUnlocked();
              }
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_OADFLAGGWRITE,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          }
        } catch (Exception e) {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_OADFLAGGWRITE,
                R.string.ble_errdeviceconnect);
          }
          disconnectBluetoothDevice();
        }
      }
    }).start();
  }

  /**
   * @param ctx
   *          The context used for scanning and connecting
   * @param macAddress
   *          The mac address of the device to upgrade
   * @param fUpdate
   *          The firmware update to use
   * @param listener
   *          Receives the upgrade callbacks
   */
  public void upgradeDevice(Context ctx, final String macAddress,
      final FirmwareUpdate fUpdate, final IBLEUpgradeListener listener) {
    // create the generic bluetoothGattCallback for the connection
    final MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status,
          int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED
            && this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
          // Start looking for the OAD characteristic UUID
          // First find the OAD service
          BluetoothGattService oadService = gatt
              .getService(OAD_SERVICE_UUID);
          if (oadService != null) {
            // Get its characteristics
            List<BluetoothGattCharacteristic> oadCharacteristics = oadService
                .getCharacteristics();
            if (oadCharacteristics != null && oadCharacteristics.size() > 1) {
              // Found, load them in their respective operations
              BluetoothGattCharacteristic charIdentify = oadCharacteristics
                  .get(0);
              BluetoothGattCharacteristic charBlock = oadCharacteristics
                  .get(1);
              setupFirmwareUpdate(ctx, fUpdate, charIdentify, charBlock,
                  listener);
            } else {
              // OAD service needed 2 characteristics, but couldn't find them
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICEUPGRADECHARACTERITICSNOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // OAD service not defined on the device
            if (listener != null) {
              listener.onError(BLEProvider.ERR_OADSERVICENOTFOUND,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
        super.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onCharacteristicRead(gatt, characteristic, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic) {
        if (this.sessionID == BLEProvider.this.sessionID) {
          setBusy(false);
        }
        super.onCharacteristicChanged(gatt, characteristic);
      }
    };

    BLEProvider.IBLEScanner scanner = new BLEProvider.IBLEScanner() {
      BluetoothDevice devFound = null;
      @Override
      public boolean onDeviceFound(BluetoothDevice device) {
        if (device.getAddress().compareTo(macAddress) == 0) {
          devFound = device;
        }
        // Keep scanning until the timeout
        return false;
      }

      @Override
      public void onScanStopped() {
        if (devFound != null) {
          if (listener != null) {
            // Post message to main UI thread
            if (Configuration.getAppHandler() != null) {
              Configuration.getAppHandler().post(new Runnable() {
                public void run() {
                  if (listener != null) {
                    listener.onDeviceFound(devFound);
                  }
                  connectAndDiscoverBlueToothDevice(ctx, devFound,
                      gattCallback, listener);
                }
              });
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICENOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
            }
          }
        } else {
          if (listener != null) {
            listener.onError(BLEProvider.ERR_DEVICENOTFOUND,
                R.string.ble_errdeviceconnect);
          }
        }
      }
      @Override
      public void onScanError(int errCode, int msg) {
        if (listener != null) {
          listener.onError(errCode, msg);
        }
      }
    };

    //Start a scan for the device
    startScan(ctx, scanner, 20000);
  }
  
  public void checkUpgradeResult(Context ctx, final String macAddress, final IBLEUpgradeResultListener listener) {
    //Define the scanner callback
    BLEProvider.IBLEScanner scanner = new BLEProvider.IBLEScanner() {
      BluetoothDevice devFound = null;
      @Override
      public boolean onDeviceFound(BluetoothDevice device) {
        if (device.getAddress().compareTo(macAddress) == 0) {
          devFound = device;
        }
        // Keep scanning until the timeout
        return false;
      }

      @Override
      public void onScanStopped() {
        if (devFound != null) {
          if (listener != null) {
            // Post message to main UI thread
            if (Configuration.getAppHandler() != null) {
              Configuration.getAppHandler().post(new Runnable() {
                public void run() {
                  checkDeviceMode(ctx, devFound, new IBLEModeListener() {
                    public void onModeRead(BLEProvider.MODE mode) {
                      if (listener != null) {
                        if (mode == BLEProvider.MODE.NORMAL) {
                          listener.onUpgradeSuccessful();
                        } else {
                          listener.onError(BLEProvider.ERR_FIRMWAREUPDATE,
                              R.string.ble_errupdate);
                        }
                      }
                    }
                    @Override
                    public void onError(int errCode, int msg) {
                      if (listener != null) {
                        listener.onError(errCode, R.string.ble_errupdate);
                      }
                    }
                  });
                }
              });
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_DEVICENOTFOUND,
                    R.string.ble_errdeviceconnect);
              }
            }
          }
        } else {
          if (listener != null) {
            listener.onError(-1, R.string.ble_errupdate);
          }
        }
      }
      @Override
      public void onScanError(int errCode, int msg) {
        if (listener != null) {
          listener.onError(errCode, msg);
        }
      }
    };

    //Start a scan for the device
    startScan(ctx, scanner, 5000);
  }
  
  private void setupFirmwareUpdate(final Context context, final FirmwareUpdate fUpdate,
      final BluetoothGattCharacteristic charIdentity,
      final BluetoothGattCharacteristic charBlock,
      final IBLEUpgradeListener listener) {
    if (!fUpdate.isSafe()) {
      // Unsafe update: write blocks without response
      charBlock
          .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    } else {
      // Safe update: write blocks with response
      charBlock
          .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        // turn on notifications on the identity characteristic, then set
        // the upload identification in two steps

        // Wait for 1 second (to ensure that services have really been
        // discovered!)
        waitFor(1000);
        if (enableUpgradeNotifications(charIdentity, listener)) {
          // set upload identity
          setBusy(true);
          byte[] val = { (byte) 0x0 };
          charIdentity.setValue(val);
          if (gatt.writeCharacteristic(charIdentity)) {
            if (waitForWriteResponse(5000, fUpdate.isSafe())) {
              // identifictation is ready
              setBusy(true);
              val = new byte[] { (byte) 0x01 };
              charIdentity.setValue(val);
              if (gatt.writeCharacteristic(charIdentity)) {
                if (waitForWriteResponse(5000, fUpdate.isSafe())) {
                  // identification checks out
                  // Do the upgrade as a thread
                  performUpdate(context, fUpdate, charIdentity,
                      charBlock, listener);
                } else {
                  // Wrong identification
                  if (listener != null) {
                    listener.onError(BLEProvider.ERR_CHARIDENTITYWRITETIMEOUT,
                        R.string.ble_errdeviceconnect);
                  }
                  disconnectBluetoothDevice();
                }
              } else {
                // Failed to set identity
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_CHARIDENTITYWRITE,
                      R.string.ble_errdeviceconnect);
                }
                disconnectBluetoothDevice();
              }
            } else {
              // Failed write
              if (listener != null) {
                listener.onError(BLEProvider.ERR_CHARIDENTITYWRITETIMEOUT,
                    R.string.ble_errdeviceconnect);
              }
              disconnectBluetoothDevice();
            }
          } else {
            // Failed to set identity
            if (listener != null) {
              listener.onError(BLEProvider.ERR_CHARIDENTITYWRITE,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        }
      }
    }).start();
  }

  /**
   * Enables notifications on the identity characteristic and writes its client
   * configuration descriptor.
   * 
   * @return true on success; on failure the listener is notified and the
   *         device is disconnected
   */
  private boolean enableUpgradeNotifications(
      final BluetoothGattCharacteristic charIdentity,
      final IBLEUpgradeListener listener) {
    boolean ret = true;
    if (gatt != null) {
      setBusy(false);
      if (gatt.setCharacteristicNotification(charIdentity, true)) {
        // wait 1 second
        waitFor(1000);
        setBusy(true);
        BluetoothGattDescriptor clientConfig = charIdentity
            .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (clientConfig != null) {
          clientConfig
              .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          if (gatt.writeDescriptor(clientConfig)) {
            // wait 1 second
            waitFor(1000);
          } else {
            ret = false;
            if (listener != null) {
              listener.onError(BLEProvider.ERR_CHARIDENTITYDESCRIPTORWRITE,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          }
        } else {
          ret = false;
          if (listener != null) {
            listener.onError(BLEProvider.ERR_DEVICECONNECT,
                R.string.ble_errdeviceconnect);
          }
          disconnectBluetoothDevice();
        }
      } else {
        ret = false;
        if (listener != null) {
          listener.onError(BLEProvider.ERR_CHARIDENTITYSET,
              R.string.ble_errdeviceconnect);
        }
        disconnectBluetoothDevice();
      }
    } else {
      ret = false;
      if (listener != null) {
        listener.onError(BLEProvider.ERR_DEVICECONNECT,
            R.string.ble_errdeviceconnect);
      }
      disconnectBluetoothDevice();
    }
    return ret;
  }

  private void performUpdate(final Context context,
      final FirmwareUpdate firmwareUpdate,
      final BluetoothGattCharacteristic charIdentity,
      final BluetoothGattCharacteristic charBlock,
      final IBLEUpgradeListener listener) {
    funnel.clearWorkers();
    funnel.addWorker(new Worker(
        new Worker.IThreadFunction() {
          public Object doWork() {
            waitFor(5000);
            if (loadFirmwareImage(context, firmwareUpdate.getUpdateFilePath())) {
              ProgInfo progInfo = new ProgInfo(newImageHeader);
              progInfo.reset();
              if (listener != null) {
                listener.onUpgradeStart(progInfo);
              }
              startProgramming(progInfo, gatt, charIdentity, charBlock,
                  firmwareUpdate, listener);
            } else {
              // Could not load the firmware file
              if (listener != null) {
                listener.onError(BLEProvider.ERR_FIRMWAREFILECORRUPTED,
                    R.string.ble_errfirmwarefile);
              }
              disconnectBluetoothDevice();
            }
            return null;
          }
        }));
  }

  private void uploadBlocks(final BluetoothGatt gatt, final ProgInfo info,
      final BluetoothGattCharacteristic charBlock,
      final FirmwareUpdate fUpdate, final IBLEUpgradeListener listener) {
    if (info.iBlocks < info.nBlocks) {
      setBusy(true);
      oadBuffer = new byte[OAD_BUFFER_SIZE];
      // Load index low byte
      oadBuffer[0] = (byte) Conversion.loUint16(info.iBlocks);
      // Load index hi byte
      oadBuffer[1] = (byte) Conversion.hiUint16(info.iBlocks);
      // Load data
      System.arraycopy(imageFile, info.iBytes, oadBuffer, 2, OAD_BLOCK_SIZE);
      charBlock.setValue(oadBuffer);

      boolean success = gatt.writeCharacteristic(charBlock);

      if (success) {
        long t = new java.util.Date().getTime();
        if (waitForWriteResponse(fUpdate.isSafe())) {
          // Update progress
          long t1 = new java.util.Date().getTime();
          time += (t1 - t);
          retries = 0;
          if (info.iBlocks > 0) {
            int remainingBocks = info.nBlocks - info.iBlocks;
            long remainingTime = time * remainingBocks / info.iBlocks;
            if (listener != null) {
              listener.onUpgradeProgress(info);
              listener.onTimeRemaining(remainingTime);
            }
          }
          // Send the next block
          info.iBlocks++;
          info.iBytes += OAD_BLOCK_SIZE;
          funnel.addWorker(new Worker(
              new Worker.IThreadFunction() {
                public Object doWork() {
                  uploadBlocks(gatt, info, charBlock,
                      fUpdate, listener);
                  return null;
                }
              }));
        } else {
          long t1 = new java.util.Date().getTime();
          time += (t1 - t);
          retries++;
          if (retries < 15) {
            waitFor(100);
            funnel.addWorker(new Worker(
                new Worker.IThreadFunction() {
                  public Object doWork() {
                    uploadBlocks(gatt, info, charBlock,
                        fUpdate, listener);
                    return null;
                  }
                }));
          } else {
            // Timeout sending
            stopProgramming(info, listener);
          }
        }
      } else {
        // Error sending block
        stopProgramming(info, listener);
      }
    } else {
      stopProgramming(info, listener);
    }
  }

  private void stopProgramming(final ProgInfo info, final IBLEUpgradeListener listener) {
    // Stop progress reporting
    if (info.iBlocks == info.nBlocks) {
      if (listener != null) {
        listener.onUpgradeComplete();
      }
      disconnectBluetoothDevice();
    } else {
      if (listener != null) {
        listener.onError(BLEProvider.ERR_FIRMWAREUPDATE, R.string.ble_errupgrade);
      }
      disconnectBluetoothDevice();
    }
  }

  private void connectAndDiscoverBlueToothDevice(Context ctx,
      BluetoothDevice device, final MyBluetoothGattCallback gattCallback,
      final IBLEError listener) {
    disconnectBluetoothDevice();
    setBusy(true);
    sessionID = new java.util.Date().getTime();
    gattCallback.sessionID = sessionID;
    doDiscoverServices = true;

    gatt = device.connectGatt(ctx, false, gattCallback);
    if (gatt != null) {
      boolean bretRefresh = refreshDeviceCache(gatt);
      if (!bretRefresh) {
        // A failed cache refresh is ignored
      }
      // Now wait for the connection to finish
      new Thread(new Runnable() {
        public void run() {
          if (!waitForConnectResponse()) {
            if (listener != null) {
              listener.onError(BLEProvider.ERR_DEVICECONNECT,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          } else {
            // Connected, issue the service discovery request
            setBusy(true);
            if (gatt != null) {
              try {
                if (doDiscoverServices) {
                  doDiscoverServices = false;
                  // issue the discovery call
                  boolean b = gatt.discoverServices();
                  if (!b) {
                    if (listener != null) {
                      listener.onError(BLEProvider.ERR_SERVICEDISCOVERY,
                          R.string.ble_errdeviceconnect);
                    }
                    disconnectBluetoothDevice();
                  }
                  // Wait for the discover to return
                  if (!waitForConnectResponse()) {
                    if (listener != null) {
                      listener.onError(BLEProvider.ERR_SERVICEDISCOVERY,
                          R.string.ble_errdeviceconnect);
                    }
                    disconnectBluetoothDevice();
                  }
                }
              } catch (Exception e) {
                if (listener != null) {
                  listener.onError(BLEProvider.ERR_SERVICEDISCOVERY,
                      R.string.ble_errdeviceconnect);
                }
              }
            } else {
              if (listener != null) {
                listener.onError(BLEProvider.ERR_SERVICEDISCOVERY,
                    R.string.ble_errdeviceconnect);
              }
            }
          }
        }
      }).start();
    } else {
      if (listener != null) {
        listener.onError(BLEProvider.ERR_DEVICECONNECT, R.string.ble_errdeviceconnect);
      }
    }
  }

  private void connectBlueToothDevice(Context ctx, BluetoothDevice device,
      final MyBluetoothGattCallback gattCallback,
      final IBLEConnection listener) {
    disconnectBluetoothDevice();
    setBusy(true);
    sessionID = new java.util.Date().getTime();
    gattCallback.sessionID = sessionID;
    doDiscoverServices = true;
    gatt = device.connectGatt(ctx, false, gattCallback);
    if (gatt != null) {
      boolean bretRefresh = refreshDeviceCache(gatt);
      if (!bretRefresh) {
        // A failed cache refresh is ignored
      }
      // Now wait for the connection to finish
      new Thread(new Runnable() {
        public void run() {
          if (!waitForConnectResponse()) {
            if (listener != null) {
              listener.onError(BLEProvider.ERR_DEVICECONNECT,
                  R.string.ble_errdeviceconnect);
            }
            disconnectBluetoothDevice();
          } else {
            // Connected
            if (listener != null) {
              listener.onConnected();
            }
          }
        }
      }).start();
    } else {
      if (listener != null) {
        listener.onError(BLEProvider.ERR_DEVICECONNECT,
            R.string.ble_errdeviceconnect);
      }
    }
  }

  public void disconnectBluetoothDevice() {
    sessionID = 0;
    funnel.clearWorkers();
    setBusy(false);
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
      newImageHeader = new ImageHeader();
      oadBuffer = new byte[OAD_BUFFER_SIZE];
      imageFile = null;
    }
  }

  /**
   * @param gatt
   *          The GATT object that will have it cache refresh
   */
  private boolean refreshDeviceCache(BluetoothGatt gatt) {
    boolean bRet = false;
    for (int i = 0; i < 5; i++) {
      try {
        Thread.sleep(100);
        // Hidden API that clears the cached GATT services
        Method refresh = gatt.getClass().getMethod("refresh");
        if (refresh != null) {
          bRet = ((Boolean) refresh.invoke(gatt)).booleanValue();
          break;
        }
      } catch (Exception localException) {
      }
    }
    return bRet;
  }

  /**
   * Waits for a write response to be received by the system
   * 
   * @param isSafe
   *          true if it is a safe write, false otherwise. If this is false, the
   *          system waits for a certain time and returns
   * @return true if the response arrived (always true for unsafe writes)
   */
  private boolean waitForWriteResponse(boolean isSafe) {
    boolean ret = false;
    int i;
    if (isSafe) {
      for (i = 0; i < 500; i++) {
        try {
          Thread.sleep(1);
        } catch (Exception e) {
        }
        if (!isBusy()) {
          // done
          ret = true;
          break;
        }
      }
    } else {
      try {
        Thread.sleep(noSafeWait);
      } catch (Exception e) {
      }
      ret = true;
    }
    return ret;
  }

  /**
   * Waits for a write response to be received by the system
   * 
   * @param time
   *          maximum wait in milliseconds
   * @param isSafe
   *          true if it is a safe write, false otherwise. If this is false, the
   *          system waits for the given time and returns
   * @return true if the response arrived (always true for unsafe writes)
   */
  private boolean waitForWriteResponse(int time, boolean isSafe) {
    boolean ret = false;
    int i;
    if (isSafe) {
      int t = time / 5;
      for (i = 0; i < t; i++) {
        try {
          Thread.sleep(5);
        } catch (Exception e) {
        }
        if (!isBusy()) {
          // done
          ret = true;
          break;
        }
      }
    } else {
      try {
        Thread.sleep(time);
      } catch (Exception e) {
      }
      ret = true;
    }
    return ret;
  }

  private boolean waitForReadInfoResponse() {
    boolean ret = false;
    int t = 500;
    int i;
    for (i = 0; i < t; i++) {
      // Wait up to 5 seconds
      try {
        Thread.sleep(10);
      } catch (Exception e) {
      }
      if (!isBusy()) {
        // done
        ret = true;
        break;
      }
    }
    return ret;
  }

  private boolean waitForConnectResponse() {
    boolean ret = false;
    int t = 1500;
    int i;
    for (i = 0; i < t; i++) {
      // Wait up to 15 seconds
      try {
        Thread.sleep(10);
      } catch (Exception e) {
      }
      if (!isBusy()) {
        // done
        ret = true;
        break;
      }
    }
    return ret;
  }

  private void waitFor(int time) {
    try {
      Thread.sleep(time);
    } catch (Exception e) {
    }
  }

  public class ProgInfo {
    ImageHeader header = null;
    int iBytes = 0;
    public short iBlocks = 0;
    public short nBlocks = 0;
    int iTimeElapsed = 0;
    int mTick = 0; // Local tick count to adjust elapsed timer

    ProgInfo(ImageHeader header) {
      this.header = header;
    }

    void reset() {
      iBytes = 0;
      iBlocks = 0;
      iTimeElapsed = 0;
      mTick = 0;
      // update number of blocks
      char length = (char) header.len;
      int l = length;

      nBlocks = (short) (l / HAL_FLASH_WORD_SIZE);
    }
  }

  private class ImageHeader {
    short ver;
    short len;
    byte[] uid = new byte[4]; // User-defined Image Identification Bytes
    Character imgType;
  }

  private void startProgramming(final ProgInfo info,
      final BluetoothGatt gatt, final BluetoothGattCharacteristic charIdentity,
      final BluetoothGattCharacteristic charBlock,
      final FirmwareUpdate fUpdate, final IBLEUpgradeListener listener) {
    time = 0;

    byte[] buf = new byte[12];
    // Fill in the information
    // build new image header
    buf[0] = (byte) Conversion.loUint16(newImageHeader.ver);
    buf[1] = (byte) Conversion.hiUint16(newImageHeader.ver);

    buf[2] = (byte) Conversion.loUint16(newImageHeader.len);
    buf[3] = (byte) Conversion.hiUint16(newImageHeader.len);
    System.arraycopy(newImageHeader.uid, 0, buf, 4, 4);

    buf[8] = (byte) Conversion.loUint16((short) 12);
    buf[9] = (byte) Conversion.hiUint16((short) 12);

    buf[10] = (byte) Conversion.loUint16((short) 15);
    buf[11] = (byte) Conversion.hiUint16((short) 15);

    setBusy(true);
    charIdentity.setValue(buf);
    gatt.writeCharacteristic(charIdentity);
    if (waitForWriteResponse(5000, fUpdate.isSafe())) {
      // Do the upgrade
      funnel.addWorker(new Worker(
          new Worker.IThreadFunction() {
            public Object doWork() {
              uploadBlocks(gatt, info, charBlock, fUpdate, listener);
              return null;
            }
          }));
    } else {
      // Firmware write timeout
      if (listener != null) {
        listener.onError(BLEProvider.ERR_FIRMWAREHEADERWRITE,
            R.string.ble_errupgrade);
      }
      disconnectBluetoothDevice();
    }
    waitFor(3000);
  }

  /**
   * @param filePath
   *          load the file into memory, first by copying, then by parsing into
   *          newImageHeader
   * 
   */
  private boolean loadFirmwareImage(Context context, String filePath) {
    boolean fSuccess = true;
    imageFile = new byte[IMAGE_BUFFER_SIZE];
    try {
      File file = new File(filePath);
      InputStream stream = new FileInputStream(file);

      // Fill in the image
      stream.read(imageFile, 0, imageFile.length);
      newImageHeader.ver = Conversion.buildUint16(imageFile[5], imageFile[4]);
      newImageHeader.len = Conversion.buildUint16(imageFile[7], imageFile[6]);
      if ((newImageHeader.ver & 0x01) == 0x01) {
        // Code Image B
        newImageHeader.imgType = 'B';
      } else {
        newImageHeader.imgType = 'A';
      }
      // Get the UID
      System.arraycopy(imageFile, 8, newImageHeader.uid, 0, 4);
      stream.close();
    } catch (IOException e) {
      fSuccess = false;
    } catch (Exception e) {
      fSuccess = false;
    }
    return fSuccess;
  }
}
