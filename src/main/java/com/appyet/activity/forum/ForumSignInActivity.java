/*
 * Reads username and password when the button is pressed and signs in through the forum manager on
 * a background task, for the module named in the intent. Success closes the screen without setting
 * a result code; a refusal or an exception shows the result's message or the standard error text.
 * The fields are sent exactly as typed: they are neither trimmed nor checked for emptiness.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

/** Signs in to the forum of the module (extra ARG_MODULE_ID), then closes; a refusal shows and stays. */
public class ForumSignInActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        messageView = findViewById(R.id.message);
        // The fields are read at click time, and each click starts a new task, so repeated taps
        // send repeated sign-ins.
        findViewById(R.id.sign_in).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.username)).getText().toString(),
                ((EditText) findViewById(R.id.password)).getText().toString()).execute());
    }

    public class SignInTask extends BackgroundTask<Void, Void, ForumApi.Result<String>> {
        public final String username;
        public final String password;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected ForumApi.Result<String> doInBackground(Void... params) {
            try {
                // Only success and message of the result are used; its String value is not read
                // here.
                return appContext.forumManager.signIn(moduleId, username, password);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumApi.Result<String> result) {
            if (result != null && result.success) {
                finish();
            } else {
                // A null result, or a refusal with no message, shows the standard error text.
                messageView.setText(result != null && result.message != null ? result.message
                        : getString(R.string.standard_error_message));
            }
        }
    }
}
