/*
 * Collects recipients, subject and message from the form, refuses to send if any is blank after
 * trimming, and hands them to a background task that asks the forum manager to start a
 * conversation in the module taken from the intent. The task's outcome decides the screen: success
 * sets RESULT_FIRST_USER and closes it, while a refusal or a thrown exception puts the result's
 * message, or the standard error text, in the message view. onCreate must run first, since it
 * fills appContext, moduleId and messageView, which send and the task read.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * Sends a new conversation (recipients, comma-separated; subject; message) to the forum of the module
 * (extra ARG_MODULE_ID). On success it returns RESULT_FIRST_USER and closes; an empty field or a
 * refusal shows a message and stays.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the intent carries no module id; the value is passed on unchecked.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        messageView = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    public void send() {
        String recipients = ((EditText) findViewById(R.id.recipients)).getText().toString().trim();
        String subject = ((EditText) findViewById(R.id.subject)).getText().toString().trim();
        String body = ((EditText) findViewById(R.id.body)).getText().toString().trim();
        // Trimming comes first, so a field holding only spaces counts as empty and nothing is
        // sent.
        if (TextUtils.isEmpty(recipients) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            messageView.setText(R.string.fill_all_fields);
            return;
        }
        // The split also removes the spaces around each comma: "ann , bob,cy" gives [ann, bob,
        // cy]; a trailing comma yields no empty name, but "a,,b" gives [a, "", b].
        new SendTask(recipients.split("\\s*,\\s*"), subject, body).execute();
    }

    public class SendTask extends BackgroundTask<Void, Void, ForumApi.Result<Void>> {
        public final String[] recipients;
        public final String subject;
        public final String body;

        public SendTask(String[] recipients, String subject, String body) {
            this.recipients = recipients;
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected ForumApi.Result<Void> doInBackground(Void... params) {
            try {
                // Any exception from the call is logged and becomes null, which onPostExecute
                // shows as the standard error.
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumApi.Result<Void> result) {
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                // A null result, or a refusal without a message, falls back to the standard error
                // text; only a non-null message from the result replaces it.
                messageView.setText(result != null && result.message != null ? result.message
                        : getString(R.string.standard_error_message));
            }
        }
    }
}
