/*
 * Bridges Java callers to the native udt library. The static block loads the library when the
 * class is loaded, the constructor initializes the native socket, and each public jni* method
 * forwards its arguments to one private native method, logs any Exception, and returns a fallback:
 * -1 for int and long results, null for jniCreateUDT. The class keeps no instance state, so any
 * connection or transfer state lives on the native side and is reached through the ip, port and
 * key arguments.
 */
package com.zenrivio.resources.jni;

import android.util.Log;

import com.zenrivio.resources.jni.data.UDTTransferInfo;

public class UDTJNI {
	private static final String TAG = UDTJNI.class.getSimpleName();
	
	static {
		try{
			// A load failure is only logged, so the class still initializes; the first native call
			// then throws UnsatisfiedLinkError, which is an Error and so passes through the catch
			// (Exception) blocks below.
			System.loadLibrary("udt");
		}catch(UnsatisfiedLinkError e){
			Log.e(TAG,"Failed to load library libudt.so"+e);
		}catch(Exception e1){
			Log.e(TAG,"Failed to load library libudt.so"+e1);
		}
    }
	
	private native void resetUDTSocket();
	
	private native void initializeUDTSocket();
	
	private native int connectAndSendUDT(String ip,int port, String userId, String uniqueKey);
	
	private native int connectAndReceiveUDT(String ip,int port, String userId, String uniqueKey);
	
	private native int connectUDT(String ip,int port,String uniqueKey, int timeout);
	
	private native void clearAllUDTSocket();
    
	private native String createUDT(String ip,int port);

	private native long getDownloadProgress(String ip, int port, String key);

	private native void abortOperation(String ip, int port, String key);
        
        private native int sendUDT(String ip,int port,String key, String fileSize);
        
        private native int receiveUDT(String ip,int port,String key, String fileName);
	

	private native int denySendFile(String ip,int port,String key);
	
	private native int sendFileNotFound(String ip,int port, String key);
	
	private native void closeUDT(String ip,int port);
	
	private native void resetDownloadProgress(String ip, int port, String key);
	
	/**
	 * Unlike the public wrappers, initialization runs outside any try, so an exception from
	 * initializeUDTSocket reaches whoever calls new UDTJNI().
	 */
	public UDTJNI(){
		jniUDTConnection();
	}
	
	void jniUDTConnection(){
		initializeUDTSocket();
	}
	
	/**
	 * The void wrappers log and swallow any Exception, so callers get no signal that the native
	 * call failed.
	 */
	public void jniResetUDTSocket(){
		try{
			resetUDTSocket();
		}catch(Exception e){
			Log.e(TAG, "Reset UDT Socket ..."+e);
		}
		
	}
	
	/**
	 * Returns the native status unchanged, or -1 when the native call throws an Exception; a
	 * native result of -1 looks the same to the caller. The other int and long wrappers below
	 * follow this pattern.
	 */
	public int jniConnectAndSendUDT(String ip,int port, String userId, String uniqueKey){
		int returnStatus = -1;
		try{
			returnStatus = connectAndSendUDT(ip,port,userId, uniqueKey);
		}catch(Exception e){
			Log.e(TAG,"ConnectAndSend UDT exception "+e);
		}
		return returnStatus;
	}
	
	public int jniConnectAndReceiveUDT(String ip,int port, String userId, String uniqueKey){
		int returnStatus = -1;
		try{
			returnStatus = connectAndReceiveUDT(ip,port,userId, uniqueKey);	
		}catch(Exception e){
			Log.e(TAG,"ConnectAndReceive UDT exception "+e);
		}
		return returnStatus;
	}
	
	
	
	/**
	 * timeout is passed through as given; its unit and meaning are set by the native code.
	 */
	public int jniConnectUDT(String ip,int port,String uniqueKey, int timeout){
		int returnStatus = -1;
		try{
			returnStatus = connectUDT(ip,port,uniqueKey, timeout);
		}catch(Exception e){
			Log.e(TAG,"Connect UDT exception "+e);
		}
		
		return returnStatus;
	}

    /**
     * Passes uniqueKey and chunkSize straight to createUDT and expects a '#'-separated reply of at
     * least six fields.
     */
    public UDTTransferInfo jniCreateUDT(String uniqueKey, int chunkSize){
        UDTTransferInfo udtTransferInfo = null;
        try {
        	Log.e(TAG, "Creating UDT from UDTJNI.java");
            String data = createUDT(uniqueKey, chunkSize);
            if (data != null) {
                String[] split = data.split("#");
                // Fields map in order to host, port, fileName, fileSize, transferKey and userId,
                // so a reply of "h#9000#f.txt#42#k#u" gives port 9000 and fileSize 42. Fewer than
                // six fields, or a non-numeric second or fourth field, throws; the catch below
                // logs it and the method returns null. Fields after the sixth are ignored.
                udtTransferInfo = new UDTTransferInfo(split[0], Integer.parseInt(split[1]), split[2], Integer.parseInt(split[3]), split[4], split[5]);
            } else {
                udtTransferInfo = null;
            }
        }catch(Exception e){
            Log.e(TAG, "Create UDT exception "+e);
        }
        return udtTransferInfo;
    }

	
	public void jniClearAllUDTSocket(){
		try{
			clearAllUDTSocket();
		}catch(Exception e){
			Log.e(TAG, "ClearAll UDT exception "+e);
		}
		
	}
	
	public long jniGetDownloadProgress(String ip, int port, String key){
		long returnStatus  = -1;
		try{
			returnStatus = getDownloadProgress(ip, port, key);
		}catch(Exception e){
			Log.e(TAG, "GetDownloadProgress UDT exception"+e);
		}
		return returnStatus;
	}
	
	public void jniResetDownloadProgress(String ip, int port, String key){
		try{
			resetDownloadProgress(ip, port, key);
		}catch(Exception e){
			Log.e(TAG, "ResetDownloadProgress UDT exception"+e);
		}	
	}
	
	public void jniAbortOpertaion(String ip, int port, String key){
		try{
			abortOperation(ip, port, key);
		}catch(Exception e){
			Log.e(TAG, "AbortOpertaion UDT exception "+e);
		}
	}
        
        public int jniSendUDT(String ip,int port,String key, String fileSize) {
		    int returnStatus = -1;
		    try{
        	returnStatus = sendUDT(ip,port,key, fileSize);
		    }catch(Exception e){
			Log.e(TAG, "Send UDT exception "+e);
		    }
		    return returnStatus;
		
	}
	
	public int jniReceiveUDT(String ip,int port,String key, String fileName) {
		    int returnStatus = -1;
		    try{
        	returnStatus = receiveUDT(ip,port,key, fileName);
		    }catch(Exception e){
			Log.e(TAG, "Receive UDT exception "+e);
		    }
		    return returnStatus;
		     
	}
	
	
	public int jniDenySendFile(String ip,int port,String key) {
		    int returnStatus = -1;
		    try{
               returnStatus = denySendFile(ip,port,key);
		    }catch(Exception e){
			     Log.e(TAG, "DenySendFile UDT exception "+e);
		    }
		    return returnStatus;
	}
	
	public int jniSendFileNotFound(String ip,int port, String key){
		    int returnStatus = -1;
		    try{
        	     returnStatus = sendFileNotFound(ip,port,key);
		    }catch(Exception e){
			   Log.e(TAG, "SendFileNotFound UDT exception "+e);
		    }
		    return returnStatus;
		      
	}
	
	public void jniCloseUDT(String ip,int port){
		try{
			 closeUDT(ip,port);
		}catch(Exception e){
			Log.e(TAG, "Close UDT exception "+e);
		}
		
	}

}
