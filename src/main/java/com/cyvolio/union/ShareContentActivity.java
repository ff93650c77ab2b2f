/*
 * Prepares a text for sharing and hands it to WeiboShare. onCreate fills the editor from string
 * resources, and a TextWatcher keeps the count of characters left. Each share button copies the
 * editor's current text into WeiboShare before sharing, so edits made before the click are sent.
 * onResume shows whether each weibo is bound, and onActivityResult saves the TENCENT_REQ_CODE
 * sign-in result, which the following onResume then shows.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.weibo.WeiboConfig;
import com.cyvolio.weibo.WeiboShare;

/**
 * 分享资讯: the share text in an editor, the characters left, and one button per weibo that
 * signs in first when the weibo isn't bound.
 */
public class ShareContentActivity extends Activity {

	private TextView mBack;
	private ImageView mAppIcon;
	private EditText mContent;
	private TextView mRemaind;
	private TextView mSinaState;
	private TextView mQQState;

	private WeiboShare mWeibo;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_content);
		mBack = (TextView) findViewById(R.id.titlebar_left);
		mAppIcon = (ImageView) findViewById(R.id.titlebar_app_icon);
		mContent = (EditText) findViewById(R.id.weibo_share_input);
		mRemaind = (TextView) findViewById(R.id.weibo_share_remaindtext);
		mSinaState = (TextView) findViewById(R.id.textView_about_sina_value);
		mQQState = (TextView) findViewById(R.id.textView_about_qq_value);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		mBack.setOnClickListener(back);
		mAppIcon.setOnClickListener(back);

		// The watcher is added before the setText below, so the initial text already sets the
		// count; setting the text first would leave the count unset until the first edit.
		mContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The value goes negative past the limit: a text ten characters over
				// WEIBO_MAX_LENGTH would show -10.
				mRemaind.setText(String.valueOf(WeiboConfig.WEIBO_MAX_LENGTH - s.length()));
			}
		});
		mContent.setText(getString(R.string.weibo_front_content) + getString(R.string.app_name)
				+ getString(R.string.weibo_middle_content)
				+ getString(R.string.weibo_apk_download_url)
				+ getString(R.string.weibo_behind_content));

		mWeibo = new WeiboShare(this, null, null);
		((Button) findViewById(R.id.title_weibo_sina)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWeibo.setmContent(mContent.getText().toString());
				mWeibo.shareToSinaWeibo();
			}
		});
		((Button) findViewById(R.id.title_weibo_qq)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWeibo.setmContent(mContent.getText().toString());
				mWeibo.shareToTencentWeibo();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each resume, so a binding made on a sign-in screen shows on return.
		// Android calls onActivityResult before onResume, so a result saved there is already
		// counted.
		mSinaState.setText(mWeibo.isAuthored(WeiboConfig.SINA_WEIBO) ? R.string.about_setting_weibo_yes
				: R.string.about_setting_weibo_no);
		mQQState.setText(mWeibo.isAuthored(WeiboConfig.TENCENT_WEIBO) ? R.string.about_setting_weibo_yes
				: R.string.about_setting_weibo_no);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 腾讯微博授权结果
		if (requestCode == WeiboConfig.TENCENT_REQ_CODE && resultCode == RESULT_OK && data != null) {
			mWeibo.saveTencentOAuthResult(data);
		}
	}
}
