/*
 * Each nested listener pairs a success method with a failure method that carries an int code and
 * an error message.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import com.zenbevio.udp.uptodown.Inventory;
import com.zenbevio.udp.uptodown.ReceiptInfo;

/**
 * The results that IapHelper reports back to the adapter, one listener a job.
 */
public interface UptodownListener {
	interface InitListener {
		void initSuccess(String msgMark);

		void initFailure(int code, String errorMsg);
	}

	interface QueryListener {
		/**
		 * Gets the whole Inventory of one query, with its products and receipts together.
		 */
		void querySuccess(Inventory inventory);

		void queryFailure(int code, String errorMsg);
	}

	interface PurchaseListener {
		void purchaseSuccess(ReceiptInfo purchase);

		void purchaseFailure(int code, String errorMsg);
	}

	interface ConsumeListener {
		void consumeSuccess(ReceiptInfo purchase);

		void consumeFailure(int code, String errorMsg);
	}
}
