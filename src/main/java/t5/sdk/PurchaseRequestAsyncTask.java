/*
 * Runs a purchase request off the main thread, then opens the purchase screen. onPreExecute shows
 * a progress dialog. doInBackground calls processPurchaseResponse, which has requestPurchaseData
 * gather telephony, SIM, account, locale, build and network details, plus the request values held
 * in static fields of PurchaseRequest, Deployment and Purchase; these are encrypted with
 * Protector.rsaEncrypt and sent through HTTPHelper.callURL. The reply is parsed into Billing's
 * static state, from which the purchase ID and SAK are stored and the reply is saved to a file.
 * onPostExecute dismisses the dialog, chooses an intent extra from the Billing state and starts
 * T5Activity, so those static fields must be set before execute and are read again after the task
 * ends.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import java.util.Locale;

final class PurchaseRequestAsyncTask extends AsyncTask<Void, Integer, Boolean> implements IHtmlUI {
	/**
	 * Used for system services and file writes on the background thread, and for the dialogs and
	 * startActivity on the main thread, so it must stay valid for the task's whole life.
	 */
	private final Context context;
	private static final String emptyString = "";

	public PurchaseRequestAsyncTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when a reply longer than one character arrived, yet Billing.parseJSON runs
	 * before that check, so it also receives a null or one-character reply. On success the
	 * purchase ID is copied into Purchase and the SAK into Deployment, then the raw reply is
	 * written to a file named by the purchase ID; a failed write is only logged and does not
	 * change the result.
	 */
	private static boolean processPurchaseResponse(Context context) {
		/*
		 * sending purchase request to the server
		 */
		
		boolean b_purchaseRequested = false;
	
		String jsonPurchaseResponse = requestPurchaseData(context);
	
		Billing.parseJSON(jsonPurchaseResponse);
	
		if(jsonPurchaseResponse != null && jsonPurchaseResponse.length()>1) {
			Purchase.PurchaseID = Billing.purchaseID;
			Deployment.updateSAK(context, Billing.SAK);
			//Save SAK, PurchaseID here
	
			try{
				FileManagerT5.writeStrToFile(Purchase.PurchaseID+emptyString, jsonPurchaseResponse, context);
			}
			catch(Exception ex) {
				LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
			}
	
			if(Billing.resultID>0 && !Billing.required ) {
				try{
					FileManagerT5.writeStrToFile(Purchase.PurchaseID+emptyString, jsonPurchaseResponse, context);
				}
				catch(Exception ex){
					LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
				}
			}
	
			b_purchaseRequested = true;
		}
		return b_purchaseRequested;
	}
	
	/**
	 * Builds the request URL and returns the server's reply, or null when any step throws, because
	 * the whole body sits in one try whose catch only logs. Each optional value is appended behind
	 * its own prefix only when its test passes, so an absent value leaves no key at all; roaming,
	 * Wi-Fi, callByGame and the locale-override flag are always appended.
	 */
	private static String requestPurchaseData(Context context) {
		String response = null;
		try {

			// Telephony Manager
			TelephonyManager tm = (TelephonyManager) context.getSystemService(JavaScriptInterface.decodeString(emptyString));

			String IMSI = null;
			String IMEI = null;
			String SSN = null;
			String N = null;
			String IMSN = null;
			String OP = null;
			String OPN = null;
			String CO = null;
			String COP = null;
			String CON = null;
			String HM = null;
			

			// These getters run before the SIM-state check below, so they are read in any SIM
			// state; if one throws, control jumps to the outer catch and the method returns null.
			IMSI = tm.getSubscriberId(); //IMSI
			IMEI = tm.getDeviceId(); //IMEI-MEID
			SSN = tm.getSimSerialNumber(); //SIM Serial Number
			N = (tm != null && tm.isNetworkRoaming())+emptyString; //Roaming
			IMSN = tm.getLine1Number(); // Phone number
	
			int sdkVersion = DeviceHelper.getSDKInt();
			String account = null;
	
			// The account is looked up only when DeviceHelper reports level 5 or higher; otherwise
			// it stays null and is left out of the parameters.
			if(sdkVersion>=5) {
				account = DeviceHelper.getAccount(context);  //Account
			}
	
			String CP = null;
			
			// a campaign set on the request overrides the deployment campaign
			if(PurchaseRequest.userCampaign != null && PurchaseRequest.userCampaign.length() > 0) {
				CP = PurchaseRequest.userCampaign;
			}
			else {
				CP = Deployment.campaign; //Campaign
			}
	
			String SAK = Deployment.SAK;
	
			ConnectivityManager connec = (ConnectivityManager) context.getSystemService(JavaScriptInterface.decodeString(emptyString));
			NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// True only when a Wi-Fi NetworkInfo exists and reports connected; it is appended as
			// the text true or false.
			Boolean isWIFI = false;
			if (wifi!=null&&wifi.isConnected()) {
				isWIFI = true;
			}
	
			// Operator and country fields are filled only when the SIM is ready; otherwise they
			// stay null and their parameters are omitted.
			if(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				CO = tm.getNetworkCountryIso(); //Network country ISO
				OP = tm.getNetworkOperator(); //Network MCC+MNC
				OPN = tm.getNetworkOperatorName(); //Network Operator
		
				COP = tm.getSimCountryIso(); //SIM country ISO
				CON = tm.getSimOperator(); //SIM MCC+MNC
				HM = tm.getSimOperatorName(); //SIM Operator
			}
	
			// Get Deployment ID
			int deployID = PurchaseRequest.deploymentID > 0 ? PurchaseRequest.deploymentID : Deployment.deploymentID;
	
			// Get locale
			boolean IsLocaleWasOverloaded = false;
			String locale = null;
			// A locale set on PurchaseRequest is sent as given and flagged as overridden;
			// otherwise the default locale's language is used, with a separator and the country
			// added only when both are non-empty, so language "en" with an empty country sends
			// just "en".
			if (PurchaseRequest.locale != null && PurchaseRequest.locale.length() > 0) {
				locale = PurchaseRequest.locale;
				IsLocaleWasOverloaded = true;	
			} else {
				Locale defaultLocale = Locale.getDefault();
				locale = defaultLocale.getLanguage();
	
				if (locale != null && locale.length() > 0 && defaultLocale.getCountry() != null && defaultLocale.getCountry().length() > 0) {
					locale += JavaScriptInterface.decodeString(emptyString) + defaultLocale.getCountry();
				}
			}
	
	
			String Model = null;
			String Manufacturer = null;
			String Brand = null;
			String Device = null;
			String Product = null;
			String Serial = null;
	
			// Build fields are read in their own try, so a failure here is logged and the request
			// still goes out with the values read so far; SERIAL is read only from API level 9 on.
			try {
				Model = Build.MODEL;
				Manufacturer = Build.MANUFACTURER;
				Brand = Build.BRAND;
				Device = Build.DEVICE;
				Product = Build.PRODUCT;
				if (Build.VERSION.SDK_INT >= 9) {
					Serial = Build.SERIAL;
				}
			}
			catch(Exception ex){
				LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
			}
	
			// prepare network type
			String NetType = null;
			// A failure here only logs; a null or empty network type is later left out of the
			// parameters.
			try {
				NetType = HTTPHelper.getNetworkType(context);
			} catch(Exception ex) {
				LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
			}
	
			// The app ID appears twice: once at the end of the endpoint and once as the first
			// value of the parameter string.
			String uri = Deployment.serverURI + Deployment.purchaseRequestWS + JavaScriptInterface.decodeString(emptyString) + Deployment.UBAppID;
	
			String URLparams = JavaScriptInterface.decodeString(emptyString) + JavaScriptInterface.decodeString(emptyString) + Deployment.UBAppID;
	
		
			URLparams += JavaScriptInterface.decodeString(emptyString);
			URLparams += (IMSI!=null?JavaScriptInterface.decodeString(emptyString)+IMSI:emptyString);
			URLparams += (IMEI!=null?JavaScriptInterface.decodeString(emptyString)+IMEI:emptyString);
			URLparams += (IMSN!=null?JavaScriptInterface.decodeString(emptyString)+IMSN:emptyString);
	
			URLparams += (Deployment.channelID!=0?JavaScriptInterface.decodeString(emptyString)+Deployment.channelID:emptyString);
	
			URLparams += (account!=null?JavaScriptInterface.decodeString(emptyString)+account:emptyString);
			URLparams += (CP!=null?JavaScriptInterface.decodeString(emptyString)+CP:emptyString);
			URLparams += (SAK!=null?JavaScriptInterface.decodeString(emptyString)+SAK:emptyString);
			URLparams += (CO!=null?JavaScriptInterface.decodeString(emptyString)+CO:emptyString);
			URLparams += (OP!=null?JavaScriptInterface.decodeString(emptyString)+OP:emptyString);
			URLparams += (OPN!=null?JavaScriptInterface.decodeString(emptyString)+OPN:emptyString);
			URLparams += (COP!=null?JavaScriptInterface.decodeString(emptyString)+COP:emptyString);
			URLparams += (CON!=null?JavaScriptInterface.decodeString(emptyString)+CON:emptyString);
			URLparams += (HM!=null?JavaScriptInterface.decodeString(emptyString)+HM:emptyString);
			URLparams += JavaScriptInterface.decodeString(emptyString)+N;
			URLparams += JavaScriptInterface.decodeString(emptyString)+isWIFI;
	
			URLparams += (deployID!=0?JavaScriptInterface.decodeString(emptyString)+deployID:emptyString);
	
			URLparams += (locale!=null?JavaScriptInterface.decodeString(emptyString)+locale:emptyString);
			URLparams += (Deployment.SDKVersion!=null?JavaScriptInterface.decodeString(emptyString)+Deployment.SDKVersion:emptyString);
	
			URLparams += (SSN!=null?JavaScriptInterface.decodeString(emptyString)+SSN:emptyString);

			// The tests differ by field: itemID and billOptionTypeID must be positive, while
			// price, deployID and channelID only need to be non-zero, so a price of 0 is omitted
			// but a negative price is sent.
			URLparams += (Purchase.itemID> 0 ?JavaScriptInterface.decodeString(emptyString)+Purchase.itemID:emptyString);

			URLparams += (PurchaseRequest.price!=0?JavaScriptInterface.decodeString(emptyString)+PurchaseRequest.price:emptyString);

			URLparams += (PurchaseRequest.currency!=null?JavaScriptInterface.decodeString(emptyString)+PurchaseRequest.currency:emptyString);	
	
			URLparams += (PurchaseRequest.orderTitle != null ? JavaScriptInterface.decodeString(emptyString) + PurchaseRequest.orderTitle : emptyString);
			URLparams += (PurchaseRequest.correlationID != null ? JavaScriptInterface.decodeString(emptyString) + PurchaseRequest.correlationID : emptyString);
			URLparams += (PurchaseRequest.extConsumerID != null ? JavaScriptInterface.decodeString(emptyString) + PurchaseRequest.extConsumerID : emptyString);
			URLparams += (Deployment.developerID != null ? JavaScriptInterface.decodeString(emptyString) + Deployment.developerID : emptyString);
	
			URLparams += JavaScriptInterface.decodeString(emptyString)+PurchaseRequest.callByGame;
			URLparams += JavaScriptInterface.decodeString(emptyString)+IsLocaleWasOverloaded;
			
			URLparams += PurchaseRequest.billOptionTypeID > 0 ? JavaScriptInterface.decodeString(emptyString)+PurchaseRequest.billOptionTypeID : emptyString;
			URLparams += PurchaseRequest.applicationID != null ? JavaScriptInterface.decodeString(emptyString)+PurchaseRequest.applicationID : emptyString;
			
			URLparams += sdkVersion != 0 ? JavaScriptInterface.decodeString(emptyString)+sdkVersion : emptyString;
			URLparams += Model != null ? JavaScriptInterface.decodeString(emptyString)+Model : emptyString;
			URLparams += Manufacturer != null ? JavaScriptInterface.decodeString(emptyString)+Manufacturer : emptyString;
			URLparams += Brand != null ? JavaScriptInterface.decodeString(emptyString)+Brand : emptyString;
			URLparams += Device != null ? JavaScriptInterface.decodeString(emptyString)+Device : emptyString;
			URLparams += Product != null ? JavaScriptInterface.decodeString(emptyString)+Product : emptyString;
			URLparams += Serial != null ? JavaScriptInterface.decodeString(emptyString)+Serial : emptyString;
			URLparams += NetType != null && NetType.length() > 0 ? JavaScriptInterface.decodeString(emptyString)+NetType : emptyString;
	
			// The whole parameter string is encrypted as one block, and the result, behind its own
			// prefix, replaces the plain text, so only the encrypted form reaches the URL.
			URLparams = JavaScriptInterface.decodeString(emptyString) + Protector.rsaEncrypt(URLparams);
	
			String url = uri+URLparams;
	
			response = HTTPHelper.callURL(context, url);
		}
		catch(Exception ex){
			LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
		}
	
		return response;
	}

	private boolean isValidPurchaseUrl(String url) {
		// False for blank input before URLUtil is consulted, so null and empty URLs count as
		// invalid.
		return !StringHelper.isBlank(url) && URLUtil.isValidUrl(url);
	}

	@Override
	protected Boolean doInBackground(Void... noParams) {
		// Runs on the background thread; the Boolean goes straight to onPostExecute on the main
		// thread.
		return processPurchaseResponse(context);
	}

	@Override
	protected void onPostExecute(Boolean b_purchaseRequested) {
		// The URL checked comes from the current bill option's display when bill options exist and
		// that display is non-null, otherwise from Billing.display, and with neither it counts as
		// invalid. An extra is set for a valid URL, for a non-positive resultID, or when payment
		// is not required (after handing credentials back); a positive resultID with required true
		// adds none.
		try {
			ProgressDialogHelper.dismissInitialPDialog();
			
			Intent purchaseIntent = new Intent(context, T5Activity.class);

			if(b_purchaseRequested == true) {
				boolean isBillingURLValid = false;
				if(Billing.hasBillOptions() && Billing.getCurrentBillOption().display != null) {
					isBillingURLValid = isValidPurchaseUrl(Billing.getCurrentBillOption().display.loadURL);
				}else if(Billing.display != null) {
					isBillingURLValid = isValidPurchaseUrl(Billing.display.loadURL);
				} else { 
					isBillingURLValid = false; 
				}

				if(isBillingURLValid==true) {
					purchaseIntent.putExtra(emptyString, true);	
				} else {
					if(Billing.resultID <=0) {
						purchaseIntent.putExtra(emptyString, true);
					} else {
						if(!Billing.required) {
							returnPurchaseRequestCredentials();	
							purchaseIntent.putExtra(emptyString, true);
						}
					}
				}				
			}
			else {
				purchaseIntent.putExtra(emptyString, true);
			}

			// The calling T5Activity is finished before the new one starts, so it does not stay
			// beneath the new screen.
			if(context instanceof T5Activity) {
				Activity mCtx = (Activity) context;
				mCtx.finish();
			}
			context.startActivity(purchaseIntent);
		} catch(Exception ex) {
			// Any failure hands credentials back, logs, and shows an unexpected-error dialog
			// instead of opening the purchase screen.
			PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
			LogHelper.logError(emptyString, JavaScriptInterface.decodeString(emptyString), ex);
			new DialogUnexpectedError(context).show();
		}
	}

	@Override
	protected void onPreExecute() {
		// Shown on the main thread before the background work starts; onPostExecute dismisses it
		// first thing.
		ProgressDialogHelper.showInitialPDialog(context);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	/**
	 * Passes Purchase.userHandler and the purchase ID from Billing to
	 * Purchase.returnPurchaseRequestCredentials; failures are logged and swallowed, so
	 * onPostExecute carries on to start the activity or show its error dialog.
	 */
	protected static void returnPurchaseRequestCredentials() {
		try {
			Purchase.returnPurchaseRequestCredentials(Purchase.userHandler, Billing.purchaseID);
		}
		catch(Exception ex){
			LogHelper.logError(PurchaseRequestAsyncTask.class.getSimpleName(), JavaScriptInterface.decodeString(emptyString), ex);
		}
	}
}
