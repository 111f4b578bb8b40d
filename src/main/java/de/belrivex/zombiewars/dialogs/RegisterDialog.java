/*
 * A login and registration dialog that the user cannot cancel. It offers four ways out: log in,
 * register, fbLogin, or skip with a generated throwaway account. Each successful server path
 * stores the username and password on the launcher, saves game state, keeps the returned session
 * key on the application and syncs the player, then dismisses. A failed login offers to register
 * with the same input. A failed registration shows that the name is taken and leaves the dialog
 * open.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.LoginRequest;
import de.belrivex.zombiewars.network.NetworkResponse;

import java.security.SecureRandom;
import java.util.Random;

public class RegisterDialog extends CustomDialog {
    private TextView error;
    private Button loginButton;
    private Button registerButton;
    private Button fbButton;
    private Button skipButton;
    private EditText inputName;
    private EditText inputPass;
    private String pass;
    private AndroidLauncher launcher;

    public static RegisterDialog create(AndroidLauncher launcher) {
        RegisterDialog dialog = new RegisterDialog(launcher);
        dialog.show();
        return dialog;
    }

    public RegisterDialog(AndroidLauncher launcher) {
        super(launcher, R.layout.registerdialog);
        this.launcher = launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps cannot close the dialog. It goes away only through fbLogin or a
        // successful server response.
        setCancelable(false);
        error = (TextView) findViewById(R.id.errormsg);
        inputName = (EditText) findViewById(R.id.namefield);
        inputPass = (EditText) findViewById(R.id.passfield);
        loginButton = (Button) findViewById(R.id.button);
        skipButton = (Button) findViewById(R.id.skipbutton);
        registerButton = (Button) findViewById(R.id.button2);
        fbButton = findViewById(R.id.fbbutton);

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbLogin();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClicked();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerClicked();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipRegistration();
            }
        });
    }

    private void skipRegistration() {
        // The generated name is "temp" plus the current time in milliseconds in hex, for example
        // 255 ms gives "tempff".
        String name = "temp"+Long.toHexString(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        Random rnd = new SecureRandom();
        int length = 10;
        for (int i = 0; i < length; i++) {

            // Each of the 10 password characters is drawn with SecureRandom from the name's own
            // characters. The password therefore holds only letters of "temp" and hex digits, and
            // repeats are possible.
            builder.append(name.charAt(rnd.nextInt(name.length())));

        }
        String pass = builder.toString();
        ZombieWarsApplication.getInstance().register(name, pass, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                LoginRequest result = (LoginRequest) response;
                if (result.success()) {
                    // Uses the generated name and pass captured from the enclosing method, not the
                    // text fields, which the user never filled in.
                    launcher.setUsername(name);
                    launcher.setPassword(pass);
                    launcher.getGame().saveState();
                    ZombieWarsApplication.getInstance().sessionkey = response.response.optString("sessionkey");
                    ZombieWarsApplication.getInstance().syncPlayer(null);
                    dismiss();
                } else {
                    // Any unsuccessful register result is reported as a taken name. The dialog
                    // stays open so the user can try again.
                    error.setText(R.string.usernameTaken);
                }
            }
        });
    }

    private void fbLogin() {
        // The dialog closes right after starting fbLogin, without waiting for that login to
        // finish.
        launcher.fbLogin();
        dismiss();
    }

    private void registerClicked() {
        // String.matches needs the whole text to be word characters, so empty input also fails
        // here. The password is checked before the name, and each failure returns early, so only
        // the first problem is shown.
        if (!inputPass.getText().toString().matches("\\w+")) {
            error.setText(R.string.onlyLatinCharacters);
            return;
        }
        if (!inputName.getText().toString().matches("\\w+")) {
            error.setText(R.string.onlyLatinCharacters);
            return;
        }
        // Because \w already excludes whitespace, trim has nothing to remove; for example "abcd"
        // passes the character check but fails here with passwordTooShort.
        if (inputPass.getText().toString().trim().length()<5) {
            error.setText(R.string.passwordTooShort);
            return;
        }
        if (inputName.getText().toString().trim().length()<5) {
            error.setText(R.string.usernameTooShort);
            return;
        }
        // Clears any earlier message before the request goes out.
        error.setText("");
        ZombieWarsApplication.getInstance().register(inputName.getText().toString(), inputPass.getText().toString(), new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                LoginRequest result = (LoginRequest) response;
                if (result.success()) {
                    // Reads the text fields again when the response arrives, so the stored
                    // credentials are whatever the fields hold at that moment.
                    launcher.setUsername(inputName.getText().toString());
                    launcher.setPassword(inputPass.getText().toString());
                    launcher.getGame().saveState();
                    ZombieWarsApplication.getInstance().sessionkey = response.response.optString("sessionkey");
                    ZombieWarsApplication.getInstance().syncPlayer(null);
                    // Only this manual registration path calls startPing after a successful
                    // sign-up.
                    launcher.startPing();
                    dismiss();
                } else {
                    error.setText(R.string.usernameTaken);
                }
            }
        });
    }

    private void loginClicked() {
        ZombieWarsApplication.getInstance().login(inputName.getText().toString(), inputPass.getText().toString(), new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                LoginRequest result = (LoginRequest) response;
                if (result.success()) {
                    launcher.setUsername(inputName.getText().toString());
                    launcher.setPassword(inputPass.getText().toString());
                    launcher.getGame().saveState();
                    ZombieWarsApplication.getInstance().sessionkey = response.response.optString("sessionkey");
                    ZombieWarsApplication.getInstance().syncPlayer(null);
                    dismiss();
                } else {
                    // Offers to register with the same name and password. Confirming runs
                    // registerClicked, which validates the fields first. The error text is also
                    // set underneath the confirmation.
                    ConfirmationDialog.create(launcher, launcher.getString(R.string.invalidCredentials), launcher.getString(R.string.registerInstead), new Runnable() {
                                @Override
                                public void run() {
                                    registerClicked();
                                }
                            });

                    error.setText(R.string.invalidCredentials);
                }
            }
        });
    }
}
