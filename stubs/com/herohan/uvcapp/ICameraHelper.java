/*
 * Stand-in for the UVC camera library's helper interface, which no registry serves: the callbacks
 * through which the helper reports a camera's attach, open, close and detach.
 */
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }
}
