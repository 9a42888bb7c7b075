package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.system.ToastUtil;
import shoujiduoduo.duovideolib.R;

/**
 * The feedback form: a message that the submit button takes.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final EditText content = findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(content.getText())) {
                    ToastUtil.showShort(getString(R.string.feedback_empty));
                    return;
                }
                ToastUtil.showShort(getString(R.string.feedback_thanks));
                finish();
            }
        });
    }
}
