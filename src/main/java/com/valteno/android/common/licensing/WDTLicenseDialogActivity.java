/*
 * Shows a blocking license dialog chosen by an integer extra: 0 gives the unlicensed notice with
 * buy and quit buttons, and 1 gives an error notice whose text comes from a second extra. Both
 * extra keys are built from the application package name. The dialog cannot be cancelled and the
 * back key is ignored, so only a dialog button finishes the activity.
 */
package com.valteno.android.common.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valteno.android.common.R;
import com.valteno.android.common.application.WDTBaseApplication;

import unnamed.AppConfig;
import unnamed.ResourceUtils;

public class WDTLicenseDialogActivity extends Activity {
	private Dialog dialog = null;
	private String errorMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String appPackage = WDTBaseApplication.getInstance().getPackageName();
		// A missing extra falls back to 0, so the unlicensed dialog is shown.
		int dialogId = getIntent().getIntExtra(appPackage + ".licenseDialogId", 0);
		if(dialogId == 1){
			errorMessage = getIntent().getStringExtra(appPackage + ".licenseDialogErrMsg");
		}

		// The managed dialog API calls onCreateDialog with this id the first time the dialog is
		// shown.
		showDialog(dialogId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		switch(id){
			case 0:
				String unlicensedDialogBody = String.format(ResourceUtils.getString(R.string.unlicensedDialogBody),
						AppConfig.getInstance().getString("appDisplayName"));

				builder.setTitle(R.string.unlicensedDialogTitle);
				builder.setMessage(unlicensedDialogBody);

				builder.setPositiveButton(R.string.unlicensedBuyButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the store listing for this app's own package name and then closes
						// this activity.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://play.google.com/store/apps/details?id=" + getPackageName())));
						finish();
					}
				});

				builder.setNegativeButton(R.string.unlicensedQuitButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				break;
			case 1:
				builder.setTitle(R.string.licensingErrorTitle);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(errorMessage);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				break;
		}

		// Kept in a field so onDestroy can dismiss the window before the activity goes away.
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		dialog = null;
	}
}
