/*
 * Shows a feedback form and submits it through PostSuggestion. onCreate makes both the title-bar
 * icon and the back label close the screen. The submit button sends the content and contact text
 * along with three string resources (lianmeng_id, lianmeng_app_id, version) and then closes. If
 * the content field is empty, it instead shows the hint as a toast and stays open.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

    private TextView mBack;

    private ImageButton mFeedback;

    private EditText mContent, mContact;

    private ImageView mAppIcon;

    @Override
    public void onBackPressed() {
        // Finishes directly, giving the two title-bar handlers below one shared exit path.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_setting);
        mBack = (TextView) findViewById(R.id.titlebar_left);
        mFeedback = (ImageButton) findViewById(R.id.feedback_submit_btn);
        mContent = (EditText) findViewById(R.id.editText1);
        mContact = (EditText) findViewById(R.id.editText2);
        mAppIcon = (ImageView) findViewById(R.id.titlebar_app_icon);

        mAppIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an exactly empty content string is refused, so whitespace-only text is
                // sent; the contact field may be empty.
                if (!mContent.getEditableText().toString().equals("")) {
                    PostSuggestion sg = new PostSuggestion();
                    sg.SendPost(getResources().getString(R.string.lianmeng_id),
                            getResources()
                                    .getString(R.string.lianmeng_app_id),
                            getResources().getString(R.string.version),
                            mContent.getEditableText().toString(),
                            mContact.getEditableText().toString());
                    // Closes as soon as SendPost returns; this screen shows no result of the
                    // submission.
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.about_feedback_content_hint),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
}
