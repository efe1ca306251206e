/*
 * Builds an HTML report in memory and shows it in a WebView, rebuilding it when the screen opens
 * and whenever Refresh is tapped. refreshReport marks each linked device as cloud or not. It then
 * counts each device's file rows and the rows with a zero info flag through the content resolver,
 * and places those counts between fixed HTML fragments. The gallery count and IP address fragments
 * are computed once in onCreate and reused on every refresh. The device rows are rebuilt into a
 * shared StringBuilder each time.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenrivio.source.dropbox.DropboxSyncSource;
import com.zenrivio.source.facebook.FacebookSyncSource;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts.FileList2;
import com.zenrivio.storage.provider.ProviderContracts.FilesPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Diagnostic screen that reports per-device file counts, the gallery count from the intent, a
 * local IPv4 address, and the number of files with an unset info flag. A hidden button copies the
 * file list database to this app's own folder on external storage.
 */
public class DebugUtilityActivity extends Activity {
    /**
     * isKnownSource compares a device type against the first column of each pair, ignoring case.
     */
    public final static String[][]
            SYNC_SOURCES =
            {{"Facebook", FacebookSyncSource.class.getName()},
            {"Dropbox", DropboxSyncSource.class.getName()}};
    private WebView webView;
    private Button refreshButton;
    /**
     * Reassigned for each device row and for each whole report, so these hold only the latest
     * values.
     */
    private String deviceRowHtml = "";
    private String reportHtml = "";
    private Context context;
    private ArrayList<LinkedDeviceInfo> devices = new ArrayList<LinkedDeviceInfo>();
    /**
     * The four header cells match the four cells that buildDeviceRows writes per device: count,
     * name, id and CSP ID.
     */
    private String headerHtml = "<html><head></head><body><table id='dvcDtls'  border='1' "
            + "cellpadding='10' cellspacing='0' style ='margin-top:20'><tr "
            + "style='font-variant:small-caps;color:#333'>"
            + "<tr><td>DB Files count</td><td>Device Name</td><td>Device ID</td>"
            + "<td>CSP ID</td></tr>";
    /**
     * Set once in onCreate, so Refresh repeats the value from the launching intent.
     */
    private String galleryCountHtml;
    /**
     * Opens a second, single-column table whose one data cell refreshReport supplies, and
     * footerHtml closes it.
     */
    private String syncTableHtml =
            "<table id='syncDtls'  border='1' "
                    + "cellpadding='10' cellspacing='0' style ='margin-top:10'><tr "
                    + "style='font-variant:small-caps;color:#333'>"
                    + "<tr><td>Files Count with BasicInfo \t&"
                    + " DelayedInfo flag as '0' </td></tr>";
    private String footerHtml = "</table></body></html>";
    /**
     * Shared with buildDeviceRows, which clears it before appending, so repeated refreshes do not
     * pile up old rows.
     */
    private StringBuilder deviceRowsBuilder = new StringBuilder();
    private String ipAddressHtml;

    /**
     * The selection adds a group by clause after the device filter. When the provider passes the
     * selection through to SQL, each fileId yields one row, so getCount gives distinct files. The
     * method returns whatever the resolver returns, including null.
     */
    private Cursor queryDeviceFiles(String deviceId) {
        Cursor filesCursor = null;
        final Uri uri = FileList2.CONTENT_URI;
        final String[] fileProjection =
                {"deviceId",
                "fileId"};
        final String[] whereArgs =
                {deviceId};
        filesCursor =
                context.getContentResolver().query(uri, fileProjection,
                        "deviceId= ?  group by fileId",
                        whereArgs, null);

        return filesCursor;

    }

