/*
 * Drives a USB camera preview screen: it asks for runtime permissions, then builds a CameraHelper
 * whose state callbacks track the attached device, and the Connect, Disconnect and resolution
 * controls act on that helper. Control runs from onCreate through checkAndRequestPermissions (or
 * onRequestPermissionsResult) to initCameraHelper. Then onAttach stores the device, connectCamera
 * opens it at the chosen size, and onCameraOpen starts preview onto the TextureView. Button
 * handlers and helper callbacks share mTargetDevice, mSelectedSize and the isCameraConnected,
 * isPreviewing and mPermissionsGranted flags. View changes are posted through mMainHandler, and
 * onPause and onDestroy close the camera and unregister or release the helper.
 */
package com.example.uvcdemo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UVC Demo Application with Runtime Permission Handling
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "UVCDemo";
    /**
     * Matched in onRequestPermissionsResult so that results for any other request code are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    private TextureView mTextureView;
    private TextView mTvStatus;
    private TextView mTvDeviceInfo;
    private TextView mTvPreviewPlaceholder;
    private Button mBtnConnect;
    private Button mBtnDisconnect;
    private Spinner mSpinnerResolution;

    /**
     * Null until permissions are granted and initCameraHelper runs, and set back to null in
     * onDestroy after release, so every use checks it for null first.
     */
    private CameraHelper mCameraHelper;
    /**
     * Set by onAttach and cleared by onDetach; connectCamera refuses to open anything while it is
     * null.
     */
    private UsbDevice mTargetDevice;
    private boolean isCameraConnected = false;
    private boolean isPreviewing = false;
    /**
     * Set true only when every requested permission is granted; connectCamera checks it before
     * touching the helper.
     */
    private boolean mPermissionsGranted = false;

    /**
     * Replaced only when the helper reports a non-empty list after the camera opens; the spinner
     * presets do not read it.
     */
    private List<Size> mSupportedSizes = new ArrayList<>();
    private Size mSelectedSize;

    /**
     * Bound to the main looper, so helper callbacks can change views no matter which thread they
     * arrive on.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        // Permissions are checked only after the views exist, because onPermissionsGranted writes
        // status text and the helper callbacks touch the buttons.
        checkAndRequestPermissions();
    }

    private void initViews() {
        mTextureView = findViewById(R.id.camera_view);
        mTvStatus = findViewById(R.id.tv_status);
        mTvDeviceInfo = findViewById(R.id.tv_device_info);
        mTvPreviewPlaceholder = findViewById(R.id.tv_preview_placeholder);
        mBtnConnect = findViewById(R.id.btn_connect);
        mBtnDisconnect = findViewById(R.id.btn_disconnect);
        mSpinnerResolution = findViewById(R.id.spinner_resolution);

        mBtnConnect.setOnClickListener(v -> connectCamera());
        mBtnDisconnect.setOnClickListener(v -> disconnectCamera());

        // The order of these labels must match the case numbers in updateSelectedSize, since the
        // spinner position is the only link between them.
        List<String> resolutions = new ArrayList<>();
        resolutions.add("3840x2160 (4K)");
        resolutions.add("2560x1440 (2K)");
        resolutions.add("1920x1080 (1080p)");
        resolutions.add("1280x720 (720p)");
        resolutions.add("640x480 (VGA)");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, resolutions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerResolution.setAdapter(adapter);
        mSpinnerResolution.setSelection(2);

        // Called directly so that mSelectedSize already holds the 1080p preset before the
        // selection listener ever fires.
        updateSelectedSize(2);

        mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedSize(position);
                // While previewing, a new choice restarts preview at once; otherwise it applies at
                // the next connectCamera.
                if (isPreviewing) {
                    restartPreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateStatus("Waiting for permissions...");
        // Both buttons stay disabled until onAttach enables Connect.
        mBtnConnect.setEnabled(false);
        mBtnDisconnect.setEnabled(false);
    }

    private void updateSelectedSize(int position) {
        // Each preset runs at 30 fps
        List<Integer> fpsList = Arrays.asList(30);

        // Maps the spinner position to a preset, e.g. position 3 gives 1280x720 at 30 fps; a
        // position outside 0 to 4 leaves the previous mSelectedSize in place.
        switch (position) {
            case 0: // 4K
                mSelectedSize = new Size(6, 3840, 2160, 30, fpsList);
                break;
            case 1: // 2K
                mSelectedSize = new Size(6, 2560, 1440, 30, fpsList);
                break;
            case 2: // 1080p
                mSelectedSize = new Size(6, 1920, 1080, 30, fpsList);
                break;
            case 3: // 720p
                mSelectedSize = new Size(6, 1280, 720, 30, fpsList);
                break;
            case 4: // VGA
                mSelectedSize = new Size(6, 640, 480, 30, fpsList);
                break;
        }
        Log.d(TAG, "Selected resolution: " + mSelectedSize.width + "x" + mSelectedSize.height);
    }

    /**
     * Check and request all required permissions at runtime
     */
    private void checkAndRequestPermissions() {
        String[] requiredPermissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        List<String> permissionsToRequest = new ArrayList<>();

        // Only the permissions not yet held are requested, so a retry after a partial grant asks
        // only for the rest.
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // With nothing missing, the helper is set up synchronously here; otherwise the system's
        // answer arrives later in onRequestPermissionsResult.
        if (permissionsToRequest.isEmpty()) {
            // All permissions already granted
            mPermissionsGranted = true;
            onPermissionsGranted();
        } else {
            // Request permissions
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array (request cancelled or interrupted) counts as refused.
            boolean allGranted = grantResults.length > 0;
            // One refusal fails the whole request, e.g. results GRANTED, DENIED, GRANTED stop the
            // loop at the second entry with allGranted false.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // On refusal, a dialog that cannot be dismissed offers Retry, which reruns the whole
            // check, or Exit, which finishes the activity.
            if (allGranted) {
                mPermissionsGranted = true;
                onPermissionsGranted();
            } else {
                // Show explanation and request again
                new AlertDialog.Builder(this)
                        .setTitle("权限 required")
                        .setMessage(
                                "Camera and storage permissions are required to use the UVC camera. Please grant permissions in Settings.")
                        .setPositiveButton("Retry", (dialog, which) -> checkAndRequestPermissions())
                        .setNegativeButton("Exit", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Called when all permissions are granted
     */
    private void onPermissionsGranted() {
        Log.d(TAG, "All permissions granted, initializing camera...");
        updateStatus("Permissions granted - Connect camera");
        initCameraHelper();
    }

    private void initCameraHelper() {
        try {
            // Any exception thrown while building the helper or registering callbacks is caught
            // below and only shown as status text.
            mCameraHelper = new CameraHelper();

            mCameraHelper.setStateCallback(new ICameraHelper.StateCallback() {
                @Override
                public void onAttach(UsbDevice device) {
                    Log.d(TAG, "Camera attached: " + device.getDeviceName());
                    // The latest attached device replaces any earlier one, and Connect is enabled
                    // through the main handler.
                    mTargetDevice = device;
                    updateDeviceInfo(device);
                    updateStatus("Camera detected - Click Connect");
                    mMainHandler.post(() -> mBtnConnect.setEnabled(true));
                }

                @Override
                public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
                    Log.d(TAG, "Camera device opened");
                }

                @Override
                public void onCameraOpen(UsbDevice device) {
                    Log.d(TAG, "Camera opened");
                    isCameraConnected = true;
                    updateStatus("Camera opened - Starting preview...");
                    // Sizes load and preview starts only once the helper reports the camera open,
                    // not right after openCamera in connectCamera.
                    loadSupportedSizes();
                    startPreview();
                }

                @Override
                public void onCameraClose(UsbDevice device) {
                    Log.d(TAG, "Camera closed");
                    // Both flags are reset, so the spinner listener no longer tries to restart
                    // preview.
                    isCameraConnected = false;
                    isPreviewing = false;
                    updateStatus("Camera closed");
                }

                @Override
                public void onDeviceClose(UsbDevice device) {
                    Log.d(TAG, "Device closed");
                }

                @Override
                public void onDetach(UsbDevice device) {
                    Log.d(TAG, "Camera detached");
                    // With the target cleared, connectCamera shows the no-camera toast until
                    // another onAttach arrives.
                    mTargetDevice = null;
                    updateStatus("Camera removed");
                    mMainHandler.post(() -> mBtnConnect.setEnabled(false));
                }

                @Override
                public void onCancel(UsbDevice device) {
                    Log.d(TAG, "Camera permission cancelled");
                    updateStatus("USB permission cancelled");
                }
            });

            // Device callbacks begin after this call; onPause unregisters them and onResume
            // registers them again.
            mCameraHelper.registerCallback();

            updateStatus("Ready - Connect UVC camera via USB OTG");

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize camera helper", e);
            updateStatus("Init error: " + e.getMessage());
        }
    }

    private void loadSupportedSizes() {
        if (mCameraHelper == null)
            return;

        List<Size> sizes = mCameraHelper.getSupportedSizeList();
        // A null or empty list keeps whatever mSupportedSizes held before.
        if (sizes != null && !sizes.isEmpty()) {
            mSupportedSizes = sizes;
            Log.d(TAG, "Found " + sizes.size() + " supported sizes");
        }
    }

    /**
     * Checks run in the order permissions, device, then helper; the first one that fails shows a
     * toast and returns without opening.
     */
    private void connectCamera() {
        if (!mPermissionsGranted) {
            Toast.makeText(this, "Please grant permissions first", Toast.LENGTH_SHORT).show();
            checkAndRequestPermissions();
            return;
        }

        if (mTargetDevice == null) {
            Toast.makeText(this, "No camera found. Connect via USB OTG.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mCameraHelper == null) {
            Toast.makeText(this, "Camera helper not initialized", Toast.LENGTH_SHORT).show();
            return;
        }

        updateStatus("Connecting...");

        // The device is selected first so that the size and open calls apply to it.
        mCameraHelper.selectDevice(mTargetDevice);

        if (mSelectedSize != null) {
            // The chosen preset is passed both as the preview size and as the size to open with.
            mCameraHelper.setPreviewSize(mSelectedSize);
            mCameraHelper.openCamera(mSelectedSize);
        } else {
            mCameraHelper.openCamera();
        }
    }

    private void startPreview() {
        if (mCameraHelper == null)
            return;

        // Without an available surface, it only reports status and returns, leaving isPreviewing
        // false.
        if (!mTextureView.isAvailable()) {
            updateStatus("Preview surface not ready");
            return;
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            // The surface is added before startPreview so that frames have a target once preview
            // begins.
            mCameraHelper.addSurface(surfaceTexture, false);
            mCameraHelper.startPreview();
            isPreviewing = true;
            updateStatus("Preview: " + mSelectedSize.width + "x" + mSelectedSize.height);

            // While previewing, Connect and the spinner are disabled and Disconnect enabled;
            // disconnectCamera reverses all of this.
            mMainHandler.post(() -> {
                mTvPreviewPlaceholder.setVisibility(View.GONE);
                mBtnConnect.setEnabled(false);
                mBtnDisconnect.setEnabled(true);
                mSpinnerResolution.setEnabled(false);
            });
        } else {
            updateStatus("Surface texture is null");
        }
    }

    /**
     * disconnectCamera calls it unconditionally, and it resets isPreviewing even when the helper
     * is null.
     */
    private void stopPreview() {
        if (mCameraHelper != null) {
            mCameraHelper.stopPreview();
            // Removes the TextureView's current texture, matching the addSurface call in
            // startPreview.
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                mCameraHelper.removeSurface(surfaceTexture);
            }

        }
        isPreviewing = false;
    }

    private void restartPreview() {
        stopPreview();
        if (mCameraHelper != null && mSelectedSize != null) {
            mCameraHelper.setPreviewSize(mSelectedSize);
            // The new size is set at once, but startPreview is posted to run 300 ms later on the
            // main looper, after stopPreview has already returned.
            mMainHandler.postDelayed(this::startPreview, 300);
        }
    }

    private void disconnectCamera() {
        stopPreview();
        if (mCameraHelper != null) {
            mCameraHelper.closeCamera();
        }
        isCameraConnected = false;

        mMainHandler.post(() -> {
            mTvPreviewPlaceholder.setVisibility(View.VISIBLE);
            // Connect is re-enabled only if a device is still attached.
            mBtnConnect.setEnabled(mTargetDevice != null);
            mBtnDisconnect.setEnabled(false);
            mSpinnerResolution.setEnabled(true);
            updateStatus("Camera disconnected");
        });
    }

    private void updateDeviceInfo(UsbDevice device) {
        StringBuilder info = new StringBuilder();
        // Falls back to the label UVC Camera when the device reports no product name.
        info.append("Device: ").append(device.getProductName() != null ? device.getProductName() : "UVC Camera")
                .append("\n");
        // %04X yields four zero-padded uppercase hex digits, e.g. a vendor id of 26 shows as VID:
        // 0x001A.
        info.append("VID: 0x").append(String.format("%04X", device.getVendorId())).append("\n");
        info.append("PID: 0x").append(String.format("%04X", device.getProductId())).append("\n");

        mMainHandler.post(() -> mTvDeviceInfo.setText(info.toString()));
    }

    private void updateStatus(String status) {
        // Posted to the main looper, so helper callbacks on any thread can call it; every message
        // gets the Status: prefix.
        mMainHandler.post(() -> mTvStatus.setText("Status: " + status));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraHelper != null) {
            mCameraHelper.registerCallback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always closes the camera, and onResume does not reopen it, so the
        // user must press Connect again.
        disconnectCamera();
        if (mCameraHelper != null) {
            mCameraHelper.unregisterCallback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is closed before the helper is released, and nulling the field makes any
        // later null checks skip helper calls.
        disconnectCamera();
        if (mCameraHelper != null) {
            mCameraHelper.release();
            mCameraHelper = null;
        }
    }
}
