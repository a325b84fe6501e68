/*
 * Opens the camera once the dialog's SurfaceView has its surface, and streams the preview frames
 * into onPreviewFrame, which tries to decode each one. The first successful decode releases the
 * camera, closes the dialog and passes the text to the listener. The camera field is shared by
 * surfaceCreated, onPreviewFrame and release. release also runs when the surface is destroyed, so
 * the camera is given back however the dialog ends.
 */
package com.tormetra.android.pos.view.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tormetra.android.log.WiLog;

/** Shows the camera's preview and decodes its frames with zxing; the first code read goes to the listener. */
public class CodeScannerFragment extends DialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface Listener {
        void onBarcodeScanned(String barcode);
    }

    /**
     * One reader is reused for every frame; the reset after each attempt clears its state before
     * the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * May stay null; a decoded code is then dropped.
     */
    private Listener listener;
    private Camera camera;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(requireContext());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() takes the first back-facing camera. A failure at any of these steps
            // ends in the toast and closes the dialog.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            WiLog.e("CodeScannerFragment", "camera not available", e);
            Toast.makeText(requireContext(), "Die Kamera ist nicht verfügbar.", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Read from the camera that delivered the frame, so the luminance source matches the
        // frame's dimensions.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // The camera is released before dismiss so that no further frame arrives after the
            // first hit. surfaceDestroyed then finds camera already null.
            release();
            dismiss();
            if (listener != null) {
                listener.onBarcodeScanned(result.getText());
            }
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next
        } finally {
            reader.reset();
        }
    }

    private void release() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches onPreviewFrame
            // during release; setting camera to null makes a second call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
