/*
 * Connects native game code to the Play Billing library for one-time in-app products. Static
 * request methods called from native code switch to the UI thread and drive the singleton
 * instance. Results go back through responseProductList and responseBuyProduct, which post the
 * native callbacks to the GL thread. setAppActivity must run before startBilling, because the
 * client is built from sActivity. getProductList fills skList, which buyProduct later searches by
 * product id. Completed purchases are reported to native code and then consumed, and leftover
 * purchased items are consumed when the connection comes up and before each product list request.
 */
package jp.elbeza.mylittledoll;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.elbeza.mylittledoll.billing.BillUtil;
import jp.elbeza.mylittledoll.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingService implements PurchasesUpdatedListener {	
	private static final String 	TAG 				= "BillingService";
	
	/**
	 * Shared by every static entry point; while it is null, each request and response method
	 * returns at once and no native callback fires.
	 */
	private static NativeActivity	sActivity			= null;
	
	private BillingClient					billingClient;
	/**
	 * Product details from the last successful product query; buyProduct only launches a flow for
	 * ids found here. While it is still null, buyProduct's loop throws and its catch reports a
	 * failed purchase.
	 */
	private List<ProductDetails>	skList=null;
	private String mChargeNo;
	private ArrayList<QueryProductDetailsParams.Product> mSkuList=null;
	//--------------------
	// Singleton
	//--------------------
	public static BillingService	_instance			= null;
	
	/**
	 * Lazily creates the single instance on first call, without any locking.
	 */
	public static BillingService sharedInstance()
	{
		if (_instance == null)
		{
			_instance = new BillingService();
		}
		
		return _instance;
	}
	
	//--------------------
	// Attributes
	//--------------------
	public interface OnCheckConsumeFinishListener {
		/**
		 * Runs exactly once per checkConsumeList call, whether the query was skipped or consumes
		 * were issued; those consumes are asynchronous and may still be in flight when this runs.
		 */
		public void onFinish();
	}
	
	public void setAppActivity(NativeActivity pActivity)
	{
		sActivity = pActivity;
	}

	/**
	 * JSON payload sent to native code after a successful product query: a success flag plus one
	 * entry per product. Unknown properties are ignored if it is read back with Jackson.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ResSkProductList implements Serializable{
		private static final long serialVersionUID = 2L;
		public boolean success;
		public ArrayList<SkProductM> data;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SkProductM implements Serializable{
		private static final long serialVersionUID = 1L;
		public String productid;
		public String price;
		public String currencycode;
		public long priceamount;
	}
	
	//--------------------
	// JNI関数 -> CPP
	//--------------------
	private static native void nativeResponseProductList(boolean isSuccess, String productinfo);
	/**
	 * The response methods below always invoke these from a runnable posted to the GL thread,
	 * never directly from the billing callback thread.
	 */
	private static native void nativeResponseBuyProduct(boolean isSuccess, String productinfo, String signature);
	private static native String nativeLocalizedString(String string);
	//--------------------
	// CPP -> Android
	//--------------------
	public static void 	responseProductList(final boolean isSuccess, final String productinfo)
	{
		DebugManager.printLog("JNIInterface::responseProductList : " + productinfo);
		
		if (sActivity == null) return ;
		
		// Posting means this method returns before native code sees the result.
		sActivity.runOnGLThread(new Runnable() {
			public void run() {
				nativeResponseProductList(isSuccess, productinfo);
			}
		});
	}
	
	public static void 	responseBuyProduct(final boolean isSuccess, final String productinfo, final String signature)
	{
		DebugManager.printLog("JNIInterface::nateiveResponseBuyProduct : " + productinfo);
		
		if (sActivity == null) return ;
		
		sActivity.runOnGLThread(new Runnable() {
			public void run() {
				nativeResponseBuyProduct(isSuccess, productinfo, signature);
			}
		});
	}
	
	public static void 	endBilling()
	{
		if (sActivity == null) return ;
		// Only ends the connection; billingClient is kept, so a later request sees isReady false
		// and checkConsumeList goes straight to its callback.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharedInstance().destroyBillingClient();
			}
		});
	}
	
	public static void 	startBilling()
	{
		if (sActivity == null) return ;
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Builds a fresh client on each call and replaces the previous reference.
				sharedInstance().createBillingClient();
			}
		});
	}
	
	public static void 	requestGetProductList(final String products)
	{
		DebugManager.printLog("JNIInterface::requestGetProductList : " + products);
		
		if (sActivity == null) return ;
		
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Outstanding purchases are consumed first, and the product query starts from the
				// finish callback. If the client is null or not ready, the callback runs at once
				// and getProductList still runs, reporting failure through its own paths.
				BillingService.sharedInstance().checkConsumeList(true, new OnCheckConsumeFinishListener() {
					
					@Override
					public void onFinish() {
						sharedInstance().getProductList(products);
					}
				});
			}
		});
	}
	
	public static void 	requestBuyProduct(final String productid, final String chargstr)
	{
		DebugManager.printLog("JNIInterface::requestBuyProduct : " + productid + " : " + chargstr);
		
		if (sActivity == null) return ;
		
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharedInstance().buyProduct(productid, chargstr);
			}
		});
	}


	//--------------------
	// インスタッシング
	//--------------------
	public void createBillingClient() {
		// This object is registered as the purchase listener, so every billing flow result arrives
		// in onPurchasesUpdated.
		billingClient=BillingClient.newBuilder(sActivity)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener(){
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only a successful setup triggers the cleanup consume pass; other response codes
				// are dropped without notifying native code or the user.
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
					// 接続完了
					BillUtil.makeFile("billing / Setup successful. Querying inventory.");
					checkConsumeList(false, new OnCheckConsumeFinishListener() {
						@Override
						public void onFinish() {
							// none
						}
					});
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				BillUtil.makeFile("billing / Problem setting up in-app billing");

				// Warns only while the activity is still alive. No reconnect is attempted here; a
				// new connection comes only from another startBilling.
				if(sActivity.isFinishing()==false) {	
					String msg=nativeLocalizedString("aos.billing.msg1");
					Toast.makeText(sActivity, msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	//--------------------
	// 購入完了フロー
	//--------------------
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
		// On OK, each purchase is reported with its original JSON and signature before it is
		// consumed, and an exception for one purchase is logged while the loop goes on. A cancel
		// reports failure with empty strings, and any other code reports failure carrying a
		// localized message.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ){
			// 購入成功
			BillUtil.makeFile("billing/Purchase from google successful.");

			for (Purchase purchase : purchases) {
				try {
					responseBuyProduct(true, purchase.getOriginalJson(), purchase.getSignature());

					consumePurchase(purchase);//consume
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// User cancel purchase.
			responseBuyProduct(false, "", "");
		} else {
			// 購入失敗
			responseBuyProduct(false, nativeLocalizedString("aos.billing.msg3"), "");
			BillUtil.makeFile("billing / onActivityResult handled by IABUtil.");
		}
	}

	public void checkConsumeList(boolean enableProgress, final OnCheckConsumeFinishListener callback) {
		// With no ready client there is nothing to query, so the callback runs immediately and the
		// caller is never left waiting.
		if(billingClient==null || billingClient.isReady()==false) {
			callback.onFinish();
			return ;
		}

		billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (purchases.isEmpty()){
					callback.onFinish();
					return;
				}

				// Only items in the PURCHASED state are consumed; items in other states are left
				// for a later pass. Consumes run asynchronously, so the onFinish below does not
				// wait for them.
				for (int i=0; i< purchases.size(); i++){
					Purchase purchase=purchases.get(i);
					// consumeしてないものだけ消費する
					if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						consumePurchase(purchase);
					}
				}
				callback.onFinish();
			}
		});
	}

	/**
	 * Consuming by purchase token lets the same one-time product be bought again. The outcome is
	 * only logged through BillUtil and is never reported to native code.
	 */
	public void consumePurchase(Purchase purchase) {
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				BillUtil.makeFile("billing /Consume finished. Purchase: [" + purchaseToken + "], / result: " + billingResult.getResponseCode());
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					BillUtil.makeFile("billing /Consume successful. Provisioning.");
				}
				else {
					BillUtil.makeFile("billing / Error while consuming [ errorcode ] :" + billingResult.getDebugMessage());
				}
				BillUtil.makeFile("billing /End consumption flow.");
			}
		});
	}

	public void destroyBillingClient() {
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	//--------------------
	// 商品リスト
	//--------------------
	public void getProductList(String products)  {
		try {
			mSkuList= new ArrayList<>();

			JSONObject dataJson = new JSONObject(products);
			JSONArray jsonArray = dataJson.getJSONArray("list");
			final int size=jsonArray.length();
			for (int i = 0; i < size; i++) {
				String id = jsonArray.getString(i);

				mSkuList.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(id)
						.setProductType(BillingClient.ProductType.INAPP)
						.build());
			}

			QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder=QueryProductDetailsParams.newBuilder();
			queryProductDetailsParamsBuilder.setProductList(mSkuList).build();
			QueryProductDetailsParams queryProductDetailsParams=queryProductDetailsParamsBuilder.build();

			billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ){
						ResSkProductList productlist = new ResSkProductList();
						productlist.data=new ArrayList<SkProductM>();
						// skList is replaced only on an OK response, so a failed query leaves the
						// previous list in place for buyProduct.
						skList = new ArrayList<ProductDetails>();

						for (final ProductDetails details : productDetails) {
							if (details != null) {
								DebugManager.printLog("PRODUCT : "+details.getProductId());

								ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails=details.getOneTimePurchaseOfferDetails();
								SkProductM skproduct = new SkProductM();
								skproduct.productid  = details.getProductId();
								skproduct.price      = oneTimePurchaseOfferDetails.getFormattedPrice();
								// Integer division to whole currency units: 1,200,000,000 micros
								// gives 1200, and 990,000 micros gives 0.
								skproduct.priceamount   = oneTimePurchaseOfferDetails.getPriceAmountMicros()/1000000;
								skproduct.currencycode  = oneTimePurchaseOfferDetails.getPriceCurrencyCode();

								productlist.data.add(skproduct);

								skList.add(details);
							}
						}

						// No usable product counts as a failure, reported to native code as an
						// error JSON with ecode 1000.
						if(productlist.data.isEmpty()){
							responseProductList(false, "{\"ecode\":1000,\"msg\":\"商品がありません。\"}");
							return;
						}

						try {
							productlist.success = true;

							String productstring = JsonUtil.makeJson(productlist);
							responseProductList(true, productstring);
						} catch (Exception e) {
							e.printStackTrace();
							responseProductList(false, "{\"ecode\":1000,\"msg\":\"商品情報に問題があります。\"}");
						}
					} else {
						BillUtil.makeFile("billing / Failed to query inventory: "+billingResult.getDebugMessage());
						responseProductList(false, "{\"ecode\":1000,\"msg\":\"通信に失敗しました。\\n電波の良いところでもう一度お試しください。\"}");
					}
				}
			});
		}catch(Exception e) {
			responseProductList(false, "{\"ecode\":1000,\"msg\":\"データの送信に失敗しました。\\n" +
					"しばらく待ってから\\n" +
					"もう一度お試しください。\"}" +
					"");
			e.printStackTrace();
		}
	}

	//--------------------
	// リクエストが来た商品の購入
	//--------------------
	public void buyProduct(String chargeproduct, String chargestr) {
		try {
			mChargeNo=chargestr;
			for (final ProductDetails details : skList) {
				final String productid=details.getProductId();
				if (productid.equals(chargeproduct)) {
					List<BillingFlowParams.ProductDetailsParams> productList=new ArrayList<>();
					productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(details)
							.build());

					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(productList)
							.build();
					billingClient.launchBillingFlow(sActivity, flowParams);
				}
			}
		}catch(Exception e){
			responseBuyProduct(false, nativeLocalizedString("aos.billing.msg2"), "");
			e.printStackTrace();
		}
	}
}
