/*
 * Shows a username and password form. Its button hides the keyboard, checks that neither field is
 * empty, clears the field errors and passes the credentials to navigator.login. The view is built
 * once in createView and prefilled with the username given at construction. setLoginEnabled lets
 * the caller disable the button and does nothing before the view exists.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import util.ToolbarHelper;

public class LoginPage extends OnlinePage {
    private final OnlineGameView navigator;
    private final String defaultUsername;
    private View root;
    private Button loginButton;
    private EditText usernameField;
    private EditText passwordField;

    public LoginPage(OnlineGameView navigator) {
        // Delegates with an empty default username, which leaves the field blank.
        this(navigator, "");
    }

    public LoginPage(OnlineGameView navigator, String defaultUsername) {
        this.navigator = navigator;
        // setInteractive(false) is called at construction, before any view is built.
        navigator.setInteractive(false);
        this.defaultUsername = defaultUsername;
    }

    /**
     * Only emptiness is checked here, with no length or character rules. Returns false after
     * setting the error on the given field.
     */
    private boolean checkPassword(String text, EditText field) {
        if (text.isEmpty()) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_cannot_be_empty));
            return false;
        }
        return true;
    }

    /**
     * Same test as checkPassword, kept separate for the username field.
     */
    private boolean checkUsername(String text, EditText field) {
        if (text.isEmpty()) {
            field.setError(VelteTraApplication.getInstance().getString(R.string.form_cannot_be_empty));
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.mugs_login_screen);
    }

    @Override
    public View createView(Context context)  {
        if (root == null) {
            root = View.inflate(context, R.layout.mu_online_login, null);
            usernameField = root.findViewById(R.id.username);
            passwordField = root.findViewById(R.id.password);
            usernameField.setText(defaultUsername);

            loginButton = root.findViewById(R.id.login);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hideKeyboard runs on every press, before validation.
                    navigator.hideKeyboard();
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    boolean valid =  checkUsername(username, usernameField);
                    // The non-short-circuit &= runs checkPassword even when the username is empty,
                    // so two empty fields show two errors at once.
                    valid &= checkPassword(password, passwordField);

                    if (valid) {
                        // Errors left from an earlier failed press are cleared only once both
                        // fields pass.
                        usernameField.setError(null);
                        passwordField.setError(null);
                        navigator.login(username, password);
                    }
                }
            });

            TextView terms = root.findViewById(R.id.terms);
            ToolbarHelper.setLinkText(root.getContext(), terms, R.string.terms_agreement_login);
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
    * Does nothing until createView has looked up the button.
    */
   public void setLoginEnabled(boolean enabled) {
        View button = loginButton;
        if (button == null) return;
        button.setEnabled(enabled);
   }
}
