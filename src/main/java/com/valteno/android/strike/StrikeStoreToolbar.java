/*
 * Toolbar view that offers the subscription purchase and a restore-by-email flow, and receives the
 * billing callbacks as their listener. Construction wraps the shared billing helper in a
 * PurchaseHelper that reports back to this view, and inflation binds the two buttons by id.
 * Purchase subscribes through the hosting activity to the first configured feature name. Restore
 * opens an email dialog and requests details for the "activatedProduct" id. onComplete then
 * relabels the buttons from SKU details and unlock state, and onResult reports the restore outcome
 * using the email kept in a field.
 */
package com.valteno.android.strike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BillingHelper;
import unnamed.IabResult;
import unnamed.PurchaseHelper;
import unnamed.ResourceUtils;
import unnamed.SkuDetails;
import com.google.gson.JsonObject;
import unnamed.StringUtils;
import unnamed.SubscriptionManager;
import unnamed.ViewUtils;

public class StrikeStoreToolbar extends RelativeLayout implements PurchaseHelper.PurchaseListener {

	private PurchaseHelper billing;
	/**
	 * Feature names from the config; only the first entry is used, both as the product to buy and
	 * as the one whose price is shown.
	 */
	private List<String> productIds;
	private TextView purchaseButton;
	private TextView restoreButton;
	/**
	 * Non-null while a restore dialog is open, which stops a second tap from opening another; each
	 * of the three ways the dialog closes sets it back to null.
	 */
	private AlertDialog.Builder restoreDialog;
	/**
	 * Last address submitted in the restore dialog, read later by onResult to name the recipient.
	 */
	private String email;

	public StrikeStoreToolbar(Context context) {
		super(context);

		init();
	}

	public StrikeStoreToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public StrikeStoreToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Called by every constructor, so the feature list and the PurchaseHelper exist before any
	 * button is bound or any callback arrives.
	 */
	private void init() {
		AppConfig config = AppConfig.getInstance();
		this.productIds = config.getFeatureNames();
		SubscriptionManager subManager = SubscriptionManager.getInstance();
		BillingHelper billing = subManager.getBilling();
		this.billing = new PurchaseHelper(billing, this);
	}

	@Override
	protected void onFinishInflate() {
		// Children declared in XML exist only after inflation finishes, so the buttons are looked
		// up here; if either id is absent, that button is simply left unbound.
		super.onFinishInflate();

		bindPurchaseButton();
		bindRestoreButton();

	}

	private void bindPurchaseButton() {
		purchaseButton = (TextView) findViewById(R.id.purchaseButton);
		if (purchaseButton != null) {
			purchaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (productIds != null && productIds.size() > 0) {
						// The cast requires the toolbar's context to be an Activity, because the
						// subscribe call is given an activity.
						Activity activity = (Activity) getContext();
						billing.subscribe(activity, productIds.get(0));
					}
				}
			});
		}
	}

	private void bindRestoreButton() {
		restoreButton = (TextView) findViewById(R.id.restoreButton);
		if (restoreButton != null) {
			restoreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showRestoreDialog(v.getContext());
				}
			});
		}
	}

	private void showRestoreDialog(Context context) {
		if (restoreDialog == null) {
			int style = AlertDialog.THEME_HOLO_LIGHT;
			restoreDialog = new AlertDialog.Builder(context, style);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View registerView = inflater.inflate(R.layout.dialog_registration, null);

			restoreDialog.setView(registerView);
			restoreDialog.setTitle(ResourceUtils.getString(R.string.restoreTitle));

			TextView messageView = (TextView) registerView.findViewById(R.id.message);
			messageView.setText(ResourceUtils.getString(R.string.restorePrompt));

			final EditText emailField = (EditText) registerView.findViewById(R.id.registerEmail);
			String registered = SubscriptionManager.getInstance().getBilling().getSavedEmail();
			if (registered != null) {
				// The field is pre-filled with the saved email, so a registered user can confirm
				// it without typing.
				emailField.append(registered);
			}

			String restore = ResourceUtils.getString(android.R.string.ok);
			String cancel = ResourceUtils.getString(android.R.string.cancel);
			restoreDialog.setPositiveButton(restore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Surrounding whitespace is trimmed. When hasValue rejects the entry, no
					// request is sent, but the dialog still closes.
					email = emailField.getText().toString().trim();
					if (StringUtils.hasValue(email)) {
						AppConfig config = AppConfig.getInstance();
						String sku = config.getString("activatedProduct");
						billing.requestDetails(email, sku);
					}
					dialog.dismiss();
					// Dropping the builder makes the next restore tap build a fresh dialog that
					// shows the current saved email.
					restoreDialog = null;
				}
			});

			restoreDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					restoreDialog = null;
				}
			});

			// A dialog closed with the back key must not block reopening it.
			restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					restoreDialog = null;
				}
			});

			restoreDialog.show();
		}
	}

	@Override
	public void onComplete() {
		String skuString = productIds.get(0);
		SubscriptionManager subManager = SubscriptionManager.getInstance();
		BillingHelper billing = subManager.getBilling();
		if (billing != null && skuString != null) {
			SkuDetails details = billing.getSkuDetails2(skuString);

			if (details != null && purchaseButton != null && restoreButton != null) {
				if (SubscriptionManager.getInstance().isAppUnlocked()) {
					purchaseButton.setText("Purchased");
					purchaseButton.setEnabled(false);
					purchaseButton.setContentDescription("Purchased");

					restoreButton.setEnabled(false);
				} else {
					String priceLabel = details.getPrice();
					String buttonText = String.format("Purchase for %s /year", priceLabel);
					purchaseButton.setText(buttonText);
					purchaseButton.setEnabled(true);
					// The content description repeats the label with a "Price: " prefix for
					// accessibility services.
					String description = "Price: " + buttonText;
					purchaseButton.setContentDescription(description);
				}
			}
		}
	}

	@Override
	public void onIabError(IabResult result) {
		// Billing errors that carry no message produce no toast.
		String message = result.getMessage();
		if (message != null) {
			ViewUtils.showToast(message);
		}
	}

	@Override
	public void onResult(JsonObject result, IOException ex) {
		Activity activity = (Activity) getContext();
		if (ex != null) {
			ViewUtils.showAlertDialog(activity, "Restore Error", ex.getLocalizedMessage());
		} else {
			ViewUtils.showAlertDialog(activity, "Email Sent", String.format("An email has been sent to %s", email));
		}
	}
}
