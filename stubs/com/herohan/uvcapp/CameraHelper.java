/*
 * Stand-in for the UVC camera library's helper, which no registry serves, and for the camera device
 * itself. It works over Android's UsbManager: it watches USB for devices with a video interface, asks
 * for USB access, opens the connection and keeps the preview's size and surfaces, but streams no
 * frames. Callbacks come on the main thread.
 */
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraHelper implements ICameraHelper {
    private static final String TAG = "CameraHelper";
    private static final String ACTION_USB_PERMISSION = "com.herohan.uvcapp.USB_PERMISSION";

    private final Context mContext = ActivityThread.currentApplication();
    private final UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    private final List<Object> mSurfaces = new ArrayList<>();
    // Names of the devices opened since they attached
    private final Set<String> mOpenedDevices = new HashSet<>();

    private StateCallback mCallback;
    private boolean mWatching;
    private UsbDevice mDevice;
    private UsbDevice mOpenDevice;
    private UsbDeviceConnection mConnection;
    private Size mPreviewSize;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isCamera(device)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mCallback.onAttach(device);
            } else {
                if (device.equals(mOpenDevice)) {
                    closeCamera();
                }
                mOpenedDevices.remove(device.getDeviceName());
                mCallback.onDetach(device);
            }
        }
    };

    public void setStateCallback(StateCallback callback) {
        mCallback = callback;
    }

    /** Starts watching USB, and reports each camera that is already attached. */
    public void registerCallback() {
        if (mWatching) {
            return;
        }
        mWatching = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isCamera(device)) {
                mCallback.onAttach(device);
            }
        }
    }

    public void unregisterCallback() {
        if (mWatching) {
            mWatching = false;
            mContext.unregisterReceiver(mUsbReceiver);
        }
    }

    public void selectDevice(UsbDevice device) {
        mDevice = device;
    }

    public void setPreviewSize(Size size) {
        mPreviewSize = size;
    }

    public void openCamera(Size size) {
        setPreviewSize(size);
        openCamera();
    }

    /** Opens the selected camera, after asking the user for USB access to it when it is not held. */
    public void openCamera() {
        UsbDevice device = mDevice;
        if (device == null) {
            return;
        }
        if (mUsbManager.hasPermission(device)) {
            open(device);
            return;
        }
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContext.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(device);
                } else {
                    mCallback.onCancel(device);
                }
            }
        }, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(device,
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void open(UsbDevice device) {
        closeCamera();
        mConnection = mUsbManager.openDevice(device);
        if (mConnection == null) {
            Log.w(TAG, "Cannot open " + device.getDeviceName());
            return;
        }
        mOpenDevice = device;
        mCallback.onDeviceOpen(device, mOpenedDevices.add(device.getDeviceName()));
        mCallback.onCameraOpen(device);
    }

    /** The sizes the open camera streams at: the one it was opened or set with. */
    public List<Size> getSupportedSizeList() {
        // Returns only the size the camera was opened or set with, or null when no connection is
        // open or no size is set. The library's helper instead lists the sizes the camera itself
        // reports.
        return mConnection == null || mPreviewSize == null ? null : Collections.singletonList(mPreviewSize);
    }

    /**
     * isRecordable is ignored here; the library's helper uses it to mark a surface for recording.
     */
    public void addSurface(Object surface, boolean isRecordable) {
        mSurfaces.add(surface);
    }

    public void removeSurface(Object surface) {
        mSurfaces.remove(surface);
    }

    /**
     * Only logs, and only when a connection and a size are present. Unlike the library's helper,
     * it streams no frames to the added surfaces.
     */
    public void startPreview() {
        if (mConnection != null && mPreviewSize != null) {
            Log.d(TAG, "Preview " + mPreviewSize.width + "x" + mPreviewSize.height
                    + " to " + mSurfaces.size() + " surface(s)");
        }
    }

    public void stopPreview() {
        Log.d(TAG, "Preview stopped");
    }

    public void closeCamera() {
        if (mConnection == null) {
            return;
        }
        stopPreview();
        mConnection.close();
        mConnection = null;
        UsbDevice device = mOpenDevice;
        mOpenDevice = null;
        mCallback.onCameraClose(device);
        mCallback.onDeviceClose(device);
    }

    public void release() {
        closeCamera();
        unregisterCallback();
        mCallback = null;
    }

    private static boolean isCamera(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }
}
