/*
 * Forwards its start extras to IapHelper.goPurchase. When a result arrives it passes it to
 * handleActivityResult and closes, so each instance serves one purchase.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenbevio.udp.uptodown.IapHelper;

/**
 * Started by IapHelper to run one purchase: it opens the store's payment screen and hands its
 * result back to IapHelper.
 */
public class UptodownPurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Absent string extras arrive as null, and an absent flag as false.
		IapHelper.getInstance().goPurchase(intent.getStringExtra("clientId"), intent.getStringExtra("cpOrderId"),
				intent.getStringExtra("developerPayload"), intent.getStringExtra("productId"), this,
				intent.getBooleanExtra("flag", false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IapHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
		// finish comes after the hand-off, so the result is forwarded before this activity goes.
		finish();
	}
}
