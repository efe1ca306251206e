/*
 * Connects a Google Drive account to the SyncSource framework as a remote source. Both
 * constructors install a GoogleDrivePolicy, and getSyncManager creates one GoogleDriveSyncManager
 * per instance on first use. finishAuthentication stores the incoming token and queues the success
 * callback. delete removes the item through GoogleDriveRESTClient before removing the local
 * entity, and getSourceInformation fills the token's user fields from the Drive user record.
 */
package com.zenrivio.source.googledrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.api.services.drive.model.User;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.SourceResponse;
import com.zenrivio.source.SyncManager;
import com.zenrivio.source.SyncSource;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.util.List;

public class GoogleDriveSyncSource extends SyncSource {
    private GoogleDriveSyncManager syncManager;

    public GoogleDriveSyncSource(Context mContext) {
        super(mContext);
        setPolicy(new GoogleDrivePolicy());
    }

    public GoogleDriveSyncSource(Context context, SourceToken mToken) {
        super(context, mToken);
        mContext = context;
        setPolicy(new GoogleDrivePolicy());
    }

    @Override
    public boolean isLocal() {
        return false;
    }
    
    @Override
	protected synchronized SyncManager getSyncManager() {
        System.out.println("gdrive syncsource getSyncManager");
		// The method is synchronized, so concurrent first callers share one lazily built manager
		// and do not each create their own.
		if(syncManager == null) {
			syncManager = new GoogleDriveSyncManager(this);
		}
		return syncManager;
	}

    @Override
	public String getSourceName() {
		return "GoogleDrive";
	}
    
    @Override
    public int getSourceIconResId() {
        return 0;
    }

   
    @Override
	public Bitmap getSourceIcon() {
		return null;
	}
    
    @Override
    public Bitmap getDefaultPlaceHolderBitmap() {
        return null;
    }
    
    @Override
    public int invokeAuthentication() {
        System.out.println("gdrive syncsource invokeAuthentication");
       return 0;
    }
    
    @Override
	public int finishAuthentication(SourceToken token) {
		// A null token reports the error and returns -202 before anything is stored.
		if (token == null) {
			onAuthenticationError();
			return -202;
		}

		// The token is marked as added locally and stored before the authentication check. A token
		// that fails the check therefore still replaces the current one, and the method then
		// returns -3.
		token.setIsAddedLocally(true);
		setSourceToken(token);
		
		if (token.isAuthenticated() == false) {
			onAuthenticationError();
			return -3;
		}
		
        // The success callback runs as a queued job, so 2 is returned before
        // onAuthenticationSuccess fires.
        addJobForExecution(new Runnable() {
            @Override
            public void run() {
                // 10 is the Google Drive source type
                onAuthenticationSuccess(10);
            }
        });

		return 2;
	}

	@Override
    public int getMetaData(FileEntity fileEntity, boolean fromServer, SourceResponse response) {
        return 0;
    }

    @Override
    public File downloadFile(FileEntity fileEntity, boolean fullImage,
            SourceResponse response, String dirPath) {
        return null;
    }

    @Override
    public Bitmap fetchThumbnail(FileEntity fileEntity, boolean fullImage,
            SourceResponse response, Object thumbnail) {
        return null;
    }
    
    @Override
    public int delete(FileEntity file) {
        try {
            // The remote delete runs first. If it throws, the local entity is kept and -202 is
            // returned; 204 comes back only after both steps finish. mStorage is fetched lazily
            // when still null.
            new GoogleDriveRESTClient(this).delete(file.getRemoteId());
            if(mStorage == null) mStorage = getPersistentStorage();
            mStorage.deleteFileEntity(file);
        } catch (Exception e) {
            e.printStackTrace();
            return -202;
        }
        return 204;
    }
    
    @Override
	public String getUri(int id) {
		return null;
	}
    
    @Override
    public List<FileEntity> getEntityListWithRefVersion(
            FileEntity refFileEntity, int count) {
        return null;
    }

    @Override
    public void getSourceInformation(SourceToken mToken) {
        if (mToken != null) {
            try{
                // The client is built from the passed token rather than from this source, so this
                // works on a token before it is stored.
                GoogleDriveRESTClient gdrive = new GoogleDriveRESTClient(mToken, getContext(), getPersistentStorage());
                User user = gdrive.getUserInfo(mToken.getAccessToken());
                LogRouter.verbose("GoogleDrive", "User details:"+user);
                if(user != null) {
                    // The display name goes to userId and the email to userName, each only when
                    // non-empty, so existing values survive blank fields.
                    if(!TextUtils.isEmpty(user.getDisplayName())) mToken.setUserId(user.getDisplayName());
                    // The email is read by its field key through the generic accessor and
                    // converted with String.valueOf. Any exception is logged, and the token may be
                    // left partly updated.
                    final Object emailValue = user.get("emailAddress");
                    final String userEmail = emailValue == null ? null : String.valueOf(emailValue);
                    if(!TextUtils.isEmpty(userEmail)) mToken.setUserName(userEmail);
                }
            }catch(Exception e){
                ExceptionLogger.logException("GoogleDrive", e);
            }
        }
    }
}
