/*
 * Wraps one POST of a fixed byte body to a URL. The request is built through NetworkRequestBuilder
 * and sent either on the calling thread with execute or on a ThreadPools thread with executeAsync,
 * which passes the result to the optional callback. sendRequest parses the reply into a
 * NetworkResponse. On code 1031 it refreshes through TokenRefresher and calls itself again,
 * counting resends in an instance field.
 */
package com.zenrivio.network;

import android.content.Context;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;

import org.json.JSONObject;

public class NetworkRequest {
    private String url;
    private byte[] body;
    private ResponseCallback callback;
    private Context context;
    /**
     * Counts resends across recursive calls and is never reset, so a second execute on the same
     * object allows fewer resends.
     */
    private int resendCount = 0;

    private NetworkRequest(NetworkRequestBuilder builder)
    {
        this.context =builder.context;
        this.url = builder.url;
        this.body = builder.body;
        this.callback = builder.callback;
    }

    public static class NetworkRequestBuilder {
        private Context context;
        private String url;
        private byte[] body;
        private ResponseCallback callback;

        public NetworkRequestBuilder(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        public NetworkRequestBuilder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public NetworkRequestBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public NetworkRequest build()
        {
             return new NetworkRequest(this);
        }
    }

    /**
     * Reads the code from Code and, if that fails, from lower-case code. A null or non-JSON reply,
     * or a missing lower-case key, leaves -1, which isSuccess treats as failure.
     */
    private  NetworkResponse parseResponse(String respsonseString)
    {
        int code = -1;

        try {
            LogRouter.debug("NetworkRequest","inside send info to server Response is="+respsonseString);
            JSONObject json = new JSONObject(respsonseString);
            try {
                code = Integer.parseInt(json.getString("Code"));
            }catch (Exception e) {
                code = Integer.parseInt(json.getString("code"));
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return new NetworkResponse(code, respsonseString);
    }

    /**
     * Posts the body once. On code 1031 it refreshes the token, trying at most twice, and resends
     * after the first successful refresh. The resend passes through this same check, up to two
     * resends. If both refreshes fail, or the resends are used up, the 1031 response is returned.
     */
    private NetworkResponse sendRequest()
    {
        LogRouter.debug("NetworkRequest","sendInfoToNetwork url ="+url);
        String response = NetworkHelper.postBytes(context, url, body, false,false);
        LogRouter.debug("NetworkRequest","sendInfoToNetwork response ="+response);

        NetworkResponse networkResponse = parseResponse(response);

        if (networkResponse.getCode() == 1031 && resendCount < 2)
        {
            LogRouter.info("NetworkRequest","Auth token is invalid refresh it");
            boolean bSuccess = false;

            // A failed refresh is tried once more; the loop stops at the first success, so each
            // 1031 reply leads to at most one resend.
            for (int i = 0; i < 2; i++) {
                bSuccess = TokenRefresher.getInstance().refreshToken(context);
                if (bSuccess) {
                    resendCount++;
                    networkResponse = sendRequest();
                    break;
                }
            }
        }

        return networkResponse;
    }

    public NetworkResponse execute()
    {
        return sendRequest();
    }

    public void executeAsync()
    {
        // The callback runs on the pool thread, not the caller's, and is skipped when none was
        // set.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {

               NetworkResponse response = sendRequest();

               if (callback != null) {
                   callback.onResponse(response);
               }
            }
        });
    }
}
