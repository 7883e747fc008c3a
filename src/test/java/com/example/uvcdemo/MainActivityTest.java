/*
 * Drives MainActivity under Robolectric through its permission, USB and preview flows, and checks
 * the status text, device info, buttons, spinner, toasts and dialogs it shows. Helpers build fake
 * UsbDevice objects, register them with the shadow UsbManager, send attach and detach broadcasts
 * and click views. Each helper then drains the main looper, so that posted callbacks have run
 * before the asserts. Every test begins with start, which sets the shared controller and activity
 * fields that the other helpers read, so start must be called first. Permissions are either
 * granted before launch or answered later through onRequestPermissionsResult.
 */
package com.example.uvcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three permissions the activity is expected to request; answerPermissions reports one
     * result for each, in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * Set by start. Every helper that finds views or answers permissions reads these, so they are
     * null until start has run.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Builds a device with one configuration that holds one interface of the given class. The
     * helper counts a device as a camera only when some interface has the video class, so
     * interfaceClass alone decides whether the device is reported.
     */
    private static UsbDevice device(String name, String product, int vid, int pid, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, null, interfaceClass, 1, 0)});
        return new UsbDevice.Builder(name, vid, pid, 0xEF, 2, 1, null, product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /**
     * Video-class device named HD Cam; its IDs come back in tv_device_info as 0x1BCF and 0x2C99.
     */
    private static UsbDevice camera(String name) {
        return device(name, "HD Cam", 0x1BCF, 0x2C99, UsbConstants.USB_CLASS_VIDEO);
    }

    private void start(boolean granted) {
        // Granting before launch means the permissions are already held when the activity is set
        // up, rather than being answered after a request.
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and visible in one go.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper for the current time, so broadcasts and posted
        // callbacks have reached the views before an assert. Tasks delayed into the future stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void usbBroadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    private void attach(UsbDevice device, boolean hasPermission) {
        // Makes the device appear in getDeviceList and sets what hasPermission answers for it;
        // false forces Connect through the USB permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    private void click(int id) {
        // performClick calls the click listener even when the view is disabled, which lets a test
        // reach the handler of a disabled button.
        activity.findViewById(id).performClick();
        idle();
    }

    private void connect() {
        // Attaches with USB access already held, so openCamera opens the device at once without
        // waiting for a permission broadcast.
        attach(camera("/dev/bus/usb/001/002"), true);
        ((TextureView) activity.findViewById(R.id.camera_view)).setSurfaceTexture(new SurfaceTexture(false));
        click(R.id.btn_connect);
    }

    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void answerPermissions(int result) {
        // Gives the same result for all three permissions.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{result, result, result});
        idle();
    }

    @Test
    public void startShowsTheScreenWaitingForPermissions() {
        start(false);
        // The package's launch intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.camera_view) instanceof TextureView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_preview_placeholder).getVisibility());
        assertEquals("Status: Waiting for permissions...", text(R.id.tv_status));
        Spinner spinner = activity.findViewById(R.id.spinner_resolution);
        // Five resolutions, with 1080p selected by default. In the tests below, index 3 gives
        // 1280x720 and index 0 gives 3840x2160.
        assertEquals(5, spinner.getCount());
        assertEquals("1920x1080 (1080p)", spinner.getSelectedItem());
        assertFalse(enabled(R.id.btn_connect));
        assertFalse(enabled(R.id.btn_disconnect));
    }

    @Test
    public void grantedPermissionsMakeTheHelperReady() {
        start(false);
        // When launched without permissions, the activity asks for all three.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // The permissions are granted in the shadow app as well, so a permission check made after
        // the answer agrees with it.
        shadowOf(app).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("Status: Ready - Connect UVC camera via USB OTG", text(R.id.tv_status));
    }

    @Test
    public void refusedPermissionsExplainWithRetryAndExit() {
        start(false);
        ShadowActivity shadow = shadowOf(activity);
        Object request = shadow.getLastRequestedPermission();
        click(R.id.btn_connect);
        assertEquals("Please grant permissions first", ShadowToast.getTextOfLatestToast());
        // A new request object shows that clicking Connect without permissions asked for them
        // again.
        assertNotSame(request, shadow.getLastRequestedPermission());

        // An empty answer counts as not granted: the status stays waiting and the explanation
        // dialog shows.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        idle();
        assertEquals("Status: Waiting for permissions...", text(R.id.tv_status));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        answerPermissions(PackageManager.PERMISSION_DENIED);
        request = shadow.getLastRequestedPermission();
        // The positive button retries, which leads to another permission request.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(request, shadow.getLastRequestedPermission());

        answerPermissions(PackageManager.PERMISSION_DENIED);
        // The negative button finishes the activity.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attachedCameraIsShownAndDetachedCameraIsGone() {
        start(true);
        UsbDevice camera = camera("/dev/bus/usb/001/002");
        attach(camera, true);
        assertEquals("Device: HD Cam\nVID: 0x1BCF\nPID: 0x2C99\n", text(R.id.tv_device_info));
        assertEquals("Status: Camera detected - Click Connect", text(R.id.tv_status));
        assertTrue(enabled(R.id.btn_connect));

        // The helper's receiver passes only video devices on, and this one is a video device, so
        // onDetach reaches the activity.
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        assertEquals("Status: Camera removed", text(R.id.tv_status));
        assertFalse(enabled(R.id.btn_connect));
        // Connect is disabled, but performClick still runs its handler, which finds no camera and
        // shows a toast saying so.
        click(R.id.btn_connect);
        assertEquals("No camera found. Connect via USB OTG.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyVideoDevicesAreReportedWithPaddedIds() {
        start(true);
        // A HID-only device fails the video-interface check and is never reported, so the status
        // stays Ready and Connect stays disabled.
        attach(device("/dev/bus/usb/001/003", "Keyboard", 0x1, 0x2, UsbConstants.USB_CLASS_HID), true);
        assertEquals("Status: Ready - Connect UVC camera via USB OTG", text(R.id.tv_status));
        assertFalse(enabled(R.id.btn_connect));

        // A missing product name falls back to UVC Camera, and IDs are padded to four hex digits:
        // 0xAB gives 0x00AB and 0x7 gives 0x0007.
        attach(device("/dev/bus/usb/001/004", null, 0xAB, 0x7, UsbConstants.USB_CLASS_VIDEO), true);
        assertEquals("Device: UVC Camera\nVID: 0x00AB\nPID: 0x0007\n", text(R.id.tv_device_info));
    }

    @Test
    public void chosenResolutionIsUsedByConnect() {
        start(true);
        ((Spinner) activity.findViewById(R.id.spinner_resolution)).setSelection(3);
        // Lets a selection callback posted to the looper run before connect reads the chosen
        // resolution.
        idle();
        connect();
        assertEquals("Status: Preview: 1280x720", text(R.id.tv_status));
    }

    @Test
    public void connectStartsThePreview() {
        start(true);
        connect();
        assertEquals("Status: Preview: 1920x1080", text(R.id.tv_status));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_preview_placeholder).getVisibility());
        assertFalse(enabled(R.id.btn_connect));
        assertFalse(enabled(R.id.spinner_resolution));
        assertTrue(enabled(R.id.btn_disconnect));
    }

    @Test
    public void resolutionChangeWhilePreviewingRestartsThePreview() {
        start(true);
        connect();
        ((Spinner) activity.findViewById(R.id.spinner_resolution)).setSelection(0);
        // Advances the main looper clock by 300 ms, so a restart posted with a delay up to that
        // long also runs; a plain idle would leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Status: Preview: 3840x2160", text(R.id.tv_status));
    }

    @Test
    public void refusedUsbAccessCancelsConnect() {
        start(true);
        attach(camera("/dev/bus/usb/001/002"), false);
        click(R.id.btn_connect);
        // The action and package match the intent that the helper's one-shot permission receiver
        // waits for. Granted false sends it to onCancel instead of opening the device.
        app.sendBroadcast(new Intent("com.herohan.uvcapp.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals("Status: USB permission cancelled", text(R.id.tv_status));
        assertFalse(enabled(R.id.btn_disconnect));
    }

    @Test
    public void disconnectStopsThePreview() {
        start(true);
        connect();
        click(R.id.btn_disconnect);
        assertEquals("Status: Camera disconnected", text(R.id.tv_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_preview_placeholder).getVisibility());
        assertTrue(enabled(R.id.btn_connect));
        assertFalse(enabled(R.id.btn_disconnect));
        assertTrue(enabled(R.id.spinner_resolution));
    }

    @Test
    public void pauseDisconnectsAndResumeWatchesAgain() {
        start(true);
        connect();
        // Pausing is expected to close the camera and stop watching USB.
        controller.pause();
        idle();
        assertEquals("Status: Camera disconnected", text(R.id.tv_status));
        // Sent while paused, this detach must leave the status unchanged, because USB is no longer
        // being watched.
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera("/dev/bus/usb/001/002"));
        assertEquals("Status: Camera disconnected", text(R.id.tv_status));

        // Resume watches USB again, so a newly attached camera is reported with its padded IDs.
        controller.resume();
        attach(device("/dev/bus/usb/001/005", "Second Cam", 0x1, 0x2, UsbConstants.USB_CLASS_VIDEO), true);
        assertEquals("Device: Second Cam\nVID: 0x0001\nPID: 0x0002\n", text(R.id.tv_device_info));
        // Runs the rest of the lifecycle so the activity is torn down after the test.
        controller.pause().stop().destroy();
    }
}
