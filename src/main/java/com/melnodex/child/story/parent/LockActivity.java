/*
 * Shows a two-number sum and finishes with RESULT_OK only when the typed answer matches. A wrong
 * answer shows a toast and replaces the question. The expected sum lives in answer, which
 * newQuestion rewrites together with the shown text and a cleared input.
 */
package com.melnodex.child.story.parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Random;

import app.system.ToastUtil;
import shoujiduoduo.duovideolib.R;

/**
 * The parent lock: a sum that a child is unlikely to answer; the right answer opens the lock.
 */
public class LockActivity extends Activity {
    private final Random random = new Random();
    private int answer;
    private TextView question;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        question = findViewById(R.id.lock_question);
        input = findViewById(R.id.lock_answer);
        newQuestion();
        findViewById(R.id.lock_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sum is compared as text after trimming the input, so " 68 " matches 68 but
                // "068" does not.
                if (String.valueOf(answer).equals(input.getText().toString().trim())) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showShort(getString(R.string.lock_wrong));
                    newQuestion();
                }
            }
        });
    }

    private void newQuestion() {
        // nextInt(89) yields 0..88, so each addend is 11..99 and the sum is 22..198; for example,
        // 23 and 45 give an answer of 68.
        int a = 11 + random.nextInt(89);
        int b = 11 + random.nextInt(89);
        answer = a + b;
        question.setText(getString(R.string.lock_question, a, b));
        input.setText("");
    }
}
