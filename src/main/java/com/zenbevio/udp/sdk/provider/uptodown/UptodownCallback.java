/*
 * Receives Uptodown SDK results for init, product query, purchase and consume, converts them to
 * the SDK's shared types and hands each one to Utils along with the channel name, a ResultCode and
 * the stored callback. Store objects become ProductInfo, PurchaseInfo or JSON through the
 * UptodownHelper singleton. The two constructors fill different callback fields, so an instance
 * carries either an InitCallback for init results or a PurchaseCallback for query, purchase and
 * consume results.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.ResultCode;
import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.internal.Utils;
import com.zenbevio.udp.uptodown.Inventory;
import com.zenbevio.udp.uptodown.ReceiptInfo;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

public class UptodownCallback implements UptodownListener.InitListener, UptodownListener.QueryListener,
		UptodownListener.PurchaseListener, UptodownListener.ConsumeListener {
	/**
	 * Channel name sent with every outgoing message; it is the same string UptodownHelper stamps
	 * on purchases and order tokens.
	 */
	private static final String CHANNEL = "UPTODOWN";
	private InitCallback initCallback;
	private PurchaseCallback purchaseCallback;
	private ChannelHandler handler;

	/**
	 * Sets only initCallback; purchaseCallback stays null, and the query, purchase and consume
	 * methods pass that field on unchanged.
	 */
	public UptodownCallback(ChannelHandler handler, InitCallback initCallback) {
		this.handler = handler;
		this.initCallback = initCallback;
	}

	/**
	 * Sets only purchaseCallback; initCallback stays null, and the two init methods pass that
	 * field on.
	 */
	public UptodownCallback(ChannelHandler handler, PurchaseCallback purchaseCallback) {
		this.handler = handler;
		this.purchaseCallback = purchaseCallback;
	}

	@Override
	public void initSuccess(String msgMark) {
		Logger.logDebug("This is uptodown, sdk init success");
		// The store's msgMark is passed through with empty error text; initFailure does the
		// reverse, sending errorMsg with an empty mark and dropping the numeric code.
		Utils.sendInitMessage(handler, CHANNEL, ResultCode.SDK_INIT_SUCCESS, "", msgMark, "", initCallback);
	}

	@Override
	public void initFailure(int code, String errorMsg) {
		Logger.logDebug("This is uptodown, sdk init failed. errorMsg = " + errorMsg);
		Utils.sendInitMessage(handler, CHANNEL, ResultCode.SDK_NOT_INIT, errorMsg, "", "", initCallback);
	}

	@Override
	public void querySuccess(Inventory inventory) {
		Logger.logDebug("this is uptodown, query success");

		// Either list may be null, and a null list is skipped, so a store reply with no lists
		// still yields an empty inventory reported as success.
		InventoryInfo inventoryInfo = new InventoryInfo();
		if(inventory.getProductList() != null) {
			for (Product product : inventory.getProductList()) {
				ProductInfo productInfo = UptodownHelper.getInstance().product2ProductInfo(handler, product);
				inventoryInfo.addProductInfo(productInfo);
			}
		}
		if(inventory.getPurchaseList() != null) {
			for (Receipt receipt : inventory.getPurchaseList()) {
				// Only receipts whose status equals "SUCCESS" in any letter case, such as
				// "success", become PurchaseInfo; any other status is left out of the inventory.
				if(receipt.getStatus().equalsIgnoreCase("SUCCESS")) {
					// The receipt is first converted to ReceiptInfo because the helper's purchase
					// conversion takes that type.
					ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(receipt);
					PurchaseInfo purchaseInfo = UptodownHelper.getInstance().purchase2PurchaseInfo(handler, receiptInfo);
					inventoryInfo.addPurchaseInfo(purchaseInfo);
				}
			}
		}


		Utils.sendQueryInventoryMessage(handler, CHANNEL, ResultCode.SDK_QUERY_INVENTORY_SUCCESS,
				inventoryInfo, "", purchaseCallback);
	}

	@Override
	public void queryFailure(int code, String errorMsg) {
		Logger.logDebug("this is uptodown, query failure. errorMsg = " + errorMsg);
		Utils.sendQueryInventoryMessage(handler, CHANNEL, ResultCode.SDK_QUERY_INVENTORY_FAILED,
				null, errorMsg, purchaseCallback);
	}

	@Override
	public void purchaseSuccess(ReceiptInfo purchase) {
		Logger.logDebug("this is uptodown, purchase success");

		Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_SUCCESS,
				UptodownHelper.getInstance().purchase2JsonString(purchase), "", purchaseCallback);
	}

	@Override
	public void purchaseFailure(int code, String errorMsg) {
		Logger.logDebug("this is uptodown, purchase failure. errorMsg = " + errorMsg);

		// Code -1000 is reported as a cancel and any other code, e.g. 1, as a plain failure;
		// errorMsg goes out in both cases.
		if(code == -1000) {
			Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_CANCEL,
					"", errorMsg, purchaseCallback);
		}else {
			Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_FAILED,
					"", errorMsg, purchaseCallback);
		}
	}

	@Override
	public void consumeSuccess(ReceiptInfo purchase) {
		Utils.sendConsumeMessage(handler, CHANNEL, ResultCode.SDK_CONSUME_PURCHASE_SUCCESS,
				UptodownHelper.getInstance().purchase2JsonString(purchase), "", purchaseCallback);
	}

	@Override
	public void consumeFailure(int code, String errorMsg) {
		Logger.logDebug("This is uptodown, consume failed. errorMsg = " + errorMsg);
		// A new ReceiptInfo with only its status set to "FAILED" is serialized, so the consume
		// failure still carries receipt JSON; its other fields keep their initial values.
		ReceiptInfo purchase = new ReceiptInfo();
		purchase.setStatus("FAILED");
		Utils.sendConsumeMessage(handler, CHANNEL, ResultCode.SDK_CONSUME_PURCHASE_FAILED,
				UptodownHelper.getInstance().purchase2JsonString(purchase), errorMsg, purchaseCallback);
	}
}