    /**
     * String.valueOf turns null into the text "null" before encoding, so a missing value still
     * renders. For example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Walks every interface and address, skips loopback ones, and returns the first that parses as
     * IPv4. With useIPv4 false nothing is ever returned from the loop. When no match is found or
     * an exception is thrown, the result is a single space.
     */
    private static String getLocalIpAddress(boolean useIPv4) {
        try {

            List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface
                            .getNetworkInterfaces());
            for (NetworkInterface inf : interfaces) {
                List<InetAddress> addrs =
                        Collections.list(inf
                                .getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return " ";
    }

    /**
     * A device whose query returns null gets no row. Each other device gets one row, and its
     * cursor is closed once the count has been read.
     */
    private StringBuilder buildDeviceRows(ArrayList<LinkedDeviceInfo> devices) {
        Cursor fileCursor = null;
        deviceRowsBuilder.delete(0, deviceRowsBuilder.length());
        for (LinkedDeviceInfo deviceInfo : devices) {
            fileCursor =
                    queryDeviceFiles(deviceInfo.mDeviceId);
            if (fileCursor != null) {
                deviceRowHtml =
                        "<tr> <td>" + String.valueOf(fileCursor.getCount())
                                + "</td>" + "<td>" + escapeHtml(deviceInfo.mDeviceName)
                                + "</td><td>" + escapeHtml(deviceInfo.mDeviceId)
                                + "</td><td>"
                                + escapeHtml(SyncStateManager.getInstance(context).getCspId(deviceInfo.mDeviceId)) + "</td>"
                                + " </tr>";
                deviceRowsBuilder.append(deviceRowHtml);
                fileCursor.close();

            }
        }
        return deviceRowsBuilder;
    }

    private void refreshReport() {
        Cursor fileCursor = null;
        final SyncStateManager syncStateManager =
                SyncStateManager.getInstance(getApplicationContext());

        ArrayList<LinkedDeviceInfo> linkedDevices =
                (ArrayList<LinkedDeviceInfo>) syncStateManager
                        .getLinkedDevices();

        // When no linked devices come back, the previous list is kept, so the report shows the
        // last known devices.
        if (linkedDevices != null) {
            devices = markCloudDevices(linkedDevices);
        }
        fileCursor = queryBasicInfoFiles();
        // If the zero-flag query returns null, nothing is reloaded and the page keeps its previous
        // content.
        if (fileCursor != null) {
            // Opens a row and a cell holding the zero-flag count. footerHtml then closes the
            // table.
            final String row =
                    "<tr>" + "<td>"
                            + String.valueOf(fileCursor.getCount()) + "</td>";

            deviceRowsBuilder = buildDeviceRows(devices);

            reportHtml =
                    headerHtml + deviceRowsBuilder.toString()
                            + galleryCountHtml + ipAddressHtml
                            + syncTableHtml + row + footerHtml;
            // Clears the page before the new report is loaded.
            webView.loadUrl("about:blank");
            // loadData treats its text as URL-encoded, so a raw '#' would start a fragment and cut
            // the page short. For example, the header colour "#333" is sent as "%23333".
            webView.loadData(reportHtml.replace("#", "%23"), "text/html", null);
            fileCursor.close();
        }

    }

    /**
     * Counts file rows where either BasicInfo or DelayedInfo equals "0". A row needs only one of
     * the two flags to be zero.
     */
    private Cursor queryBasicInfoFiles() {
        Cursor fileCursor = null;

        final Uri uri = FilesPaths.CONTENT_URI;
        final String[] basicInfoProjection =
                {"BasicInfo", "DelayedInfo"};
        final String[] whereArgs =
                {"0", "0"};
        fileCursor =
                context.getContentResolver().query(uri, basicInfoProjection,
                        "BasicInfo=? OR DelayedInfo=?",
                        whereArgs, null);

        return fileCursor;
    }

    /**
     * Returns a new list holding every input device in the same order. Each device object is
     * flagged in place, so the caller's items change too. For example, a type of "dropbox" matches
     * "Dropbox" and is flagged as cloud, while any other type is not. A null input yields an empty
     * list.
     */
    private ArrayList<LinkedDeviceInfo> markCloudDevices(
            ArrayList<LinkedDeviceInfo> devicesList) {
        ArrayList<LinkedDeviceInfo> devices =
                new ArrayList<LinkedDeviceInfo>();

        if (devicesList != null) {
            for (LinkedDeviceInfo device : devicesList) {
                if (isKnownSource(device.mDeviceType)) {
                    device.mIsCloud = true;
                    devices.add(device);
                } else {
                    device.mIsCloud = false;
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    private boolean isKnownSource(String source) {
        // A null source never matches, because equalsIgnoreCase(null) returns false.
        boolean isKnownSource = false;
        for (String[] syncSource : SYNC_SOURCES) {
            if (syncSource[0].equalsIgnoreCase(source)) {
                isKnownSource = true;
                break;
            }
        }
        return isKnownSource;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used both for the views built here and for the content
        // queries.
        context = getApplicationContext();
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshButton = new Button(context);
        refreshButton.setText("Refresh");
        webView = new WebView(context);
        layout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams buttonLayout =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        // The Refresh button sits at the top right above the full-size WebView, because later
        // children draw on top in a FrameLayout.
        buttonLayout.gravity = Gravity.RIGHT;
        layout.addView(refreshButton, buttonLayout);
        // A missing "count" extra is shown as the text "null" through escapeHtml.
        galleryCountHtml =
                "Gallery Count = "
                        + escapeHtml(getIntent().getStringExtra("count"))
                        + "<br/>";
        ipAddressHtml =
                "IP Address = "
                        + getLocalIpAddress(true);
        setContentView(layout);
        // The first report is built before the click listener is attached, so it shows as soon as
        // the screen opens.
        refreshReport();
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshReport();

            }
        });

        // Transparent button that copies the file list database to this app's external folder
        Button btn = new Button(context);
        btn.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        // A fixed 300 by 100 pixel area at the FrameLayout's default top-start position, drawn
        // over the WebView.
        params.height = 100;
        params.width = 300;
        layout.addView(btn, params);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    File sd = getExternalFilesDir(null);
                    File data = Environment.getDataDirectory();
                    FileChannel source = null;
                    FileChannel destination = null;

                    // Copies only when that folder is writable and the database exists. Any
                    // failure is dropped silently.
                    if (sd.canWrite()) {
                        // The name keeps only the seconds modulo 1000. For example, 5432 seconds
                        // gives "file432.tmp", so names repeat and overwrite every 1000 seconds.
                        String fileName = "file"
                                + System.currentTimeMillis() / 1000 % 1000
                                + ".tmp";
                        String currentDBPath =
                                "//data//com.zenrivio.xd1ui//databases//xd1FileListProf";
                        // File collapses the doubled slashes, so this resolves to the app's
                        // database file under the system data directory.
                        File currentDB = new File(data, currentDBPath);
                        File backupDB = new File(sd, fileName);

                        if (currentDB.exists()) {
                            try {
                                source = new FileInputStream(currentDB).getChannel();
                                destination =
                                        new FileOutputStream(backupDB)
                                                .getChannel();
                                // Copies the whole database, from position 0 for its full size,
                                // into the new file.
                                destination.transferFrom(source, 0, source.size());
                            } finally {
                                // The nested finally closes the destination even if closing the
                                // source throws.
                                try {
                                    if (source != null) {
                                        source.close();
                                    }
                                } finally {
                                    if (destination != null) {
                                        destination.close();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

}
