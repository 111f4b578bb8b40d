/*
 * Request to login.php that shows a progress dialog while running, stores the server's session key
 * when the reply reports success, and on a network error offers a retry dialog that re-adds the
 * same request. The progress dialog appears only when context is set: the two login.php
 * constructors set it to AndroidLauncher.instance, but the generic constructor does not. success()
 * reads the stored reply, so it is valid only after onResponse or deliverResponse has run.
 */
package de.belrivex.zombiewars.network;

import android.app.ProgressDialog;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.dialogs.ConfirmationDialog;

import org.json.JSONObject;

public class LoginRequest extends CustomJsonRequest {
    protected ProgressDialog progressDialog;
    private AndroidLauncher context;

    public boolean success() {
        // A missing result field counts as "error", so only an explicit "success" returns true;
        // response must already be set, or this throws NullPointerException.
        return "success".equals(response.optString("result", "error"));
    }

    @Override
    public void onResponse(JSONObject response) {
        hideProgress();
        // The parent call stores response and notifies the listener first, so the listener runs
        // before sessionkey is updated below.
        super.onResponse(response);
        if (success()) {
            // optString yields an empty string when the reply has no sessionkey.
            ZombieWarsApplication.getInstance().sessionkey = response.optString("sessionkey");
        }
    }

    public LoginRequest(
            String username,
            String timestamp,
            String challenge,
            NetworkResponse listener
    ) {
        super(
                Request.Method.POST,
                ZombieWarsApplication.ENDPOINT + "login.php",
                createJO(
                        "username", username,
                        "timestamp", timestamp,
                        "challenge", challenge
                ),
                ZombieWarsApplication.getInstance()
        );
        this.context = AndroidLauncher.instance;
        this.listener = listener;
        showProgress();
    }

    public LoginRequest(JSONObject jsonRequest, NetworkResponse listener) {
        super(
                Request.Method.POST,
                ZombieWarsApplication.ENDPOINT + "login.php",
                jsonRequest,
                ZombieWarsApplication.getInstance()
        );
        this.context = AndroidLauncher.instance;
        this.listener = listener;
        showProgress();
    }

    /**
     * Sets no context, so showProgress and hideProgress do nothing, and the dialog in deliverError
     * throws on the null context and is only logged.
     */
    public LoginRequest(int method, String url, JSONObject val, Response.ErrorListener errListener) {
        super(
                method,
                url,
                val,
                errListener
        );
        showProgress();
    }

    protected void showProgress() {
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
        super.deliverError(error);
        try {
            ConfirmationDialog.create(
                    context,
                    context.getString(R.string.networkError),
                    context.getString(R.string.networkErrorBody),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Retrying re-adds this object with its original body and listener.
                            ZombieWarsApplication.getInstance().add(LoginRequest.this);
                        }
                    }
            );
        } catch (Exception ex) {
            Log.w("ZombieWars", ex.getMessage(), ex);
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        hideProgress();
        // Unlike onResponse, this path does not copy sessionkey into the application.
        super.deliverResponse(response);
    }
}
