/*
 * Shows a text box and a submit button. An empty box gets a short toast. Otherwise the text goes
 * out as a plain-text send intent, wrapped in a chooser whose title comes from the app's strings.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.system.AppUtils;
import app.system.ToastUtil;
import shoujiduoduo.duovideolib.R;

/**
 * The feedback form: the submit button hands the message to an app that sends it.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Final so that the listener reads the box's text at click time, not at setup.
        final EditText content = findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty checks only for null or zero length, so text made only of
                // spaces is still sent.
                if (TextUtils.isEmpty(content.getText())) {
                    ToastUtil.showShort(getString(R.string.feedback_empty));
                    return;
                }
                // The user picks the app that sends it.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, content.getText().toString());
                // Wrapping the intent in a chooser makes the system show the list of apps every
                // time, even when a default app for plain text has been set.
                AppUtils.startActivityFromActivity(FeedbackActivity.this,
                        Intent.createChooser(send, getString(R.string.feedback_title)));
            }
        });
    }
}
