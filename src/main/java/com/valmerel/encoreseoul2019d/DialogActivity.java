/*
 * Title-less dialog-style activity that reports the user's choice through a Messenger passed in
 * the "messenger" extra. Cancel sends what 1 and the other button sends what 2, and then the
 * activity finishes. onDestroy then sends a further message with what 0, so the receiver gets the
 * choice followed by a closing message. The back key is swallowed, so only the buttons can end the
 * dialog.
 */
package com.valmerel.encoreseoul2019d;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DialogActivity extends Activity {

	private Messenger mMessenger = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_dialog);

		mMessenger = getIntent().getParcelableExtra("messenger");

		Button cancelButton = findViewById(R.id.cancel);
		Button submitButton = findViewById(R.id.submit);

		cancelButton.setOnClickListener(new SubmitOnClickListener());
		submitButton.setOnClickListener(new SubmitOnClickListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fresh Message has what 0, which the receiving side can tell apart from the button
		// codes 1 and 2.
		Message msg = Message.obtain();
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private class SubmitOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Message msg = Message.obtain();

			// Both buttons share this listener, so the view id decides the code: the cancel id
			// gives 1 and any other clicked view gives 2.
			if (v.getId() == R.id.cancel) {
				msg.what = 1;
			} else {
				msg.what = 2;
			}

			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			DialogActivity.this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK : {
				// the back key is consumed so the dialog can't be dismissed with it
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
