/*
 * Posts username and password to register.php through LoginRequest's generic constructor, with the
 * application's ShowWarningErrorListener handling errors.
 */
package de.belrivex.zombiewars.network;

import com.android.volley.Request;

import de.belrivex.zombiewars.ZombieWarsApplication;

public class RegisterRequest extends LoginRequest {
    public RegisterRequest(String playerName, String password, NetworkResponse listener) {
        super(
                Request.Method.POST,
                ZombieWarsApplication.ENDPOINT + "register.php",
                createJO(
                        "username", playerName,
                        "password", password
                ),
                ZombieWarsApplication.getInstance().getShowWarningErrorListener()
        );
        ((ShowWarningErrorListener)getErrorListener()).setRequest(this);
        this.listener = listener;
        showProgress();
    }
}
