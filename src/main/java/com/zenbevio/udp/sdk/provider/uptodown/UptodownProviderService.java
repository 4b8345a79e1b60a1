/*
 * Adapts the host SDK's calls to UptodownPurchasing. Each method puts its arguments into that
 * class's form and wraps the host's callback, with the handler, in an UptodownCallback that
 * receives the result. purchase also records the developer payload under the order id in cache,
 * where getDeveloperPayload can read it back.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.Context;

import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's provider service, the class the host distribution SDK calls. Each call goes through
 * UptodownPurchasing, and its result reaches the host's callback through an UptodownCallback.
 */
public class UptodownProviderService {
	/**
	 * One cache per service instance. Nothing here removes an entry.
	 */
	public final PayloadCache cache = new PayloadCache();

	public void init(ChannelHandler handler, Context context, String initToken, String appId, InitCallback initCallback) {
		UptodownPurchasing.getInstance().init(context, initToken, appId, new UptodownCallback(handler, initCallback));
	}

	public void queryInventory(ChannelHandler handler, List<String> productIds, PurchaseCallback purchaseCallback) {
		UptodownPurchasing.getInstance().query(productIds, new UptodownCallback(handler, purchaseCallback));
	}

	public void purchase(ChannelHandler handler, Activity activity, String productId, String cpOrderId, String developerPayload,
	                     PurchaseCallback purchaseCallback) {
		// Recorded before the purchase starts, so the payload is there whatever the outcome. A
		// repeated cpOrderId replaces the earlier payload.
		cache.put(cpOrderId, developerPayload);
		UptodownPurchasing.getInstance().purchase(handler.getAppInfo().getClientId(), cpOrderId, developerPayload, productId,
				activity, new UptodownCallback(handler, purchaseCallback));
	}

	public void consume(ChannelHandler handler, List<PurchaseInfo> purchases, PurchaseCallback purchaseCallback) {
		// productIds keeps every entry, duplicates included, while consumes keeps one true per id.
		// Two purchases of gems_100 give two list entries and one map key.
		List<String> productIds = new ArrayList<>();
		Map<String, Boolean> consumes = new HashMap<>();
		for (PurchaseInfo purchase : purchases) {
			productIds.add(purchase.getProductId());
			consumes.put(purchase.getProductId(), true);
		}
		UptodownPurchasing.getInstance().consume(productIds, consumes, new UptodownCallback(handler, purchaseCallback));
	}

	/**
	 * The developer payload of each purchase, by its cpOrderId.
	 */
	public static class PayloadCache {
		private final Map<String, String> payloads = new HashMap<>();

		void put(String cpOrderId, String developerPayload) {
			payloads.put(cpOrderId, developerPayload);
		}

		public String getDeveloperPayload(String cpOrderId) {
			return payloads.get(cpOrderId);
		}
	}
}
