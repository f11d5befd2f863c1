/*
 * Reads one barcode with the camera and finishes, returning content plus the origin and type
 * extras it was started with, so the starter can match the answer to its request. Back, or a
 * refused camera permission, finishes with RESULT_CANCELED and content -1. The preview is resumed
 * only while the activity is resumed and the camera permission is held, and paused on every pause.
 */
package com.selvitro.app.barcodescanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selvitro.app.R;

// Scans one code with the camera and hands it back with the page URL (origin) and scan type.
public class BarCodeScannerActivity extends AppCompatActivity {
    public DecoratedBarcodeView barcodeView;
    public String origin;
    public String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        origin = getIntent().getStringExtra("content");
        type = getIntent().getStringExtra("type");

        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle delivers at most one result, and onCodeRead finishes on it; decoding only
        // begins once the view is resumed.
        barcodeView.decodeSingle(this::onCodeRead);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWith(RESULT_CANCELED, "-1");
            }
        });

        // Without permission at this point, onResume skips resume, and the permission answer
        // resumes the view instead.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is treated like a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            finishWith(RESULT_CANCELED, "-1");
        }
    }

    public final void onCodeRead(BarcodeResult result) {
        finishWith(RESULT_OK, result.getText());
    }

    public final boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every exit goes through here, so origin and type are always echoed back, as null if the
     * starter sent no such extras.
     */
    public final void finishWith(int resultCode, String content) {
        Intent data = new Intent();
        data.putExtra("content", content);
        data.putExtra("origin", origin);
        data.putExtra("type", type);
        setResult(resultCode, data);
        finish();
    }
}
