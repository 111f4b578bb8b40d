/*
 * A SecuredRequest that shows a progress dialog on the launcher's UI thread from construction
 * until a response or error arrives. On error it offers a confirmation dialog whose action puts
 * this same request back into the application queue. Showing and hiding are both posted with
 * runOnUiThread, so they run on the UI thread in the order they were posted.
 */
package de.belrivex.zombiewars.network;

import android.app.ProgressDialog;
import android.util.Log;

import com.android.volley.VolleyError;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.dialogs.ConfirmationDialog;

import org.json.JSONObject;

public class BlockingRequest extends SecuredRequest {
    /**
     * Written only on the UI thread; it stays null if show() threw, and hideProgress then skips
     * the dismiss.
     */
    protected ProgressDialog progressDialog;
    private final AndroidLauncher context;

    public BlockingRequest(AndroidLauncher context, String url, NetworkResponse listener, String... jsonArgs) {
        super(url, listener, jsonArgs);
        this.context = context;
        showProgress();
    }

    private void showProgress() {
        if (null != context) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.contactingHeadquarter));
                    try {
                        if (!context.isFinishing()) {
                            progressDialog.show();
                        }
                    } catch (Throwable t) {
                        progressDialog = null;
                    }
                }
            });
        }
    }

    private void hideProgress() {
        if (null != context) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        hideProgress();
        // super.deliverError hands the error to the error listener given at construction, here the
        // application instance, before the retry dialog opens.
        super.deliverError(error);
        try {
            ConfirmationDialog.create(
                    context,
                    context.getString(R.string.networkError),
                    context.getString(R.string.networkErrorBody),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Re-adds this very object, so the retry keeps its original body,
                            // including the session key read when it was built.
                            ZombieWarsApplication.getInstance().add(BlockingRequest.this);
                        }
                    }
            );
        } catch (Exception ex) {
            // A null context makes getString throw before the dialog exists; that failure, and any
            // other failure while building the dialog, ends up only in this log.
            Log.w("ZombieWars", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        hideProgress();
        super.onResponse(response);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        hideProgress();
        super.deliverResponse(response);
    }
}
