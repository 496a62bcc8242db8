package com.bridavio.myplan.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bridavio.myplan.database.DBManager;
import com.telenor.connect.ConnectSdk;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen sync. It fetches the recommended apps, the bottom advertisements and the plan
 * changes, stores the first two as preferences and applies the plans through DBManager.updateDB.
 * All of it runs in doInBackground, because the caller waits with get().
 */
public class GetServerSyncData extends AsyncTask<Void, Void, Void> {

	private Context context;

	public GetServerSyncData(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
		map.put("last_sync_time", PreferenceUtils.getStringPref(context, "flexiplan", "last_sync_time", "2017-05-31 00:46:08"));
		map.put("lang", PreferenceUtils.getStringPref(context, "flexiplan", "lang", "my"));
		map.put("version_code", "" + Utils.getAppVersionCode(context));
		map.put("platform", "android");
		ResponseHandle.Response res = PBAPIHelper.getCallToServer("https://api.example/app-backend/api/v1/get_sync_data", map);
		if (res == null || res.errorCode != 200) {
			return null;
		}
		JSONObject obj = Utils.getJsonObject(res.decription);
		try {
			if (obj != null && obj.getString("status_code").equals("200")) {
				if (obj.has("recommended_apps")) {
					PreferenceUtils.saveStringPref(context, "flexiplan", "recommended_apps", obj.getJSONArray("recommended_apps").toString());
				}
				if (obj.has("bottom_advertisements")) {
					PreferenceUtils.saveStringPref(context, "flexiplan", "bottom_advertisements", obj.getJSONArray("bottom_advertisements").toString());
				}
				new DBManager(context).updateDB(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
