/*
 * Shows a plan purchase screen made of a confirm button and a WebView for a recharge page, and
 * drives the purchase from the server's answer. The plan is loaded from the local database in
 * onCreateView, and that model, the two phone numbers and the optional token are kept in fields
 * that the background purchase task and getParams read later. Tapping confirm runs
 * GetPurchaseFromServer, which posts the parameters and branches on the returned status_code. A
 * 200 opens the success screen, a 407 offers to load a recharge page in the WebView, and a 403
 * opens a verification screen. Any other code shows the server message as a toast.
 */
package com.bridavio.myplan.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telvivik.telenor.mm.HomeActivity;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.HashMap;

import mm.com.telenor.flexiplan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanBuyFragment extends Fragment {
	private BundleModel bundleModel;
	private String recharge_url;
	/**
	 * Like purchaseNumber, this is only read from the arguments when they contain "recharge_url".
	 * Otherwise it stays null and is passed that way to the purchase call.
	 */
	private String myNumber;
	private String purchaseNumber;
	private DBManager db;
	/**
	 * Set to true as soon as the view is built, whatever the later purchase outcome.
	 */
	public boolean isSuccess = false;
	private WebView webview;
	private ProgressBar progress;
	/**
	 * Counts how many success or decline pages have finished loading. Only the first one (counter
	 * == 1) is parsed. Every non-200 purchase answer resets it to 0, so the next result page is
	 * handled again.
	 */
	private int counter = 0;
    /**
     * An empty string means no token, and getParams leaves the "token" parameter out in that case.
     */
    private String token = "";

	/**
	 * The arguments must hold "tml_flexiplan_bundle_id". They may also hold "token", plus
	 * "recharge_url" with "my_number" and "purchase_number".
	 */
	public static PlanBuyFragment newInstance(Bundle bundle) {
		PlanBuyFragment fragment = new PlanBuyFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plan_buy_screen,
				container, false);
		view.setBackgroundColor(Color.WHITE);
		// disable swiping the sliding menu open
		HomeActivity.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		isSuccess = true;
		// Hides the host activity's toolbar icons and bottom area while this screen is shown. The
		// back icon is made invisible rather than gone, so it keeps its place in the layout.
		getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_back).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
		
		// The listener is still attached to the back icon even though the icon is hidden above.
		getActivity().findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();				
			}
		});	
		
		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		progress.setVisibility(View.GONE);
		// This id selects the plan row. The resulting bundleModel supplies the plan id to
		// getParams and to the 403 branch.
		String bundleId = getArguments().getString(
				"tml_flexiplan_bundle_id");
        if(getArguments().containsKey("token")){
            token = getArguments().getString("token");
        }
		db = new DBManager(getActivity());
		// bundleModel must be loaded before any purchase runs, because getParams calls getId() on
		// it.
		bundleModel = db.getPlan(bundleId);
		Button button = (Button) view.findViewById(R.id.button_api);
		button.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Telenor-Bold.ttf"));
		button.setText("CONFIRM");
		// Re-enables the activity's own buy button at full opacity.
		getActivity().findViewById(R.id.button_buy).setAlpha(1f);
		getActivity().findViewById(R.id.button_buy).setEnabled(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buys the plan once recharged; the answer leads on to the success screen.
				new GetPurchaseFromServer(myNumber, purchaseNumber).execute();
			}
		});

		webview = (WebView) view.findViewById(R.id.webView_buy);
		// Uses the client below so that page loads stay inside this WebView and drive the progress
		// bar and result-page checks.
		webview.setWebViewClient(new MyWebViewClient());
		WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSaveFormData(true);
		// JavaScript is enabled so the recharge page's scripts can run.
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		// The numbers and the first page are taken from the arguments only when a recharge URL was
		// passed in.
		if (getArguments().containsKey("recharge_url")) {
			myNumber = getArguments().getString("my_number");
			purchaseNumber = getArguments().getString("purchase_number");
			recharge_url = getArguments().getString("recharge_url");
			webview.loadUrl(recharge_url);
		}
		return view;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setProgress(100);
			progress.setVisibility(View.GONE);
			System.out.println("onPageFinished " + url);
			// This is a plain substring test, so a match anywhere in the URL, including the query
			// string, counts as the success page.
			if (url.contains("success.php")) {
				counter++;
				if (counter == 1) {
					// Allowing unregistered parameters lets the sanitizer parse any query key, not
					// just ones registered beforehand.
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
					sanitizer.setAllowUnregisteredParamaters(true);
					sanitizer.parseUrl(url);

					sanitizer.hasParameter("mobile");
					if (sanitizer.hasParameter("amount")) {
						sanitizer.getValue("amount");
					}
					if (sanitizer.hasParameter("transaction_id")) {
						sanitizer.getValue("transaction_id");
					}
					if (sanitizer.hasParameter("source")) {
						sanitizer.getValue("source");
					}
					if (sanitizer.hasParameter("invoice")) {
						sanitizer.getValue("invoice");
					}
					System.out.println("success " + url);
				}

			} else if (url.contains("decline.php")) {
				// The decline page is handled the same way as the success page, with an extra
				// "error_msg" lookup, and shares the same counter.
				counter++;
				if (counter == 1) {
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
					sanitizer.setAllowUnregisteredParamaters(true);
					sanitizer.parseUrl(url);

					sanitizer.hasParameter("mobile");
					if (sanitizer.hasParameter("amount")) {
						sanitizer.getValue("amount");
					}
					if (sanitizer.hasParameter("transaction_id")) {
						sanitizer.getValue("transaction_id");
					}
					if (sanitizer.hasParameter("source")) {
						sanitizer.getValue("source");
					}
					if (sanitizer.hasParameter("invoice")) {
						sanitizer.getValue("invoice");
					}
					if (sanitizer.hasParameter("error_msg")) {
						sanitizer.getValue("error_msg");
					}
					System.out.println("error " + url);
				}
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The progress bar reappears at 0 on each page start and is hidden again in
			// onPageFinished.
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(0);
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Posts the purchase request off the main thread, then routes the user on the main thread
	 * according to the response.
	 */
	private class GetPurchaseFromServer extends
			AsyncTask<String, String, ResponseHandle.Response> {

		private String MyNumber;
		private String PurchaseNumber;
		private KProgressHUD hud;

		public GetPurchaseFromServer(String MyNumber, String PurchaseNumber) {
			this.MyNumber = MyNumber;
			this.PurchaseNumber = PurchaseNumber;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			 // A spinner blocks the screen until onPostExecute dismisses it.
			 hud = KProgressHUD
					.create(getActivity())
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setLabel("Please wait")
					.setDetailsLabel("Purchase in progress");
			hud.show();
		}

		@Override
		protected ResponseHandle.Response doInBackground(String... urls) {
			// The varargs argument is ignored. The request body comes from getParams, using the
			// numbers captured in the constructor.
			return PBAPIHelper.getCallToServer("https://backend.example/FlexiPlanAppBackend/api/v1/purchase_plan",
					getParams(MyNumber, PurchaseNumber));
		}

		@Override
		protected void onPostExecute(ResponseHandle.Response result) {
			super.onPostExecute(result);
			if (hud != null)
				hud.dismiss();
			// When the result is null, nothing happens after the spinner is dismissed.
			if (result != null) {
				try {
					System.out.println("Response  >>>" + result.errorCode + " "
							+ result.decription);

					// errorCode is the transport-level status. The body then carries its own
					// status_code as a string, which selects the branch.
					if (result.errorCode == 200) {
						final JSONObject responseObject = new JSONObject(result.decription);
						if (responseObject.getString("status_code")
								.equals("200")) {

							Bundle bundle = new Bundle();
							// "free_plan_id" is read only when "free" is present. If it is
							// missing, getString throws, and the catch below prints the exception
							// without navigating.
							if (responseObject.has("free")) {
								bundle.putString("free",
										responseObject.getString("free"));
								bundle.putString("free_plan_id",
										responseObject.getString("free_plan_id"));
							}
							FragmentManager fm = getActivity()
									.getSupportFragmentManager();
							// The count is taken once before the loop, so exactly that many pops
							// are queued. For example, with 3 entries, popBackStack is called 3
							// times.
							int count = fm.getBackStackEntryCount();
							for (int i = 0; i < count; ++i) {
								fm.popBackStack();
							}
							String successText = getString(R.string.purchase_success_message);
							// When the buyer and receiver numbers differ, the purchase counts as a
							// gift and gets the gifted wording.
							if (!MyNumber.equals(PurchaseNumber))
								successText = getString(R.string.purchase_success_message_gifted);
							bundle.putString("success_txt", successText);
							FragmentTransaction transaction = fm
									.beginTransaction();
							transaction.setCustomAnimations(
									R.anim.push_left_in, R.anim.push_left_out);
							// getId() is this fragment's container id, so the success screen takes
							// this fragment's place.
							transaction.replace(getId(),
									SuccessFragment.newInstance(bundle),
									"success");
							transaction.commit();
						} else if (responseObject.getString("status_code")
								.equals("407")) {
							counter = 0;
							if (responseObject.has("recharge_url")) {
								// A recharge_url holding the literal text "null" means no recharge
								// is possible. The message is toasted and no dialog is shown.
								if (responseObject.getString("recharge_url")
										.equals("null")) {
									Toast.makeText(getActivity(),
											responseObject.getString("message"),
											Toast.LENGTH_LONG).show();
									return;
								}

							}
							final SweetAlertDialog sd = new SweetAlertDialog(getActivity(),
									SweetAlertDialog.WARNING_TYPE);
							sd.setTitleText("Insufficient Balance!");
							sd.setContentText(responseObject
									.getString("message"));
							sd.setCancelText("CANCEL");
							sd.showCancelButton(true);
							sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismissWithAnimation();
									// Cancelling pops one back-stack entry, leaving this screen.
									getActivity().getSupportFragmentManager().popBackStack();
								}
							});
							sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									// Confirming loads the recharge page here. Its success or
									// decline page is then caught by onPageFinished, because
									// counter was reset to 0 above.
									sd.dismiss();
									if (responseObject.has("recharge_url")) {
										try {
											webview.loadUrl(responseObject
													.getString("recharge_url"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										ToastUtils
												.showLong(getString(R.string.recharge_error));
									}
								}
							});
							sd.show();

						}
                        else if (responseObject.getString("status_code").equals("403")) {
                            // A 403 sends the user to verification with the server's token, if one
                            // was sent, so the next attempt can carry it.
                            counter = 0;
                            Toast.makeText(getActivity(),
                                    responseObject.getString("message"),
                                    Toast.LENGTH_LONG).show();

                            Bundle bundle = new Bundle();
                            if(responseObject.has("token")){
                                bundle.putString("token", responseObject.getString("token"));
                            }

                            bundle.putString(
                                    "tml_flexiplan_bundle_id",
                                    bundleModel.getId());
                            // Both gift_number and purchase_number are set to the buyer's own
                            // number.
                            bundle.putString("gift_number", MyNumber);
                            bundle.putString(
                                    "purchase_number", MyNumber);
                            FragmentManager fm = getActivity()
                                    .getSupportFragmentManager();
                            FragmentTransaction transaction = fm
                                    .beginTransaction();
                            transaction.setCustomAnimations(
                                    R.anim.push_left_in, R.anim.push_left_out);
                            transaction.replace(getId(),
                                    PurchaseGiftVerification.newInstance(bundle),
                                    "back");
                            transaction.commit();
                        }
                        else {
							counter = 0;
							Toast.makeText(getActivity(),
									responseObject.getString("message"),
									Toast.LENGTH_LONG).show();

						}
					} else {
						// When the transport status is not 200, the raw response description is
						// shown as a long toast.
						ToastUtils.showLong(result.decription);
					}

				} catch (JSONException e) {
					// JSON errors are only printed. The spinner is already gone and the screen
					// stays as it was.
					e.printStackTrace();

				}

			}

		}

	}

	/**
	 * Builds the request parameters. For example, numbers A and B with plan id 7 and version 12
	 * give my_number=A, purchase_number=B, plan_id=7, version_code="12" and platform=android, plus
	 * token when it is set.
	 */
	protected HashMap<String, String> getParams(String MyNumber,
			String PurchaseNumber) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("my_number", MyNumber);
		params.put("purchase_number", PurchaseNumber);
		params.put("plan_id", bundleModel.getId());
		// Concatenating with "" turns the version code into a string.
		params.put("version_code", ""
				+ Utils.getAppVersionCode(getActivity().getApplicationContext()));
		params.put("platform", "android");
        if(!token.equals("")){
            params.put("token", token);
        }
		return params;
	}

}
