/*
 * Dialog showing the server and client version strings held statically in EpbSetting, stretched to
 * the full screen width, centered, and closed by its OK button.
 */
package com.bririren.epb_handheld.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.epbapp.EpbApplication;

public class DialogAbout extends Dialog {
	private EpbApplication epbApplication;
	public DialogAbout(Context context, EpbApplication _epbApplication) {
		super(context);
		epbApplication = _epbApplication;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog_about);

		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		int screenWidth = displayMetrics.widthPixels;    //screen width in pixel
		int screenHeight = displayMetrics.heightPixels;  //screen height in pixel

		// The width is the display's pixel width times one, which is full width. Passing the
		// edited attributes back through setAttributes makes the new width and gravity apply to
		// the window.
		getWindow().getAttributes().width = (int) (screenWidth * 1d);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		getWindow().setAttributes(getWindow().getAttributes());

		String string_ok = getContext().getString(R.string.string_ok);
		String string_client_version = getContext().getString(R.string.string_client_version);
		String string_server_version = getContext().getString(R.string.string_server_version);
		// Each label is the localized caption, a colon, two spaces and then the value, for example
		// the caption for server version followed by EpbSetting.m_web_ver.
		setTitle("");
		((TextView)this.findViewById(R.id.txtServerVersion)).setText(string_server_version + ":  " + EpbSetting.m_web_ver);
		((TextView)this.findViewById(R.id.txtClientVersion)).setText(string_client_version + ":  " + EpbSetting.m_ver_str);
		((Button)this.findViewById(R.id.btnOK)).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only closes the dialog; no setting or version value is changed.
			DialogAbout.this.dismiss();
		}
	};
}
