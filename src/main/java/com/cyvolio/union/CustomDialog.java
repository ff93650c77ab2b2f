/*
 * Builds a CustomDialog from values gathered on a Builder. create inflates layout_dialog into a
 * dialog without a window title, hides the title when none was set, hides each button whose text
 * is null, and wires each shown button to its listener. The int overloads only turn a string
 * resource into text and call the String setters. A button click calls the listener with the
 * dialog and its BUTTON_ constant but does not dismiss the dialog, so the listener has to do that.
 */
package com.cyvolio.union;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's own dialog on layout layout_dialog: an optional title, a message and up to two
 * buttons whose listeners get the dialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int message) {
			return setMessage(mContext.getString(message));
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getString(text), listener);
		}

		/**
		 * Each call builds a new dialog from the current values. requestWindowFeature must come
		 * before setContentView, because the framework refuses window features once content is
		 * set.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog, null);

			TextView title = (TextView) layout.findViewById(R.id.dialog_title);
			if (mTitle == null) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(mTitle);
			}
			((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);
			setButton((Button) layout.findViewById(R.id.dialog_positive), mPositiveText,
					mPositiveListener, dialog, DialogInterface.BUTTON_POSITIVE);
			setButton((Button) layout.findViewById(R.id.dialog_negative), mNegativeText,
					mNegativeListener, dialog, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(Button button, String text,
				final DialogInterface.OnClickListener listener, final CustomDialog dialog,
				final int which) {
			// A button with null text is hidden; one with text but no listener is shown and
			// ignores clicks.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
