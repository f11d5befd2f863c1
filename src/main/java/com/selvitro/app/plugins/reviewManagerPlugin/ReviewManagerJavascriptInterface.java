/*
 * Bridges a page request to show the Google Play in-app review dialog. showPopup, called from
 * JavaScript, asks for review info, and onReviewInfoReady launches the review flow on success. The
 * flow listeners report the outcome to window.ReviewManagerCallbackHandler.showPopup as onSuccess,
 * onFailure or onComplete. Each report goes through the UI thread, because WebView calls must run
 * there.
 */
package com.selvitro.app.plugins.reviewManagerPlugin;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.selvitro.app.MainActivity;

public class ReviewManagerJavascriptInterface {
    protected final MainActivity parentActivity;
    protected final WebView mWebView;
    protected final Context context;

    public ReviewManagerJavascriptInterface(MainActivity activity, WebView webView, Context context) {
        parentActivity = activity;
        mWebView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public void showPopup() {
        Log.v("ReviewManagerJavascriptInterface", "Received event showPopup");

        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Completes asynchronously. A failure reaches the page as onFailure.
        request.addOnCompleteListener(result -> onReviewInfoReady(manager, result));
    }

    /**
     * Runs when the request task completes; on failure the flow is never launched and the page
     * gets only onFailure.
     */
    public final void onReviewInfoReady(ReviewManager manager, Task<ReviewInfo> result) {
        if (result.isSuccessful()) {
            ReviewInfo reviewInfo = result.getResult();
            Task<Void> flow = manager.launchReviewFlow(parentActivity, reviewInfo);
            // The complete listener fires whatever the outcome, so after a launched flow the page
            // gets onComplete along with onSuccess or onFailure.
            flow.addOnCompleteListener(this::onFlowFinished);
            flow.addOnFailureListener(this::onFlowError);
            flow.addOnSuccessListener(this::onFlowSuccess);
            Log.v("Success ReviewManager", reviewInfo.toString());
        } else {
            Log.v("Exception ReviewManager", result.getException().toString());
            // runOnUiThread runs the call at once if already on the UI thread and posts it
            // otherwise, so evaluateJavascript always executes there.
            parentActivity.runOnUiThread(this::showFailurePopup);
        }
    }

    public final void onFlowSuccess(Void result) {
        Log.v("Success flow", "Success");
        parentActivity.runOnUiThread(this::showSuccessPopup);
    }

    public final void onFlowError(Exception e) {
        Log.v("Finished flow", e.toString());
        parentActivity.runOnUiThread(this::showFailurePopup);
    }

    public final void onFlowFinished(Task<Void> task) {
        Log.v("Finished flow", task.toString());
        parentActivity.runOnUiThread(this::showCompletePopup);
    }

    public final void showCompletePopup() {
        // Expects the page to define window.ReviewManagerCallbackHandler; the argument names which
        // outcome occurred.
        mWebView.evaluateJavascript("window.ReviewManagerCallbackHandler.showPopup('onComplete');", null);
    }

    public final void showFailurePopup() {
        mWebView.evaluateJavascript("window.ReviewManagerCallbackHandler.showPopup('onFailure');", null);
    }

    public final void showSuccessPopup() {
        mWebView.evaluateJavascript("window.ReviewManagerCallbackHandler.showPopup('onSuccess');", null);
    }
}
