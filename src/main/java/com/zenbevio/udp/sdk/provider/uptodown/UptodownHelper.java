/*
 * Maps Uptodown store objects to the SDK's PurchaseInfo and ProductInfo, and turns a ReceiptInfo
 * into JSON and back. A receipt is written by reflecting over all of ReceiptInfo's declared fields
 * but read back from a fixed list of keys, so the two directions agree only on those keys. A
 * PurchaseInfo built here holds that JSON, and purchaseInfo2Purchase and setOrderCheckRequest
 * later parse it to rebuild the receipt. One lazily created instance is shared through
 * getInstance.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.text.TextUtils;

import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.internal.Utils;
import com.zenbevio.udp.sdk.provider.ChannelProviderHelper;
import com.zenbevio.udp.sdk.rest.OrderCheckRequest;
import com.zenbevio.udp.sdk.rest.OrderQueryToken;
import com.zenbevio.udp.uptodown.ReceiptInfo;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class UptodownHelper implements ChannelProviderHelper<ReceiptInfo, com.syleria.sdk.models.Product> {
	private static final String CHANNEL = "UPTODOWN";
	private static UptodownHelper instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UptodownHelper getInstance() {
		if (instance == null) {
			instance = new UptodownHelper();
		}
		return instance;
	}

	@Override
	public PurchaseInfo purchase2PurchaseInfo(ChannelHandler handler, ReceiptInfo storePurchase) {
		OrderQueryToken orderQueryToken = new OrderQueryToken();
		// The order query token gathers the product id, channel, package name, client id and
		// cpOrderId before it is encoded.
		orderQueryToken.setChannelProductId(storePurchase.getProductId());
		orderQueryToken.setChannelType(CHANNEL);

		String cpOrderId = storePurchase.getCpOrderId();                    // 请求支付的时，传递的cp_order_id
		// The payload is not read from the receipt but looked up by cpOrderId in the provider
		// service's cache; the handler's provider service must be an UptodownProviderService, or
		// the cast throws ClassCastException.
		String developerPayload = ((UptodownProviderService)handler.getProviderService()).cache.getDeveloperPayload(cpOrderId);          // 请求支付的时，请传递的developer_payload
		orderQueryToken.setPackageName(Utils.getPackageName());
		orderQueryToken.setClientId(handler.getAppInfo().getClientId());
		orderQueryToken.setCpOrderId(cpOrderId);

		PurchaseInfo.Builder purchaseBuilder = new PurchaseInfo.Builder(storePurchase.getProductId(), cpOrderId);
		// The receipt travels inside the PurchaseInfo as the JSON from purchase2JsonString, which
		// purchaseInfo2Purchase later parses back.
		purchaseBuilder.store(CHANNEL).developerPayload(developerPayload)
				.storePurchaseJsonString(purchase2JsonString(storePurchase))
				.orderQueryToken(orderQueryToken.genOrderQueryToken());
		return purchaseBuilder.build();
	}

	@Override
	public ReceiptInfo purchaseInfo2Purchase(PurchaseInfo purchaseInfo) {
		// Returns null when the stored string is not valid JSON, because fromJsonString does so.
		return jsonString2Purchase(purchaseInfo.getStorePurchaseJsonString());
	}

	@Override
	public String purchase2JsonString(ReceiptInfo storePurchase) {
		return toJsonObject(storePurchase).toString();
	}

	@Override
	public ReceiptInfo jsonString2Purchase(String storePurchaseJsonString) {
		return fromJsonString(storePurchaseJsonString);
	}

	@Override
	public ProductInfo product2ProductInfo(ChannelHandler handler, com.syleria.sdk.models.Product storeProductDetails) {
		ProductInfo productInfo = new ProductInfo();
		// Price joins the amount and currency with no separator, so "1.99" and "USD" give
		// "1.99USD", while priceAmountMicros parses the bare amount; any non-zero consumable flag
		// counts as consumable and every product is typed "iap".
		productInfo.setProductId(storeProductDetails.getProductId())
				.setTitle(storeProductDetails.getTitle())
				.setItemType("iap")
				.setPrice(storeProductDetails.getPrice() + storeProductDetails.getCurrency())
				.setCurrency(storeProductDetails.getCurrency())
				.setDescription(storeProductDetails.getDescription())
				.setConsumable(storeProductDetails.getConsumable() != 0)
				.setPriceAmountMicros(calculatePriceAmountMicros(storeProductDetails.getPrice()));


		return productInfo;
	}

	/**
	 * Returns 0 for a null, empty or unparsable price. Otherwise the value is scaled to micros
	 * and rounded, so "1.5" gives 1500000 and "2.01" gives 2010000.
	 */
	private long calculatePriceAmountMicros(String priceStr) {
		double price = 0;
		try {
			if (!TextUtils.isEmpty(priceStr)) {
				price = Double.parseDouble(priceStr);
			}
		} catch (NumberFormatException e) {

			// The error is only logged, and price keeps its starting value of 0.
			Logger.logError("Price parsing error: " + e.getMessage());
		}

		// Math.round rather than a cast, so a product that lands a hair below a whole number of
		// micros is not cut down by one.
		return Math.round(price * 1000000);
	}

	@Override
	public void setOrderCheckRequest(PurchaseInfo purchaseInfo, OrderCheckRequest orderCheckRequest) {
		ReceiptInfo storePurchase = purchaseInfo2Purchase(purchaseInfo);
		JSONObject jsonCheckData = new JSONObject();
		try {
			// The check data reports code 0 and carries the receipt's storePurchaseJsonString
			// field, not the whole receipt JSON.
			jsonCheckData.put("RESPONSE_CODE", 0);
			jsonCheckData.put("INAPP_PURCHASE_DATA", storePurchase.getStorePurchaseJsonString());
		} catch (JSONException e) {
			Logger.logError("Assemble orderCheckRequest JSON error: " + e.getMessage());
		}
		// Runs even after a JSONException, so the request then gets only the keys added before the
		// failure.
		orderCheckRequest.setCheckData(jsonCheckData.toString());
	}
	
	private ReceiptInfo fromJsonString(String jsonStr) {
		ReceiptInfo receiptInfo = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			receiptInfo = new ReceiptInfo();
			// Each key is optional; an absent key leaves that field at its initial value, except
			// developerPayload, which becomes an empty string.
			if(jsonObj.has("status")) {
				receiptInfo.setStatus((String)jsonObj.get("status"));
			}
			if(jsonObj.has("productId")) {
				receiptInfo.setProductId((String)jsonObj.get("productId"));
			}
			if(jsonObj.has("payTime")) {
				receiptInfo.setPayTime((String)jsonObj.get("payTime"));
			}
			if(jsonObj.has("cpOrderId")) {
				receiptInfo.setCpOrderId((String)jsonObj.get("cpOrderId"));
			}
			if(jsonObj.has("uid")) {
				receiptInfo.setUid((String)jsonObj.get("uid"));
			}
			if(jsonObj.has("currency")) {
				receiptInfo.setCurrency((String)jsonObj.get("currency"));
			}
			if(jsonObj.has("country")) {
				receiptInfo.setCountry((String)jsonObj.get("country"));
			}
			if(jsonObj.has("amount")) {
				receiptInfo.setAmount((String)jsonObj.get("amount"));
			}
			if(jsonObj.has("developerPayload")) {
				receiptInfo.setDeveloperPayload((String)jsonObj.get("developerPayload"));
			}
			else {
				receiptInfo.setDeveloperPayload("");
			}

			if(jsonObj.has("storePurchaseJsonString")) {
				receiptInfo.setStorePurchaseJsonString((String)jsonObj.get("storePurchaseJsonString"));
			}
		}
		catch (JSONException e) {
			Logger.logError("JSONException: " + e.getMessage());
			// Malformed JSON yields null rather than a partly filled receipt.
			return null;
		}
		return receiptInfo;
	}
	
	private JSONObject toJsonObject(ReceiptInfo receiptInfo) {
		JSONObject jsonObject = new JSONObject();
		// getDeclaredFields covers the private and static fields of the runtime class but none
		// inherited from a superclass.
		Class<?> fromClass = receiptInfo.getClass();
		try {
			// Serialize every declared field of the receipt by reflection
			Field[] fields = fromClass.getDeclaredFields();
			for(Field field: fields) {
				// Needed to read private fields; without it field.get throws
				// IllegalAccessException.
				field.setAccessible(true);
				// org.json removes the key when the value is null, so null fields are absent from
				// the output.
				jsonObject.put(field.getName(), field.get(receiptInfo));
			}
		}
		catch (IllegalAccessException e) {
			Logger.logError("IllegalAccessException: " + e.getMessage());
		}
		catch (JSONException e) {
			Logger.logError("JSONException: " + e.getMessage());
		}
		// After a reflection or JSON error the object holds only the fields written before it.
		return jsonObject;
	}
}
