/*
 * Dialog listing the current login's organization, location and user IDs and names, plus the app's
 * charset, all read from the application object passed in. It fills the values once in onCreate,
 * is sized to the full screen width and centered, and closes on OK. Later changes to the user info
 * do not show while it is open.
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
import com.bririren.epb_handheld.epbapp.EpbApplication;

public class DialogLoginInfo extends Dialog {
	private EpbApplication epbApplication;
	/**
	 * The application instance passed here is the only data source. onCreate dereferences its
	 * m_epbInfo.m_epbUser, so both must exist before the dialog is shown.
	 */
	public DialogLoginInfo(Context context, EpbApplication _epbApplication) {
		super(context);
		epbApplication = _epbApplication;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog_info);

		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		int screenWidth = displayMetrics.widthPixels;    //screen width in pixel
		int screenHeight = displayMetrics.heightPixels;  //screen height in pixel

		// Full display width and centered gravity; reapplying the attributes makes the edited
		// values take effect.
		getWindow().getAttributes().width = (int) (screenWidth * 1d);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		getWindow().setAttributes(getWindow().getAttributes());

		String string_menu_login_info = getContext().getString(R.string.menu_login_info);
		String string_ok = getContext().getString(R.string.string_ok);
		setTitle(string_menu_login_info);
		TextView txtORG_ID = (TextView)this.findViewById(R.id.txtORG_ID);
		TextView txtORG_NAME = (TextView)this.findViewById(R.id.txtORG_NAME);
		TextView txtLOC_ID = (TextView)this.findViewById(R.id.txtLOC_ID);
		TextView txtLOC_NAME = (TextView)this.findViewById(R.id.txtLOC_NAME);
		TextView txtUSER_ID = (TextView)this.findViewById(R.id.txtUSER_ID);
		TextView txtUSER_NAME = (TextView)this.findViewById(R.id.txtUSER_NAME);
		TextView txtLANGUAGE = (TextView)this.findViewById(R.id.txtLANGUAGE);
		txtORG_ID.setText(epbApplication.m_epbInfo.m_epbUser.orgId);
		txtORG_NAME.setText(epbApplication.m_epbInfo.m_epbUser.orgName);
		txtLOC_ID.setText(epbApplication.m_epbInfo.m_epbUser.locId);
		txtLOC_NAME.setText(epbApplication.m_epbInfo.m_epbUser.locName);
		txtUSER_ID.setText(epbApplication.m_epbInfo.m_epbUser.userId);
		txtUSER_NAME.setText(epbApplication.m_epbInfo.m_epbUser.userName);
		// The application's charset value is what fills the language field.
		txtLANGUAGE.setText(epbApplication.charset);
		((Button)this.findViewById(R.id.btnOK)).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogLoginInfo.this.dismiss();
		}
	};
}
