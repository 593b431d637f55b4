/*
 * Validates a sign-up form of username, optional e-mail, password and repeated password, and
 * passes the values on only when all of them pass. Each check writes its own error onto the field
 * it was given and returns false. The public setters let the caller disable the button or put
 * errors on fields after createView, and they do nothing before the view is built.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import util.ToolbarHelper;

/**
 * Account creation form. When isUpgrade is set, the credentials go to migrateAccount instead of
 * createAccount.
 */
public class RegisterPage extends OnlinePage {
    private final OnlineGameView navigator;
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private Button confirmButton;
    private final boolean isUpgrade;
    private View root;

    public RegisterPage(OnlineGameView navigator, boolean upgrade) {
        this.navigator = navigator;
        this.isUpgrade = upgrade;
        // setInteractive(false) is called at construction, before the view exists.
        navigator.setInteractive(false);
    }

    /**
     * Exact comparison; it also runs when the password itself failed, so both fields may carry
     * errors.
     */
    private boolean checkRepeatPassword(String password, String repeatedPassword, EditText field) {
        if (password.equals(repeatedPassword) == false) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_repeated_pass_dont_match));
            return false;
        }
        return true;
    }

    /**
     * Rules in order, with only the first failure reported: not empty, 6 to 12 characters, and
     * only lowercase ASCII letters and digits. The separate empty check gives its own message
     * before the length check could report too short.
     */
    private boolean checkUsername(String username, EditText field) {
        if (username.isEmpty()) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_cannot_be_empty));
            return false;
        }
        if (username.length() < 6) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_too_short, 6));
            return false;
        }
        if (username.length() > 12) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_too_long, 12));
            return false;
        }
        // Reports the first disallowed character; for example "Player1" fails on 'P' and "abc_def"
        // on '_'. Uppercase letters, accented letters and spaces are all rejected.
        for (int i = 0; i < username.length(); i++) {
            String character = String.valueOf(username.charAt(i));
            if ("abcdefghijklmnopqrstuvwxyz0123456789".contains(character) == false) {
                field.setError(VelteTraApplication.getInstance().getString(R.string.form_invalid_character, character));
                return false;
            }
        }
        return true;
    }

    private boolean isValidEmail(CharSequence target) {
        // Patterns.EMAIL_ADDRESS must match the whole string, not just part of it.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    // An empty e-mail is allowed
    private boolean checkEmail(String email, EditText field) {
        if (email.isEmpty()) {
            return true;
        }
        // Length is tested before format, so a long malformed address gets the too-long error.
        if (email.length() > 50) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_too_long, 50));
            return false;
        }
        if (isValidEmail(email) == false) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_invalid_address));
            return false;
        }
        return true;
    }

    /**
     * Allows 6 to 50 characters. The username is passed in only to reject a password equal to it;
     * the comparison is case-sensitive and runs even if the username itself failed.
     */
    private boolean checkPassword(String password, EditText field, String username) {
        if (password.isEmpty()) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_cannot_be_empty));
            return false;
        }
        if (password.length() < 6) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_too_short, 6));
            return false;
        }
        if (password.length() > 50) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_too_long, 50));
            return false;
        }
        if (password.equals(username)) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_pass_cannot_match_username));
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.mugs_register_screen);
    }

    @Override
    public View createView(Context context)  {
        if (root == null) {
            root = View.inflate(context, R.layout.mu_online_user_create, null);
            usernameField = root.findViewById(R.id.username);
            emailField = root.findViewById(R.id.email);
            passwordField = root.findViewById(R.id.password);
            repeatPasswordField = root.findViewById(R.id.repeatPassword);

            confirmButton = root.findViewById(R.id.confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hideKeyboard runs on every press, before validation, even if a field then
                    // fails.
                    navigator.hideKeyboard();
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    // Only the e-mail is trimmed; the username and password are checked exactly as
                    // typed, so a trailing space in the username fails the character check.
                    String email = emailField.getText().toString().trim();
                    String repeatedPassword = repeatPasswordField.getText().toString();
                    // Every check runs so that all field errors are shown
                    boolean valid =  checkUsername(username, usernameField);
                    valid &= checkPassword(password, passwordField, username);
                    valid &= checkEmail(email, emailField);
                    valid &= checkRepeatPassword(password, repeatedPassword, repeatPasswordField);


                    if (valid) {
                        // Errors are cleared only when all four checks pass.
                        usernameField.setError(null);
                        passwordField.setError(null);
                        emailField.setError(null);
                        repeatPasswordField.setError(null);

                        if (isUpgrade) {
                            navigator.migrateAccount(username, password, email);
                        } else {
                            navigator.createAccount(username, password, email);
                        }
                    }
                }
            });

            TextView terms = root.findViewById(R.id.terms);
            ToolbarHelper.setLinkText(root.getContext(), terms, R.string.terms_agreement_register);
        }
        return root;
    }

    @Override
    public boolean canGoBack() {
        // Overrides the base default of true.
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View root) {

    }

    /**
     * This method and the three error setters below do nothing until createView has looked up
     * their views.
     */
    public void setConfirmEnabled(boolean enabled) {
        View button = confirmButton;
        if (button == null) return;
        button.setEnabled(enabled);
    }

    /**
     * Passing null clears the field's error, as TextView.setError does.
     */
    public void setEmailError(String error) {
        TextView field = emailField;
        if (field == null) return;
        field.setError(error);
    }

    public void setPasswordError(String error) {
        TextView field = passwordField;
        if (field == null) return;
        field.setError(error);
    }

    public void setUsernameError(String error) {
        TextView field = usernameField;
        if (field == null) return;
        field.setError(error);
    }
}
