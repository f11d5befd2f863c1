/*
 * Tests the scanner screen on its own and the full round trip from a page link through
 * MainActivity and back to the page. Reaching into the decode callback lets a code arrive without
 * a camera, and scanFromPage hands the finished scanner's result code and intent back to
 * MainActivity as the answer to the request it started.
 */
package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.selvitro.app.barcodescanner.BarCodeScannerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BarCodeScannerTest extends AppTestBase {
    /**
     * The tests expect the scanned text to replace %code%, as the expected URLs below show.
     */
    private static final String LINK = "https://app.webapp.example/app/product?code=%code%";

    // The scanner as the page's link opens it; code null presses back, else the camera reads it.
    private static BarCodeScannerActivity scan(Intent request, String code) throws Exception {
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, request).setup().get();
        if (code == null) {
            scanner.getOnBackPressedDispatcher().onBackPressed();
        } else {
            // Reflection reads the private callback field of the inner BarcodeView, where the
            // single-decode listener is stored, and delivers an EAN-13 result to it directly.
            Field callback = BarcodeView.class.getDeclaredField("callback");
            callback.setAccessible(true);
            ((BarcodeCallback) callback.get(scanner.barcodeView.getBarcodeView()))
                    .barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
        }
        return scanner;
    }

    private static void scanFromPage(MainActivity activity, String link, String code) throws Exception {
        // open must return true, meaning the client kept the link from the web view and a scan was
        // started; that started intent then serves as the scanner's request.
        assertTrue(open(activity, link));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowActivity scanner = shadowOf(scan(request, code));
        shadowOf(activity).receiveResult(request, scanner.getResultCode(), scanner.getResultIntent());
    }

    @Test
    public void scannerReturnsTheCodeWithOriginAndTypeOrMinusOneOnBack() throws Exception {
        // The request is built by hand as the page link would make it; the result must echo origin
        // and type unchanged next to the read code.
        Intent request = new Intent().putExtra("content", LINK + "#native-scan").putExtra("type", "native-scan");
        BarCodeScannerActivity read = scan(request, "7501031311309");
        assertTrue(read.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(read).getResultCode());
        Intent result = shadowOf(read).getResultIntent();
        assertEquals(List.of("7501031311309", LINK + "#native-scan", "native-scan"),
                List.of(result.getStringExtra("content"), result.getStringExtra("origin"), result.getStringExtra("type")));

        // Back with the same request yields content -1.
        assertEquals("-1", shadowOf(scan(request, null)).getResultIntent().getStringExtra("content"));
    }

    @Test
    public void scannedCodeGoesToThePageScriptWithTheJsPlugin() throws Exception {
        MainActivity activity = launch(new Intent());
        scanFromPage(activity, LINK + "#native-scan-url", "7501031311309");
        // With the JS plugin on, the filled-in link goes to page script as a call, not as a page
        // load.
        assertEquals("rktCameraScanEvent('7501031311309', 'https://app.webapp.example/app/product?code=7501031311309', '-1');",
                web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void scannedCodeOpensItsUrlWithoutTheJsPlugin() throws Exception {
        MainActivity activity = launch(new Intent());
        // With the plugin off, the same scan instead loads the filled-in link, URL-encoded as the
        // url parameter of a customapp=3 app URL.
        activity.configFromRsk.withJSPlugin = false;
        scanFromPage(activity, LINK + "#native-scan-url", "7501031311309");
        assertEquals("https://app.webapp.example/app?customapp=3&url=https%3A%2F%2Fapp.webapp.example%2Fapp%2Fproduct%3Fcode%3D7501031311309",
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void urlCodeOnPlainScanAndBackDoNothing() throws Exception {
        MainActivity activity = launch(new Intent());
        // Counts taken before both scans: a plain scan that reads a URL, and a back press, must
        // neither load a page nor run script.
        int loaded = web(activity).loadedUrls.size();
        int evaluated = web(activity).scripts.size();
        scanFromPage(activity, LINK + "#native-scan", "https://elsewhere.example/x");
        scanFromPage(activity, LINK + "#native-scan", null);
        assertEquals(loaded, web(activity).loadedUrls.size());
        assertEquals(evaluated, web(activity).scripts.size());
    }
}
