/*
 * Handles user tags on items: it reads pending tag transfers from SyncStateManager, combines
 * comma-separated tag strings, and writes new tags back as pending transfers. buildTagJson drives
 * the read side. For each item it fetches the pending tags through getDeviceIdsForTag, reshapes
 * them with subtractTags and mergeTags, and wraps the result in a RequestJsonBuilder tag request
 * inside one services request. toItemKeys turns items into (tid, deviceid) keys, which
 * addTagToItems and addTagsToItems store with the owner name and the current time.
 */
package com.zenrivio.xd1.ui.utils;

import android.content.Context;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTagUtils {
	
	/**
	 * getDeviceIdsForTag.
	 * @param context
	 * @param tid
	 * @param deviceid
	 * @return
	 */
	public static String getDeviceIdsForTag(Context context, String tid, String deviceid) {
		String alldeviceidsbyTag = "";
		// id stays -1 when tid is null or empty; a non-numeric tid throws NumberFormatException.
		int id = -1;
		
		if (tid != null && !tid.isEmpty())
			id = Integer.parseInt(tid);
		
		List<ServiceMeta> transfers  = SyncStateManager.getInstance(context).getPendingUploads(id,
				deviceid);
		// Joins each pending transfer's service id with a trailing comma, so service ids work and
		// trip give "work,trip,"; no transfers give an empty string.
		for (ServiceMeta tr : transfers) {
			if (tr != null)
				alldeviceidsbyTag += tr.getServiceId() + ",";
		}
		
		return alldeviceidsbyTag;
	}
	
	/**
	 * buildTagJson - builds jsonarray with uniquetags.
	 * @param context
	 * @param unique_tags
	 * @param itemlist
	 * @param alldeviceidsbyTag
	 * @return
	 */
	public static String buildTagJson(Context context, String unique_tags, List<ThumbnailList> itemlist, 
			String alldeviceidsbyTag) {
		JSONArray infoarray = new JSONArray();
		JSONObject itemInfo;
		// userTags starts as unique_tags and is reset to it after each item, so an item with no
		// pending tags is sent with unique_tags unchanged.
		String userTags = unique_tags;
		String thisptags = "";
		for (ThumbnailList item : itemlist) {
			if (item != null) {
				String tid = item.tid;
				thisptags  = getDeviceIdsForTag(context, tid, item.deviceid);
				if (thisptags != null && !thisptags.equals("")) {
					// Adding favorite to alldeviceidsbyTag keeps favorite out of the subtraction
					// result, and because the parameter is reassigned, this carries over to every
					// later item in the loop.
					if (thisptags.contains("favorite")) {
						alldeviceidsbyTag += ",favorite";
					}
					
					// Example: alldeviceidsbyTag "a,", unique_tags "b" and pending "a,b,c,"
					// subtract to "c", and merging with "b" gives "b" and "c" in HashMap order.
					userTags = subtractTags(alldeviceidsbyTag, unique_tags, thisptags);
					userTags = mergeTags(userTags, unique_tags);
					LogRouter.debug("usertag", "inside form unique tag="+userTags);
				}
				
				boolean isCloudfile = true;
				// Items whose device id isCloudDeviceId accepts are identified by file path
				// instead of tid, and the flag passed on for them is false.
				if (XD1SourceUtils.isCloudDeviceId(item.deviceid, context)) {
					tid = item.filePath;
					isCloudfile = false;
				}
				
				itemInfo = new JSONObject();
				JSONObject infoObject = RequestJsonBuilder.buildTagRequest(context, item.deviceid, tid, userTags, isCloudfile);
				infoarray.put(infoObject);
				userTags = unique_tags;
			}
		}
		return RequestJsonBuilder.buildServicesRequest(context, infoarray);
	}
	
	/**
	 * removeFavoriteTag - remove favorite "," from tag
	 * @param tags
	 * @return
	 */
	public static String removeFavoriteTag(String tags) {
		String result = tags;
		
		// Checks run from the most specific pattern so one separator survives: "a,favorite,b"
		// gives "a,b", "favorite,b" gives "b", "a,favorite" gives "a". Only the first matching
		// pattern is applied, and replace removes all its occurrences.
		if (result.contains(",favorite,")) {
			result = result.replace(",favorite,", ",");
		} else if (result.contains("favorite,")) {
			result = result.replace("favorite,", "");
		} else if (result.contains(",favorite")) {
			result = result.replace(",favorite", "");
		} else if (result.contains("favorite")) {
			result = result.replace("favorite", "");
		}
		
		return result;
			
	}
	
	/**
	 * mergeTags - comma separated union of both tag lists.
	 * @param tags1
	 * @param tags2
	 * @return
	 */
	public static String mergeTags(String tags1, String tags2) {
		String result = "";
		
		// The HashMap drops duplicates but keeps no order, so "a,b" and "b,c" give a, b and c in
		// unspecified order; tokens are not trimmed, so " a" and "a" both survive.
		HashMap<String, String> map = new HashMap<String, String>();
		String[] tokens;
		if (tags1 != null) {
			tokens = tags1.split(",");
			for (String tok : tokens) {
				if (!map.containsKey(tok)) {
					map.put(tok, tok);
				}
			}
		}
		
		if (tags2 != null) {
			tokens = tags2.split(",");
			for (String tok : tokens) {
				if (!map.containsKey(tok)) {
					map.put(tok, tok);
				}
			}
		}
		
		int i = 0;
		// Leaving out the empty key lets i reach size exactly on the last non-empty key, so no
		// trailing comma is written: tags1 "" and tags2 "x" give a map of "" and "x", size 1, and
		// the result "x".
		int size = map.containsKey("") ? map.size() - 1 : map.size();
		
		for (Map.Entry<String, String> m : map.entrySet()) {
			if (!m.getKey().isEmpty()) {
				i++;
				result += m.getKey() + (i == size ? "" : ",");
			}
		}
		
		return result;
	}
	
	/**
	 *  subtractTags - tags of oldtags that are in neither newtags nor publish_tags.
	 * @param newtags 
	 * @param publish_tags
	 * @param oldtags
	 * @return
	 */
	private static String subtractTags(String newtags, String publish_tags, String oldtags) {
		String result = "";
		
		// split drops trailing empty tokens, so "a,b," yields two tokens. Exclusion keys are
		// stored untrimmed while oldtags tokens are looked up untrimmed, so " a" in oldtags is not
		// removed by "a" in newtags, though it is written trimmed.
		HashMap<String, String> map = new HashMap<String, String>();
	
		String[] tokens = newtags.split(",");
		for (String tok : tokens) {
				// skip blank tokens
				if (!tok.trim().equals("")) {						
					map.put(tok, tok);
				}
		}
		
		tokens = publish_tags.split(",");
		for (String tok : tokens) {
				// skip blank tokens
				if (!tok.trim().equals("")) {						
					map.put(tok, tok);
				}
		}
		
		tokens = oldtags.split(",");
		for (String tok : tokens) {
			if (!tok.trim().equals("")) {						
				if (!map.containsKey(tok)) {
					result += tok.trim() + ",";
				}
			}
		}
		
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() -1);
		}
		return result;
	}

	/**
	 *  toItemKeys.
	 * @param itemlist
	 * @return
	 */
	public static List<PairKey> toItemKeys (List<ThumbnailList> itemlist) {
		List<PairKey> newlist = null;
		
		// Returns null, not an empty list, for null or empty input; null items are skipped, and
		// each key holds tid in first and deviceid in second.
		if (itemlist != null && itemlist.size() > 0) {
			newlist = new ArrayList<PairKey>();
			for (ThumbnailList item : itemlist) {
				if (item != null) {
					PairKey key = new PairKey();
					key.first = item.tid;
					key.second = item.deviceid;
					newlist.add(key);
				}
			}
		}
		
		return newlist;
	}
	
	/**
	 *  addTagToItem - add a tag to database for pending upload.
	 * @param context
	 * @param key_dwid
	 * @param key_tid
	 * @param tagname
	 */
	public static void addTagToItem(Context context, String key_dwid, String key_tid, String tagname) {
			ServiceMeta smeta = new ServiceMeta();
			smeta.setServiceName(SyncStateManager.getInstance(context).getOwnerName());
			smeta.setServiceId(tagname);
			// The service type field carries the current date and time, formatted for the default
			// locale, rather than a type name.
			smeta.setServiceType(DateFormat.getDateTimeInstance().
		   		 format(Calendar.getInstance().getTime()));
			
			SyncStateManager.getInstance(context).insertTransfer (key_dwid, key_tid,  smeta);
	}
	
	/**
	 *  addTagToItems - add a tag to database for pending upload.
	 * @param context
	 * @param keys
	 * @param tagname
	 */
	public static void addTagToItems(Context context, List<PairKey> keys, String tagname) {
		if (keys != null && keys.size() > 0) {
			for (PairKey key : keys) {
				// key.first is passed as key_dwid and key.second as key_tid; for keys from
				// toItemKeys this places tid in key_dwid.
				if (key != null)
					addTagToItem(context, key.first, key.second, tagname);
			}
		}
	}
	
	/**
	 *  addTagsToItems - add multiple tag to database for pending upload.
	 * @param context
	 * @param keys
	 * @param tags
	 */
	public static void addTagsToItems(Context context, List<PairKey> keys, String tags) {
		
			// Unlike addTagToItems, tags and keys must be non-null here; an empty tags string
			// still yields one empty tag token.
			String[] tokens = tags.split(",");
			String thisowner = SyncStateManager.getInstance(context).getCachedProfileId();
			for (PairKey key : keys) {
				// Each key gets one list with a ServiceMeta per tag, saved in one call with the
				// cached profile id; the time is read per tag, so one key's tags can differ
				// slightly in timestamp.
				List<ServiceMeta> metalist = new ArrayList<ServiceMeta>();
				for (int j = 0; j < tokens.length; j++) {
					ServiceMeta smeta = new ServiceMeta();
					smeta.setServiceName(SyncStateManager.getInstance(context).getOwnerName());
					smeta.setServiceId(tokens[j]);
					smeta.setServiceType(DateFormat.getDateTimeInstance().
			   		 format(Calendar.getInstance().getTime()));
					
					metalist.add(smeta);
				}
				
				SyncStateManager.getInstance(context).saveAndInsertTransfers(key.first, thisowner, key.second, metalist);
			}
	}
}
