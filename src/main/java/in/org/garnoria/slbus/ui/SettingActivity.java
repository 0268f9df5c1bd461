/*
 * Runs the settings screen, where each button either opens another activity or first checks a
 * precondition such as Wi-Fi being on, cloud login, or internet reachability. checkInternet tests
 * reachability on a new thread by pinging configured hosts, and isConnectingToInternet wraps it
 * with a progress dialog. The result arrives on that worker thread, so the listeners move to the
 * UI thread before touching views. onCreate installs listeners and the first button states, and
 * onResume re-reads the cloud login state and the exact-alarm permission each time the screen
 * comes back. showOptionForRegistration and the two check helpers are static and take the activity
 * or context as a parameter.
 */
package in.org.garnoria.slbus.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.garnoria.apps.core.AppSettings;
import com.garnoria.apps.core.Idm;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.CommonDialogUtils;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.service.MqttService;
import in.org.garnoria.slbus.ui.barcode.BarcodeScannerActivity;
import in.org.garnoria.slbus.webservice.getGeoLocationIntoDeviceTask;

import java.util.Arrays;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings menu for local device search, cloud login, device registration, device location and
 * provisioning. Several actions depend on whether the package is "in.org.garnoria.smartliving".
 */
public class SettingActivity extends BaseActivity {
	/**
	 * dtype and geoTag come from the DTYPE and GEO_TAG extras. geoTag may later be replaced by the
	 * value read from the device and is passed on to MapActivity, while dtype is only stored here.
	 */
	public String  dtype="", geoTag="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		initButtonListener();
		//if no user id is stored, use the firebase installation id as user id
		if (AppSettingsSmartLiving.getFirebaseUserId().equals("")) {
			// The id arrives asynchronously and is stored in the completion listener, so code that
			// runs right after this in onCreate still sees the empty id. A failed lookup stores an
			// empty string, so the same request runs again on the next create.
			FirebaseInstallations.getInstance().getId().addOnCompleteListener(this, new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if(task.isSuccessful()) {
						AppSettingsSmartLiving.setFirebaseUserId(task.getResult());
					} else {
						AppSettingsSmartLiving.setFirebaseUserId("");
					}
				}
			});
		}

		if (getIntent().hasExtra("DTYPE")) {
			dtype = getIntent().getStringExtra("DTYPE");
		}

		if (getIntent().hasExtra("GEO_TAG")) {
			geoTag = getIntent().getStringExtra("GEO_TAG");
		}

		if (AppSettingsSmartLiving.isCloudLogin()) {
			findViewById(R.id.updateDeviceLocationBtn).setVisibility(View.VISIBLE);
		}

		// The register button starts enabled only when a device IP is stored. onResume later swaps
		// its image by cloud login state but never changes this enabled flag.
		if ((AppSettingsSmartLiving.getDeviceIpAddress() == null) || (AppSettingsSmartLiving.getDeviceIpAddress().length() == 0)) {
			((ImageView) findViewById(R.id.registerBtn)).setImageResource(R.drawable.register_disabled);
			findViewById(R.id.registerBtn).setEnabled(false);
		} else {
			((ImageView) findViewById(R.id.registerBtn)).setImageResource(R.drawable.register_product);
			findViewById(R.id.registerBtn).setEnabled(true);
		}

		String appName = getApplicationContext().getPackageName();

		findViewById(R.id.settingBtn).setVisibility(View.GONE);
		((TextView) findViewById(R.id.appTitle)).setText(R.string.app_name);

		// For the legacy package name this notice appears whenever onCreate runs. Its action opens
		// the Pro app when it is installed, or else the store page, and then closes this screen.
		if ("in.org.garnoria.smartliving".equals(appName)) {
			DialogUtils.showAlertDialog(this, "EOL notification", "This application is no longer supported, Please install and use SmartLiving-Pro app", "OK", R.drawable.alert_icon, "https://play.google.com/store/apps/details?id=in.org.garnoria.smartliving_Pro&hl=en_IN&gl=US", new DialogActionCallBack() {
				@Override
				public void onDialogActionCallBack(Object result, String action) {
					Intent openInGooglePlay;
					if (isProAppInstalled()) {
						openInGooglePlay = getPackageManager().getLaunchIntentForPackage("in.org.garnoria.smartliving_Pro");
					} else {
						openInGooglePlay =new Intent(Intent.ACTION_VIEW);
						openInGooglePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.org.garnoria.smartliving_Pro&hl=en_IN&gl=US"));
					}
					startActivity(openInGooglePlay);
					finish();
				}
			}).show();
		}

		findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

		//set cloud image
		if ("in.org.garnoria.smartliving".equals(appName)) {
			((ImageView) findViewById(R.id.btnLogin)).setImageResource(R.drawable.setting_menu_cloud_disabled);
		} else {
			((ImageView) findViewById(R.id.btnLogin)).setImageResource(R.drawable.setting_btn_con_cloud);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
	 * is the only signal used here.
	 */
	private boolean isProAppInstalled() {
		boolean installed;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo("in.org.garnoria.smartliving_Pro", PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private void startDeviceSearchActivity() {
		Intent i = new Intent(getApplicationContext(), MqttService.class);
		i.putExtra("release", true);
		startService(i);

		// Picks the first network with Wi-Fi or Ethernet transport and skips networks whose
		// capabilities are null. bindProcessToNetwork makes later sockets of the whole process use
		// that network, so the discovery screen talks over the local link even while mobile data
		// is up. Cloud login is then switched off.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		Optional<Network> wifiSslNetwork = Arrays.stream(connectivityManager.getAllNetworks())
				.filter(network -> {
					NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
					return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
				}).findFirst();

		if (wifiSslNetwork.isPresent()) {
			Network network = wifiSslNetwork.get();
			connectivityManager.bindProcessToNetwork(network);
			Intent intent = new Intent(SettingActivity.this, DnssdDiscoveryListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			AppSettingsSmartLiving.setCloudLogin(false);
		} else {
			// Without a Wi-Fi or Ethernet network nothing is bound and no screen opens, and the
			// dialog action does nothing.
			DialogUtils.showAlertDialog(this, "Connect Locally", "Please connect to a network using wifi or wired connection", "OK", R.drawable.wifi_not_available, (o, e) -> {
			});
		}

	}

	private void initButtonListener() {

		// The legacy package skips the internet check and searches at once. Otherwise, when
		// online, a tip recommends cloud login, and the search still starts unless the dialog
		// reports the close event. With no internet the search starts directly.
		findViewById(R.id.btnSearchDevices).setOnClickListener(v -> {
			if ("in.org.garnoria.smartliving".equals(getApplicationContext().getPackageName())) {
				startDeviceSearchActivity();
			} else {
				isConnectingToInternet(this, (result, message) -> {
					boolean isInternetAvailable = (boolean) result;
					runOnUiThread(() -> {
						if (isInternetAvailable) { // internet available: suggest cloud login first
							DialogUtils.showAlertDialog(this, "Tip", "Since you are connected to internet, we recommend to use cloud login.\n\nDo you still wish to continue as locally?", "OK", R.drawable.alert_icon, (object, event) -> {
								if (event == null || !event.equals("close")) {
									startDeviceSearchActivity();
								}
							});
						} else {
							startDeviceSearchActivity();
						}
					});
				});

			}
		});


		findViewById(R.id.btnAppInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentObj = new Intent(SettingActivity.this, AboutActivity.class);
				intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentObj);
			}
		});

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//login is only available in the Pro version of the app
				if ("in.org.garnoria.smartliving".equals(getApplicationContext().getPackageName())) {
					DialogUtils.showAlertDialog(SettingActivity.this, "Alert Msg", "Upgrade to Pro version, This feature is available in Pro version of this app, please upgrade to professional version", "OK", R.drawable.default_error, new DialogActionCallBack() {
						@Override
						public void onDialogActionCallBack(Object result, String action) {
							Intent viewIntent =
									new Intent("android.intent.action.VIEW",
											Uri.parse("https://play.google.com/store/apps/details?id=in.org.garnoria.smartliving_Pro"));
							startActivity(viewIntent);
						}
					});
				} else {
					// The callback arrives on checkInternet's worker thread, hence the
					// runOnUiThread before showing a dialog or starting LoginActivity.
					isConnectingToInternet(SettingActivity.this, new CallBack() {
						@Override
						public void onCallback(Object object, String event) {
							final boolean isNet = (boolean) object;
							SettingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isNet) {
										DialogUtils.showAlertDialog(SettingActivity.this, "Login", "Please check your network connection", "OK", R.drawable.default_error, new DialogActionCallBack() {
											@Override
											public void onDialogActionCallBack(Object result, String action) {

											}
										});
									} else {
										Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							});
						}
					});
				}
			}
		});

		findViewById(R.id.registerBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration options are offered only while cloud login is active; otherwise a
				// toast explains why.
				if (AppSettingsSmartLiving.isCloudLogin()) {
					showOptionForRegistration(SettingActivity.this);
				} else {
					Toast.makeText(SettingActivity.this, "Please use cloud login first to access this feature.", Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.updateDeviceLocationBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//if configurator app is running, then don't read geoTag from another device
				if (getApplicationContext().getPackageName().contains("configurator")) {
					// Opens the map with the current geoTag as it is, even when empty, and never
					// queries the device.
					Intent mapActivityIntent = new Intent(Idm.getActivity(), MapActivity.class);
					mapActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mapActivityIntent.putExtra("GEO_TAG", geoTag);
					startActivity(mapActivityIntent);
				} else {
					// A geoTag from the intent or from an earlier fetch is reused without asking
					// the device again.
					if ((geoTag != null) && (geoTag.length() > 0)) {
						openMapActivity();
					} else {
						// Reads device info from the device at the stored IP. The reply may nest
						// dinfo under data or carry it at top level. A missing key throws
						// JSONException, which counts as not configured, and so does an empty
						// string. A found value stays in geoTag, so later clicks skip this
						// request.
						getGeoLocationIntoDeviceTask task = new getGeoLocationIntoDeviceTask(new CallBack() {
							@Override
							public void onCallback(Object model, String event) {
								Log.d("location check", "onCallback: " + model + "--" + event);
								JSONObject jsonObject = (JSONObject) model;
								try {
									JSONObject dinfo;
									if (jsonObject.has("data")) {
										dinfo = jsonObject.getJSONObject("data").getJSONObject("dinfo");
									} else {
										dinfo = jsonObject.getJSONObject("dinfo");
									}
									geoTag = dinfo.getString("geotag");
								} catch (JSONException e) {
									geoTag = "";
								}

								if (geoTag.length() == 0) {
									DialogUtils.showAlertDialog(SettingActivity.this, "Alert Msg", "Location not configured", "OK", R.drawable.information_icon_2, null);
								} else {
									openMapActivity();
								}
							}
						}, true, SettingActivity.this, AppSettings.getDeviceIpAddress());
						task.execute();
					}
				}
			}
		});
	}

	/**
	 * Builds a two-item chooser dialog whose tapped position picks the path. Position 0 needs
	 * Wi-Fi on and opens RegisterDeviceActivity, and position 1 opens the QR scanner. Both pass
	 * the stored user name as the email extra.
	 */
	public static void showOptionForRegistration(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final String[] name = {"Automatic (Using Device Discovery)", "Manual (Scanning QR Code)"};

		LayoutInflater inflater = activity.getLayoutInflater();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.simpletextviewlistitem, name);

		View view = inflater.inflate(R.layout.add_node_list_alert, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();

		ListView list = (ListView) view.findViewById(R.id.list_in);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (position == 0) {
					// The chooser is dismissed before the Wi-Fi check, so a failed check leaves
					// only the alert on screen.
					dialog.dismiss();
					if (!isWifiEnabled(activity)) {
						DialogUtils.showAlertDialog(activity, "Connect to WIFI", "Please connect to WIFI for device discovery.", "OK", R.drawable.alert_icon, null);
					} else {
						Intent intentObj = new Intent(activity, RegisterDeviceActivity.class);
						intentObj.putExtra("email", AppSettingsSmartLiving.getUserName());
						activity.startActivity(intentObj);
					}
				} else if (position == 1) {
					dialog.dismiss();
					Intent intent = new Intent(activity, BarcodeScannerActivity.class);
					intent.putExtra("email", AppSettingsSmartLiving.getUserName());
					activity.startActivity(intent);
				}
			}
		});
		((TextView) view.findViewById(R.id.title_in)).setText("Device Registration");
		dialog.show();
	}

	private void openMapActivity() {
		Intent mapActivityIntent = new Intent(Idm.getActivity(), MapActivity.class);
		// CLEAR_TOP brings an existing MapActivity on the back stack forward and clears the
		// screens above it instead of stacking a second one.
		mapActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mapActivityIntent.putExtra("GEO_TAG", geoTag);
		startActivity(mapActivityIntent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// From SDK 31, exact alarms need the user's permission. A null dialog action opens the
		// system screen to grant it. The check runs on every resume, so returning from that screen
		// checks again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (!alarmManager.canScheduleExactAlarms()) {
				DialogUtils.showAlertDialog(SettingActivity.this, "Alarm permission required", "Allow to use Alarm and Reminder", "Ok", R.drawable.default_error, (result, action) -> {
					if (action == null) {
						Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
						startActivity(intent);
					}
				});
			}
		}

		// Button images follow the cloud login state on every resume, so a change made on another
		// screen shows on return. The location button's enabled state is also set here, unlike the
		// register button's.
		ImageView registerBtn = (ImageView) findViewById(R.id.registerBtn);
		ImageView updateDeviceLocationBtn = (ImageView) findViewById(R.id.updateDeviceLocationBtn);
		if (AppSettingsSmartLiving.isCloudLogin()) {
			registerBtn.setImageResource(R.drawable.register_product);
			updateDeviceLocationBtn.setImageResource(R.drawable.selector_location_btn);
			updateDeviceLocationBtn.setEnabled(true);
		} else {
			registerBtn.setImageResource(R.drawable.register_disabled);
			updateDeviceLocationBtn.setImageResource(R.drawable.nactive_location);
			updateDeviceLocationBtn.setEnabled(false);
		}
	}

	//device provisioning
	public void provision(View v) {
		// The empty dialog action means the alert only informs, so the user must turn Wi-Fi on and
		// tap again.
		if (!isWifiEnabled(this)) {
			DialogUtils.showAlertDialog(this, "Provision", "Please turn on your wifi network", "OK", R.drawable.wifi_not_available, new DialogActionCallBack() {
				@Override
				public void onDialogActionCallBack(Object result, String action) {

				}
			});
		} else {
			Intent intentObj = new Intent(getApplicationContext(), SetupProvManual.class);
			intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentObj);
		}
	}

	/**
	 * Reports whether the Wi-Fi radio is switched on, not whether a network has been joined.
	 */
	public static boolean isWifiEnabled(Context ctxt) {
		WifiManager wifiMgr = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled();
	}

	public static void isConnectingToInternet(Activity activity, CallBack callBack) {
		// The loader is dismissed inside the callback before the caller's callback runs. Both run
		// on checkInternet's worker thread, not the UI thread. A null callBack only dismisses the
		// loader.
		ProgressDialog loader = CommonDialogUtils.createProgressDialog(activity, "Network Check", "Please wait... \nChecking internet connection.", R.drawable.network_not_available, null);
		loader.show();

		SettingActivity.checkInternet((result, message) -> {
			if (loader.isShowing()) {
				loader.dismiss();
			}
			if (callBack != null) {
				callBack.onCallback(result, message);
			}
		});
	}

	public static void checkInternet(CallBack callback) {
		// Runs on a new thread because waitFor blocks until ping exits. Exit code 0 counts as
		// reachable. If the first host (google.com unless INTERNET_CHECK_HOST is set) fails, the
		// host from INTERNET_CHECK_HOST_2 is tried and its result is used. Any exception, such as
		// ping failing to start, reports false.
		new Thread(() -> {
			try {
				Boolean isNetworkAvailable = false;
				Process process1 = Runtime.getRuntime().exec("ping -c 1 " + AppSettings.getString(AppSettings.INTERNET_CHECK_HOST, "google.com"));
				int returnVal1 = process1.waitFor();
				process1.destroy();
				boolean reachable1 = (returnVal1 == 0);
				if (!reachable1) {// lets try with another site
					Process process2 = Runtime.getRuntime().exec("ping -c 1 " + AppSettings.getString(AppSettings.INTERNET_CHECK_HOST_2, "connectivity-check.example"));
					int returnVal2 = process2.waitFor();
					process2.destroy();
					boolean reachable2 = (returnVal2 == 0);
					isNetworkAvailable = reachable2;
				} else {
					isNetworkAvailable = reachable1;

				}
				// The result is passed as a Boolean object with an empty message, which is why
				// listeners cast result to boolean.
				callback.onCallback(isNetworkAvailable, "");
			} catch (Exception e) {
				callback.onCallback(false, "");
				e.printStackTrace();
			}
		}).start();
	}
}
