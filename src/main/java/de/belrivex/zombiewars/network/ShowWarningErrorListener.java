/*
 * Volley error listener. Without a launcher context it logs the error and shows a short toast;
 * with one, it opens a confirmation dialog whose action re-adds the stored request to the
 * application queue.
 */
package de.belrivex.zombiewars.network;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.dialogs.ConfirmationDialog;

public class ShowWarningErrorListener implements Response.ErrorListener {

    private final AndroidLauncher context;
    /**
     * Must be set through setRequest before an error arrives; otherwise the retry passes null to
     * the application's add.
     */
    private Request request;

    public ShowWarningErrorListener(AndroidLauncher context) {
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(null == context){
            Log.w("ZombieWars", error.getMessage(), error);
            // Uses the application instance as the toast's context because context is null.
            Toast.makeText(ZombieWarsApplication.getInstance(), "Network error", Toast.LENGTH_SHORT).show();
        }else {
            // Failures while creating the dialog are logged and shown as a toast.
            try {
                ConfirmationDialog.create(
                        context,
                        context.getString(R.string.networkError),
                        context.getString(R.string.networkErrorBody),
                        new Runnable() {
                            @Override
                            public void run() {
                                // request is read when the action runs, not when the dialog opens,
                                // so a later setRequest changes which request is retried.
                                ZombieWarsApplication.getInstance().add(request);
                            }
                        }
                );
            } catch (Exception ex) {
                Log.w("ZombieWars", ex.getMessage(), ex);
                Toast.makeText(ZombieWarsApplication.getInstance(), "Network error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
