/*
 * Builds a campaign report at most once per stored preference state: a static flag, reloaded from
 * and saved to preferences, makes later calls return null. The report carries source, medium and
 * campaign read from analytics preferences and is frozen before it is returned.
 */
package com.zenrivio.report;

import android.content.Context;
import android.content.SharedPreferences;

public class CampaignReport extends Report {

	static boolean reported = false;
	
	public static synchronized Report create(Context context) {
		Report result = null;
		if (context != null && !reported) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("CampaignReport", 0);
			reported = sharedPreferences.getBoolean("campaignReported", reported);
			if (!reported) {
				SharedPreferences analytics = context.getSharedPreferences("Analytics", 0);
				String campaign = analytics.contains("utm_campaign") ? analytics.getString("utm_campaign", "") : "";
				// Missing values cascade: with only utm_campaign "spring" stored, source and
				// medium also become "spring".
				String source = analytics.contains("utm_source") ? analytics.getString("utm_source", "") : campaign;
				String medium = analytics.contains("utm_medium") ? analytics.getString("utm_medium", "") : source;
				result = new CampaignReport();
				result.putString(Keys.string_name1, source);
				result.putString(Keys.string_name2, medium);
				result.putString(Keys.string_name3, campaign);
				result.getValues(); //to freeze
				reported = true;				
				sharedPreferences.edit().putBoolean("campaignReported", reported).commit();
			}
		}
		return result;
	}
	
}
