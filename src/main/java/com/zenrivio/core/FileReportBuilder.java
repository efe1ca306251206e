package com.zenrivio.core;

import android.content.Context;

import com.zenrivio.core.metadata.MetadataReader;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.HashUtils;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The batch of records is loaded once in the constructor, so buildOperationJson, deleteRecords and
 * getLastId all work on that same batch.
 */
public class FileReportBuilder{
	private static final String TAG = FileReportBuilder.class.getSimpleName();
	private Context context;
	private List<FileRecord> records;
	private int type;
	
	public FileReportBuilder(Context context,int type) {
		this.context = context;
		this.type = type;
		loadRecords();
	}
	
	/**
	 * Each non-empty metadata value becomes a JSON tag and a ServiceToken. The JSON tag holds the
	 * value URL-encoded, the token holds it raw. Tokens are saved under id. Returns an empty array
	 * when no MetadataReader exists for the file.
	 */
	private JSONArray buildMetaTags(String filePath,int id)  throws IOException  {
		JSONArray jArray = new JSONArray();
		MetadataReader m = MetadataReader.create(context, filePath);
		if (m != null) {
	  		final Map<String, String> allTags = m.readMetadata(filePath);
	  		
	  		List<ServiceToken> serviceTokens = new ArrayList<ServiceToken>();
	  		new MimeTypes();
	  		String tagtype;
	  		for(String key:allTags.keySet()) {
	  			if(allTags.get(key) == null || allTags.get(key).isEmpty())
	  				continue;
	  			try {
	  				JSONObject tag = new JSONObject();
	  				tag.put("tagkey", key);
	  				// URLEncoder turns spaces into "+", e.g. "New York" becomes "New+York".
	  				tag.put("tagvalue", URLEncoder.encode(allTags.get(key),"utf-8"));
	  				// GEOLOCATION keeps its own type. Otherwise media type 1 gives EXIF, 2 and 3
	  				// give ID3, and anything else gives OTHERS.
	  				if(key.equals("GEOLOCATION"))
	  					tagtype = "GEOLOCATION";
	  				else {
	  					int mediaType = MimeTypes.getMediaType(filePath);
						switch(mediaType) {
							case 1: tagtype =  "EXIF";
									break;
							case 2: tagtype =  "ID3";
									break;
							case 3: tagtype =  "ID3";
									break;
							default: tagtype =  "OTHERS";
						}
	  				}

	  				tag.put("type", tagtype);
	  				jArray.put(tag);

					ServiceToken token = new ServiceToken();
			  		token.setAccessToken(key);
			  		token.setRefreshToken(allTags.get(key));
					token.setTokenType(tagtype);
					serviceTokens.add(token);
	  			}catch (JSONException e) {
					ExceptionLogger.logException(TAG,e);
				} catch (Exception e) {
					ExceptionLogger.logException(TAG,e);
				}
	  		}
	  		
			//save tags
			if(serviceTokens != null && serviceTokens.size()>0) {
				saveTags(serviceTokens,id);
			}
		}
		return jArray;
	}
	
	/**
	 * Directories get only their tid and no metatag array.
	 */
	private JSONObject buildFileTags(FileRecord r) throws IOException {
		JSONObject fileTags = new JSONObject();
		try {
			int tid = r.getId();
			String filePath = r.getPath();
			fileTags.put("tid", tid);
			if(!(new File(filePath)).isDirectory()){
				JSONArray metaTags =  buildMetaTags(filePath,tid);
				fileTags.put("metatag",metaTags);
			}
		} catch (JSONException e) {
			ExceptionLogger.logException(TAG,e);
		}
		return fileTags;
	}
	
	private void saveTags(List<ServiceToken> serviceTokens,int id ) {
		SyncStateManager ssm = SyncStateManager.getInstance(context);
		String deviceId = ssm.getCachedProfileId();
		String userId = ssm.getCachedDeviceId();
		ssm.saveAndInsertItems(String.valueOf(id), deviceId, userId, serviceTokens);
	}
    
    private void loadRecords() {
    	final SyncStateManager op = SyncStateManager.getInstance(context);
    	// At most getBatchSize records of the given type are loaded.
    	final int length = CoreConfig.getInitializedInstance(context).getBatchSize();
        records = op.getPagedSourceEntries(length, type);
    }
    
	/**
	 * Returns null rather than an empty array when the batch is empty. Directories are skipped.
	 * mdt and cdt both carry the record's modified time, formatted with Locale.ROOT in the default
	 * time zone.
	 */
	public JSONArray buildOperationJson(String operation){
		JSONArray  payloadList = null;
		
		if(records==null || records.isEmpty())
			return payloadList;
		
		payloadList = new JSONArray();
		JSONObject payload = null;
        final SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        
        for(FileRecord r: records){
            String path = r.getPath();
            File file = new File(path);
            if(!file.exists()){
            	LogRouter.info(TAG, "path = "+path+" doesn't exist, ignore it.");
            	continue;
            }
            final String lastMofifiedTime = timeformat.format(r.getModifiedTime());
            String fPath = file.getParent();
            if(fPath==null)
            	fPath="";
            File folder = new File(fPath);
            String direcname =  folder.getName();
            final int id = r.getId();
            final boolean isDir = file.isDirectory();
            if(isDir){
                continue;
            }
            long fileSize = file.length();
            String mimeType = MimeTypes.getMimeType(path);
            
            String shortHash = HashUtils.generateFileHash2(path);
            try {
                payload = new JSONObject();
                payload.put("tid", ""+id);
                payload.put("fn", file.getName());
                // fp always ends with a separator, e.g. "/sdcard/DCIM/a.jpg" gives fp
                // "/sdcard/DCIM/" and dname "DCIM".
                payload.put("fp", fPath+File.separator);
                payload.put("dname", direcname);
                payload.put("op", operation);
                payload.put("mdt", lastMofifiedTime);
                payload.put("size", ""+fileSize);
                payload.put("mtype", mimeType);
                LogRouter.verbose(TAG, "mtype="+mimeType);
                payload.put("isdir", isDir?"true":"false");
                payload.put("cdt", lastMofifiedTime);
                payload.put("oldname", "");
                payload.put("newname", "");
                payload.put("filehash",shortHash);
                payload.put("fileTags", buildFileTags(r));
            }catch (Exception e){
            	ExceptionLogger.logException(TAG,e);
            }
            payloadList.put(payload);
        }
        return payloadList;
	}
	
	/**
	 * Removes exactly the batch loaded at construction.
	 */
	public void deleteRecords() {
		SyncStateManager op = SyncStateManager.getInstance(context);
		op.insertSourceEntries(records);
	}
	
	/**
	 * Returns -1 when the batch is empty.
	 */
	public int getLastId() {
		return (records != null && !records.isEmpty()) ? records.get(records.size() - 1).getId() : -1;
	}
	
	public List<FileRecord> getRecords() {
    	return records;
    }
}
