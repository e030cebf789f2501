/*
 * Sends the three text fields, with fixed action and type values and the package name, through the
 * comment service and reports the outcome. The send button is disabled while a request is pending
 * and is re-enabled only on failure; on success the screen closes.
 */
package com.peltalio.laguremixdancel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.peltalio.laguremixdancel.network.ServiceFactory;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.MessageHelper;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A feedback form (subject, email, message) sent to the comment endpoint.
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText subjectView;
    private EditText emailView;
    private EditText contentView;
    private View sendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setAppTheme(this, PlaybackPrefs.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        subjectView = (EditText) findViewById(R.id.myEditTextSubject);
        emailView = (EditText) findViewById(R.id.myEditTextEmail);
        contentView = (EditText) findViewById(R.id.myEditTextContent);
        sendView = findViewById(R.id.myButtonSend);
        sendView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Disabled first so that repeated taps cannot send the same feedback again while the
        // request is pending.
        sendView.setEnabled(false);
        // The call is asynchronous; with Retrofit on Android the callbacks arrive on the main
        // thread, so they may touch views.
        ServiceFactory.getCommentServices(false).comment("comment", subjectView.getText().toString(),
                emailView.getText().toString(), "feedback", contentView.getText().toString(), getPackageName(),
                new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        MessageHelper.get(FeedbackActivity.this).show(getString(R.string.feedback_sent));
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Re-enabled only here, which lets the user retry after a failure.
                        sendView.setEnabled(true);
                        MessageHelper.get(FeedbackActivity.this).show(getString(R.string.feedback_failed));
                    }
                });
    }
}
