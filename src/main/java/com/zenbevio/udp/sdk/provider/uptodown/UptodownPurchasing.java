package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.Context;

import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.uptodown.IapHelper;

import java.util.List;
import java.util.Map;

/**
 * A singleton that forwards each call to the IapHelper singleton after logging. None of these
 * methods return a result; outcomes reach the caller only through the listener that is passed in.
 */
public class UptodownPurchasing {
	private static UptodownPurchasing instance;

	public static UptodownPurchasing getInstance() {
		if (instance == null) {
			instance = new UptodownPurchasing();
		}
		return instance;
	}

	/**
	 * 初始化sdk接口
	 * @param context
	 * @param token
	 * @param appId
	 * @param initListener
	 */
	public void init(Context context, String token, String appId, UptodownListener.InitListener initListener) {
		Logger.logDebug("Start init");
		IapHelper.getInstance().init(context, token, appId, initListener);
	}

	/**
	 * 查询接口
	 * @param productIds 要查询的产品ID
	 * @param queryListener
	 */
	public void query(List<String> productIds, UptodownListener.QueryListener queryListener) {
		Logger.logDebug("Start query");
		IapHelper.getInstance().queryProducts(productIds, queryListener);
	}

	/**
	 * 发起支付接口
	 * @param clientId
	 * @param cpOrderId
	 * @param developerPayload
	 * @param productId
	 * @param activity
	 * @param paymentListener
	 */
	public void purchase(String clientId, String cpOrderId, String developerPayload, String productId, Activity activity,
	                     UptodownListener.PurchaseListener paymentListener) {
		Logger.logDebug("Start purchase");
	    // The cpOrderId given here is the one the receipt carries back, and that value is later
	    // used to look up the developer payload.
	    IapHelper.getInstance().goPurchaseActivity(clientId, cpOrderId, developerPayload, productId, activity, paymentListener);
	}

	/**
	 * 消耗商品接口
	 * @param productIds 要消耗的产品id
	 * @param productStatusMap Id-boolean的键值对集合
	 * @param consumeListener
	 */
	public void consume(List<String> productIds, Map<String, Boolean> productStatusMap, UptodownListener.ConsumeListener consumeListener) {
		Logger.logDebug("Start consume");
		// The product IDs and the status map are passed through unchanged. Consume results arrive
		// only through consumeListener.
		IapHelper.getInstance().queryAndConsume(productIds, productStatusMap, consumeListener);
	}
}
