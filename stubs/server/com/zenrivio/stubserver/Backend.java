package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's back end (api.service.example and stream.service.example, named in
 * NetworkUrlMgr): a plain server that signs users up and in and commands their devices. It keeps
 * profiles, devices, file lists, thumbnails, tags, task queues and streamed files in memory and
 * answers each endpoint that the app calls from what was sent to it, as JSON with "Code" or in the
 * binary layouts that the app's *Stream parsers read. Streamed files are served under
 * https://stream.service.example/files/; the phone that must upload a file, and the one that asked
 * for it when it is ready, are told through the messaging platform ({@link MessagingHost}) to fetch
 * their tasks. A newer app version is offered only when the system
 * property stubserver.newVersion names one (stubserver.newVersionForced=true forces it). Access
 * tokens last stubserver.tokenSeconds (an hour by default): a request with an expired one is
 * answered 1031, and ValidateToken gives a new pair for the latest refresh token only.
 */
final class Backend implements HttpHandler, Serializable {

    static final String API_HOST = "api.service.example";
    static final String STREAM_HOST = "stream.service.example";

    private static final String SERVICE = "/XD1Service.svc/";
    private static final String FILES = "/files/";

    private static final int OK = 0;
    private static final int EMAIL_EXISTS = 1001;
    private static final int EMAIL_UNKNOWN = 1003;
    private static final int DEVICE_MISMATCH = 1004;
    private static final int WRONG_PASSWORD = 1012;
    private static final int TOKEN_EXPIRED = 1031;
    private static final int TOKEN_INVALID = 1032;
    private static final int ACCOUNT_EXISTS = 1034;
    /** Any code but 0 and 1052 tells the app that no newer version exists. */
    private static final int NO_UPDATE = 1051;
    private static final int NAME_TAKEN = 1056;

    /** Endpoints answered in the binary layout of a file list. */
    private static final List<String> FILE_LISTS = Arrays.asList("GetSyncDataStream", "GetDeviceDataStream",
            "GetFileData");
    /** Endpoints that take no access token. */
    private static final List<String> OPEN_OPS = Arrays.asList("SignUp", "SignIn", "ForgotPassword",
            "CheckUpdate", "ValidateToken");

    private static final int STATUS_LINKED = 1;
    private static final int STATUS_UNLINKED = 2;

    private final Map<String, Profile> profilesByEmail = new HashMap<String, Profile>();
    private final Map<String, Profile> profiles = new HashMap<String, Profile>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, byte[]> streamedFiles = new HashMap<String, byte[]>();
    private final MessagingHost messaging;

    /** A user's account: its devices (phones and cloud accounts) and what happened to their files. */
    Backend(MessagingHost messaging) {
        this.messaging = messaging;
    }

    private static final class Profile implements Serializable {
        final String id = UUID.randomUUID().toString();
        String email;
        String password;
        String cipherKey = "";
        final List<Device> devices = new ArrayList<Device>();
        final List<Change> changes = new ArrayList<Change>();
        /** User tags by device id + '\n' + tid (phones) or path (cloud files). */
        final Map<String, List<String[]>> userTags = new HashMap<String, List<String[]>>();
        final List<JSONObject> feedback = new ArrayList<JSONObject>();
        int fileVersion;
    }

    private static final class Device implements Serializable {
        final String id = UUID.randomUUID().toString();
        final Profile profile;
        final boolean cloud;
        String name = "";
        String type = "";
        int status;
        String cspClientId = "";
        String cspHardwareId = "";
        String msgRegId = "";
        /** Access tokens handed out, with when each expires (ms). */
        final Map<String, Long> accessTokens = new HashMap<String, Long>();
        String refreshToken;
        String linkDate = "";
        String lastSyncTime = now();
        /** The serviceinfo sent for a cloud account. */
        JSONObject service = new JSONObject();
        final Map<String, FileRow> files = new LinkedHashMap<String, FileRow>();
        /** Position in the profile's changes up to which this device has synced. */
        int syncCursor;
        final List<JSONObject> tasks = new ArrayList<JSONObject>();

        Device(Profile profile, boolean cloud) {
            this.profile = profile;
            this.cloud = cloud;
        }
    }

    private static final class FileRow implements Serializable {
        final String deviceId;
        final String tid;
        String name = "";
        String path = "";
        String dirName = "";
        String mdt = "";
        String mime = "";
        String hash = "";
        long size;
        boolean dir;
        boolean deleted;
        byte[] thumbnail = new byte[0];
        /** Metadata tags: key, value, type. */
        List<String[]> metaTags = new ArrayList<String[]>();

        FileRow(String deviceId, String tid) {
            this.deviceId = deviceId;
            this.tid = tid;
        }
    }

    private static final class Change implements Serializable {
        final FileRow row;
        final String op;
        final String senderId;

        Change(FileRow row, String op, String senderId) {
            this.row = row;
            this.op = op;
            this.senderId = senderId;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String op = path.startsWith(SERVICE) ? path.substring(SERVICE.length()) : "";
            int status = 200;
            byte[] answer;
            try {
                byte[] body = readAll(exchange.getRequestBody());
                String sender = exchange.getRequestHeaders().getFirst("deviceid");
                String token = exchange.getRequestHeaders().getFirst("token");
                synchronized (this) {
                    if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(FILES)) {
                        answer = streamedFiles.get(fileKey(path.substring(FILES.length())));
                    } else if ("POST".equals(exchange.getRequestMethod()) && !op.isEmpty()) {
                        answer = answer(op, body, sender == null ? "" : sender, token);
                    } else {
                        answer = null;
                    }
                }
                if (answer == null) {
                    status = 404;
                }
            } catch (JSONException | IOException | RuntimeException e) {
                status = 400;
                answer = null;
            }
            boolean json = !op.isEmpty() && !FILE_LISTS.contains(op);
            reply(exchange, status, json ? "application/json" : "application/octet-stream", answer);
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(String op, byte[] body, String sender, String token) throws IOException, JSONException {
        // a signed-in device's request with an access token that expired (or that it was never
        // given) is answered 1031, in the binary layout for the file lists
        Device caller = devices.get(sender);
        Long expires = token == null || caller == null ? null : caller.accessTokens.get(token);
        if (token != null && caller != null && !OPEN_OPS.contains(op)
                && (expires == null || expires <= System.currentTimeMillis())) {
            return FILE_LISTS.contains(op) ? fileList(TOKEN_EXPIRED, null, null, null) : json(code(TOKEN_EXPIRED));
        }
        if (op.equals("SaveThumbnailDataStream")) {
            return json(saveThumbnails(new DataInputStream(new ByteArrayInputStream(body)), sender));
        }
        if (op.equals("DoTaskStreaming/push")) {
            return json(push(new DataInputStream(new ByteArrayInputStream(body))));
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (op) {
            case "GetSyncDataStream":
                return syncData(request);
            case "GetDeviceDataStream":
                return deviceData(request);
            case "GetFileData":
                return fileData(request);
            case "SignUp":
                return json(signUp(request));
            case "SignIn":
                return json(signIn(request));
            case "ForgotPassword":
                return json(code(profilesByEmail.containsKey(request.optString("EmailId")) ? OK : EMAIL_UNKNOWN));
            case "CheckUpdate":
                return json(checkUpdate(request));
            case "ValidateToken":
                return json(validateToken(request));
            case "UpdateDeviceInfo":
                return json(updateDeviceInfo(request, true));
            case "UpdateDeviceInfo2":
                return json(updateDeviceInfo(request, false));
            case "DeviceUpdate":
                return json(deviceUpdate(request, sender));
            case "GetDevices":
                return json(getDevices(request));
            case "SetDeviceData":
                return json(setDeviceData(device(request.optString("deviceid"), request.optString("profileid")),
                        request, sender));
            case "SetCloudDeviceData":
                return json(setDeviceData(device(request.optString("clouddeviceid"), request.optString("profileid")),
                        request, sender));
            case "GetFileIdForDevice":
                return json(fileIds(request));
            case "setMultipleFileAttribute":
                return json(setTags(request, sender));
            case "GetTaskData":
                return json(taskData(request));
            case "DoTaskStreaming/pull":
                return json(pull(request));
            case "UpdateSyncStatus":
                return json(updateSyncStatus(request));
            case "UpdateDeviceSession":
                return json(code(device(request.optString("deviceid"), request.optString("profileid")) == null
                        ? DEVICE_MISMATCH : OK));
            case "UpdateFeedback":
                return json(feedback(request));
            case "AddService":
                return json(addService(request, sender));
            case "UpdateServiceInfo":
                return json(updateServiceInfo(request, sender));
            case "GetDuplicate":
                return json(duplicates(request));
            case "getFacebookMap":
                return json(facebookMap(request));
            default:
                return null;
        }
    }

    // ---- accounts and devices

    private JSONObject signUp(JSONObject request) throws JSONException {
        String email = request.optString("EmailId");
        if (email.isEmpty() || profilesByEmail.containsKey(email)) {
            return code(EMAIL_EXISTS);
        }
        Profile profile = new Profile();
        profile.email = email;
        profile.password = request.optString("Password");
        profile.cipherKey = request.optString("cipheraeskey");
        profilesByEmail.put(email, profile);
        profiles.put(profile.id, profile);
        Device device = newDevice(profile, false);
        registerPhone(device, request);
        return credentials(device);
    }

    private JSONObject signIn(JSONObject request) throws JSONException {
        Profile profile = profilesByEmail.get(request.optString("EmailId"));
        if (profile == null) {
            return code(EMAIL_UNKNOWN);
        }
        if (!profile.password.equals(request.optString("Password"))) {
            return code(WRONG_PASSWORD);
        }
        Device device;
        String deviceId = request.optString("DeviceId");
        if (deviceId.isEmpty()) {
            device = newDevice(profile, false);
        } else {
            device = devices.get(deviceId);
            if (device == null || device.profile != profile) {
                return code(DEVICE_MISMATCH);
            }
        }
        registerPhone(device, request);
        if (profile.cipherKey.isEmpty()) {
            profile.cipherKey = request.optString("cipheraeskey");
        }
        return credentials(device).put("cipheraeskey", profile.cipherKey);
    }

    private void registerPhone(Device device, JSONObject request) {
        device.type = request.optString("DeviceType", device.type);
        if (!request.optString("DeviceName").isEmpty()) {
            device.name = request.optString("DeviceName");
        }
        device.msgRegId = request.optString("MsgRegId", device.msgRegId);
        device.cspClientId = request.optString("cspclientid", device.cspClientId);
        device.cspHardwareId = request.optString("csphardwareid", device.cspHardwareId);
    }

    /** New tokens for the device: its access token lasts stubserver.tokenSeconds (an hour by default). */
    private JSONObject credentials(Device device) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        device.accessTokens.values().removeIf(expires -> expires <= now);
        device.accessTokens.put(accessToken, now + Long.getLong("stubserver.tokenSeconds", 3600) * 1000);
        device.refreshToken = UUID.randomUUID().toString();
        return code(OK).put("ProfileId", device.profile.id).put("DeviceId", device.id)
                .put("OAuthToken", accessToken).put("RefreshToken", device.refreshToken);
    }

    private JSONObject validateToken(JSONObject request) throws JSONException {
        Device device = device(request.optString("DeviceId"), request.optString("ProfileId"));
        if (device == null || !request.optString("RefreshToken").equals(device.refreshToken)) {
            return code(TOKEN_INVALID);
        }
        JSONObject reply = credentials(device);
        reply.remove("ProfileId");
        reply.remove("DeviceId");
        return reply;
    }

    private JSONObject checkUpdate(JSONObject request) throws JSONException {
        String newVersion = System.getProperty("stubserver.newVersion");
        if (newVersion == null || newVersion.isEmpty()
                || compareVersions(newVersion, request.optString("CurrentVersion")) <= 0) {
            return code(NO_UPDATE);
        }
        return code(OK).put("NewVersion", newVersion)
                .put("IsForced", String.valueOf(Boolean.getBoolean("stubserver.newVersionForced")));
    }

    private JSONObject updateDeviceInfo(JSONObject request, boolean links) throws JSONException {
        Device device = device(request.optString("DeviceId"), request.optString("profileid"));
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        String name = request.optString("DeviceName");
        if (!name.isEmpty()) {
            for (Device other : device.profile.devices) {
                if (other != device && !other.cloud && other.name.equalsIgnoreCase(name)) {
                    return code(NAME_TAKEN);
                }
            }
            device.name = name;
        }
        registerPhone(device, request);
        if (links) {
            device.status = STATUS_LINKED;
            device.linkDate = now();
            // the other phones learn of a newly linked one by a task, and its GetTasks notice
            for (Device other : device.profile.devices) {
                if (!other.cloud && other != device) {
                    other.tasks.add(sourceTask("SourceAdded", device));
                    tellTasksWaiting(other);
                }
            }
        }
        return code(OK);
    }

    /** OperationType 1 unlinks the device, 0 links it; the other devices are told by a task. */
    private JSONObject deviceUpdate(JSONObject request, String sender) throws JSONException {
        Device device = device(request.optString("DeviceId"), request.optString("ProfileId"));
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        if ("1".equals(request.optString("OperationType"))) {
            device.status = STATUS_UNLINKED;
            tellOthers(device.profile, sender,
                    task(device.cloud ? "SourceRemoved" : "Refresh", device.id, "0", "", ""));
        } else {
            device.status = STATUS_LINKED;
            device.linkDate = now();
            if (device.cloud) {
                tellOthers(device.profile, sender, sourceTask("SourceAdded", device));
            }
        }
        return code(OK);
    }

    private JSONObject getDevices(JSONObject request) throws JSONException {
        Profile profile = profiles.get(request.optString("ProfileId"));
        if (profile == null) {
            return code(DEVICE_MISMATCH);
        }
        JSONArray items = new JSONArray();
        for (Device device : profile.devices) {
            long size = 0;
            for (FileRow row : device.files.values()) {
                size += row.deleted ? 0 : row.size;
            }
            JSONObject item = new JSONObject().put("DeviceId", device.id).put("DeviceName", device.name)
                    .put("DeviceStatus", device.status).put("DeviceType", device.type).put("Size", size)
                    .put("lastsynctime", device.lastSyncTime).put("cspclientid", device.cspClientId)
                    .put("csphardwareid", device.cspHardwareId);
            for (String key : new String[] {"serviceappkey", "servicecallback", "servicerefreshtoken",
                    "serviceaccesstoken", "servicesecretkey", "serviceuniqueid", "serviceuserid"}) {
                item.put(key, device.service.optString(key));
            }
            if (!device.linkDate.isEmpty()) {
                item.put("linkdate", device.linkDate);
            }
            items.put(item);
        }
        return code(OK).put("Items", items);
    }

    private JSONObject updateSyncStatus(JSONObject request) throws JSONException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        device.lastSyncTime = now();
        // the other phones are told to fetch the changes (XD1-CallSync), and once the sync is
        // complete, to count them too (XD1-CallSyncComplete), as CspMessageReceiver handles them
        String command = "complete".equals(request.optString("synctype")) ? "XD1-CallSyncComplete" : "XD1-CallSync";
        for (Device other : device.profile.devices) {
            if (!other.cloud && other != device && !other.cspClientId.isEmpty()) {
                messaging.post(other.cspClientId, new JSONObject().put("command_type", command)
                        .put("command_string", device.profile.id + "#" + other.id));
            }
        }
        return code(OK);
    }

    private JSONObject feedback(JSONObject request) throws JSONException {
        Profile profile = profiles.get(request.optString("ProfileId"));
        if (profile == null) {
            return code(DEVICE_MISMATCH);
        }
        profile.feedback.add(request);
        return code(OK);
    }

    // ---- cloud accounts

    private JSONObject addService(JSONObject request, String sender) throws JSONException {
        Profile profile = profiles.get(request.optString("profileid"));
        JSONObject info = request.optJSONObject("serviceinfo");
        if (profile == null || info == null) {
            return code(DEVICE_MISMATCH);
        }
        Device account = null;
        for (Device device : profile.devices) {
            if (device.cloud && device.type.equalsIgnoreCase(info.optString("servicename"))
                    && device.service.optString("serviceuserid").equals(info.optString("serviceuserid"))) {
                account = device;
            }
        }
        if (account != null && account.status == STATUS_LINKED) {
            return code(ACCOUNT_EXISTS);
        }
        if (account == null) {
            account = newDevice(profile, true);
            account.type = info.optString("servicename");
        }
        account.service = info;
        account.name = info.optString("serviceuserid", request.optString("username"));
        account.status = STATUS_LINKED;
        account.linkDate = now();
        tellOthers(profile, sender.isEmpty() ? info.optString("deviceid") : sender, sourceTask("SourceAdded", account));
        return code(OK).put("DeviceId", account.id);
    }

    private JSONObject updateServiceInfo(JSONObject request, String sender) throws JSONException {
        Device account = device(request.optString("deviceid"), request.optString("profileid"));
        if (account == null || !account.cloud) {
            return code(DEVICE_MISMATCH);
        }
        for (Iterator<String> keys = request.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.equals("deviceid") && !key.equals("profileid")) {
                account.service.put(key, request.get(key));
            }
        }
        account.status = STATUS_LINKED;
        tellOthers(account.profile, sender, sourceTask("SourceUpdated", account));
        return code(OK).put("DeviceId", account.id);
    }

    private JSONObject facebookMap(JSONObject request) throws JSONException {
        Profile profile = profiles.get(request.optString("ProfileId"));
        if (profile == null) {
            return code(DEVICE_MISMATCH);
        }
        JSONArray map = new JSONArray();
        for (Device device : profile.devices) {
            if (device.cloud && device.type.equalsIgnoreCase("Facebook")) {
                for (FileRow row : device.files.values()) {
                    if (!row.deleted) {
                        map.put(new JSONObject().put("tid", row.tid).put("stid", row.tid));
                    }
                }
            }
        }
        return code(OK).put("map", map);
    }

    // ---- file lists

    private JSONObject setDeviceData(Device device, JSONObject request, String sender) throws JSONException {
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        if (sender.isEmpty()) {
            sender = request.optString("deviceid");
        }
        JSONArray items = request.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String op = item.optString("op", "new");
            if (op.equals("update")) {
                rename(device, item.optString("oldname"), item.optString("newname"), sender);
                continue;
            }
            String tid = item.optString("tid");
            FileRow row = device.files.get(tid);
            if (row == null) {
                row = new FileRow(device.id, tid);
                device.files.put(tid, row);
            }
            if (op.equals("delete")) {
                row.deleted = true;
                if (row.name.isEmpty()) {
                    row.name = item.optString("fn");
                    row.mime = item.optString("mtype");
                }
            } else {
                row.deleted = false;
                row.name = item.optString("fn");
                row.path = item.optString("fp");
                row.dirName = item.optString("dname");
                row.mdt = item.optString("mdt");
                row.mime = item.optString("mtype");
                row.hash = item.optString("filehash");
                row.size = parseLong(item.optString("size"));
                row.dir = "true".equalsIgnoreCase(item.optString("isdir", item.optString("isDir")));
                row.metaTags = new ArrayList<String[]>();
                JSONObject fileTags = item.optJSONObject("fileTags");
                JSONArray metaTags = (fileTags == null) ? null : fileTags.optJSONArray("metatag");
                for (int j = 0; metaTags != null && j < metaTags.length(); j++) {
                    JSONObject tag = metaTags.getJSONObject(j);
                    row.metaTags.add(new String[] {tag.optString("tagkey"), tag.optString("tagvalue"),
                            tag.optString("type")});
                }
            }
            logChange(device, row, op.equals("delete") ? "delete" : "new", sender);
        }
        return code(OK);
    }

    /**
     * A renamed file or folder: rows at oldname, or under it, move to newname. The other devices
     * hear of each as deleted under its old name, then changed under its new one (the same id): a
     * device's sync drops a row on "delete" and adds the rows that it lacks.
     */
    private void rename(Device device, String oldName, String newName, String sender) {
        if (oldName.isEmpty() || newName.isEmpty()) {
            return;
        }
        String folder = oldName.endsWith("/") ? oldName : oldName + "/";
        for (FileRow row : device.files.values()) {
            String full = row.path.endsWith("/") ? row.path + row.name : row.path + "/" + row.name;
            FileRow before = new FileRow(row.deviceId, row.tid);
            before.name = row.name;
            before.path = row.path;
            before.mdt = row.mdt;
            before.mime = row.mime;
            before.dir = row.dir;
            before.deleted = true;
            if (row.deleted) {
                continue;
            } else if (full.equals(oldName)) {
                int slash = newName.lastIndexOf('/');
                row.path = newName.substring(0, slash + 1);
                row.name = newName.substring(slash + 1);
            } else if (row.path.startsWith(folder)) {
                row.path = newName + "/" + row.path.substring(folder.length());
            } else {
                continue;
            }
            String parent = row.path.endsWith("/") ? row.path.substring(0, row.path.length() - 1) : row.path;
            row.dirName = parent.substring(parent.lastIndexOf('/') + 1);
            logChange(device, before, "delete", sender);
            logChange(device, row, "update", sender);
        }
    }

    private JSONObject saveThumbnails(DataInputStream in, String sender) throws IOException, JSONException {
        String profileId = readString(in);
        Device device = device(readString(in), profileId);
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        in.readInt();
        // the header's count leaves out missing files, which still send a record: read to the end
        while (true) {
            int id;
            try {
                id = in.readInt();
            } catch (EOFException e) {
                break;
            }
            byte[] thumbnail = new byte[in.readInt()];
            in.readFully(thumbnail);
            FileRow row = device.files.get(String.valueOf(id));
            if (row != null && !row.deleted) {
                row.thumbnail = thumbnail;
                logChange(device, row, "update", sender.isEmpty() ? device.id : sender);
            }
        }
        return code(OK);
    }

    private JSONObject setTags(JSONObject request, String sender) throws JSONException {
        Profile profile = profiles.get(request.optString("profileid"));
        JSONArray services = request.optJSONArray("services");
        if (profile == null || services == null) {
            return code(DEVICE_MISMATCH);
        }
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            String deviceId = service.optString("deviceserviceid");
            Map<String, List<String[]>> tagsByFile = new LinkedHashMap<String, List<String[]>>();
            JSONArray files = service.optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                JSONObject file = files.getJSONObject(j);
                List<String[]> tags = tagsByFile.get(file.optString("tid"));
                if (tags == null) {
                    tags = new ArrayList<String[]>();
                    tagsByFile.put(file.optString("tid"), tags);
                }
                JSONObject tag = file.optJSONObject("commontag");
                if (tag != null && !tag.optString("tagcomment").isEmpty()) {
                    tags.add(new String[] {tag.optString("tagcomment"), tag.optString("tagbyuser"),
                            tag.optString("tagdate")});
                }
            }
            Device device = devices.get(deviceId);
            for (Map.Entry<String, List<String[]>> entry : tagsByFile.entrySet()) {
                List<String[]> before = profile.userTags.put(deviceId + "\n" + entry.getKey(), entry.getValue());
                // a tag request leaves the favourite out (the app has no un-favourite): it is kept
                boolean favorite = false;
                for (String[] tag : entry.getValue()) {
                    favorite |= tag[0].equals("favorite");
                }
                for (String[] tag : before == null || favorite ? Collections.<String[]>emptyList() : before) {
                    if (tag[0].equals("favorite")) {
                        entry.getValue().add(tag);
                    }
                }
                if (device != null && device.profile == profile) {
                    for (FileRow row : device.files.values()) {
                        if (!row.deleted && (row.tid.equals(entry.getKey()) || row.path.equals(entry.getKey()))) {
                            logChange(device, row, "update", sender);
                        }
                    }
                }
            }
        }
        return code(OK).put("Desc", "Success");
    }

    private void logChange(Device device, FileRow row, String op, String sender) {
        device.profile.fileVersion++;
        // cloud files reach other devices through their own accounts, not through sync
        if (!device.cloud) {
            device.profile.changes.add(new Change(row, op, sender));
        }
    }

    /**
     * The changes made since the device last asked, by other devices, count at a time. A file that
     * comes again under another row (a renamed one, after its delete) waits for the next request,
     * which the device is told to make: the app adds a row only when it lacks it.
     */
    private byte[] syncData(JSONObject request) throws IOException, JSONException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        if (device == null) {
            return fileList(DEVICE_MISMATCH, null, null, null);
        }
        int count = request.optInt("count", 50);
        List<FileRow> rows = new ArrayList<FileRow>();
        List<String> ops = new ArrayList<String>();
        List<Change> changes = device.profile.changes;
        int next = device.syncCursor;
        boolean again = false;
        while (next < changes.size() && rows.size() < count && !again) {
            Change change = changes.get(next++);
            // a change that a later one undid (a new file since deleted) is left out, and a file
            // changed more than once (its info, then its thumbnail and tags) comes once
            if (!change.senderId.equals(device.id) && change.row.deleted == change.op.equals("delete")
                    && !rows.contains(change.row)) {
                for (FileRow row : rows) {
                    again |= row.deviceId.equals(change.row.deviceId) && row.tid.equals(change.row.tid);
                }
                if (again) {
                    next--;
                } else {
                    rows.add(change.row);
                    ops.add(change.op);
                }
            }
        }
        device.syncCursor = next;
        if (again && !device.cspClientId.isEmpty()) {
            messaging.post(device.cspClientId, new JSONObject().put("command_type", "XD1-CallSync")
                    .put("command_string", device.profile.id + "#" + device.id));
        }
        return fileList(OK, device.profile, rows, ops);
    }

    /** One device's files ("deviceid"), or those of every linked phone by date ("modifieddate"). */
    private byte[] deviceData(JSONObject request) throws IOException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        if (device == null) {
            return fileList(DEVICE_MISMATCH, null, null, null);
        }
        List<FileRow> rows = new ArrayList<FileRow>();
        if ("deviceid".equals(request.optString("filtertype"))) {
            rows.addAll(liveFiles(device));
        } else {
            for (Device other : device.profile.devices) {
                if (!other.cloud && other.status != STATUS_UNLINKED) {
                    rows.addAll(liveFiles(other));
                }
            }
            Collections.sort(rows, (a, b) -> b.mdt.compareTo(a.mdt));
        }
        int start = Math.min(Math.max(request.optInt("startindex"), 0), rows.size());
        int end = Math.min(start + Math.max(request.optInt("count"), 0), rows.size());
        return fileList(OK, device.profile, rows.subList(start, end), null);
    }

    private byte[] fileData(JSONObject request) throws IOException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        JSONArray tids = request.optJSONArray("filetidlist");
        if (device == null || tids == null) {
            return fileList(DEVICE_MISMATCH, null, null, null);
        }
        List<FileRow> rows = new ArrayList<FileRow>();
        for (int i = 0; i < tids.length(); i++) {
            FileRow row = device.files.get(tids.optString(i));
            if (row != null && !row.deleted) {
                rows.add(row);
            }
        }
        return fileList(OK, device.profile, rows, null);
    }

    private JSONObject fileIds(JSONObject request) throws JSONException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        long start = request.optLong("startfileid", -1);
        List<Long> ids = new ArrayList<Long>();
        for (FileRow row : liveFiles(device)) {
            long id = parseLong(row.tid);
            if (id > start && String.valueOf(id).equals(row.tid)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.size() && i < request.optInt("count", 1000); i++) {
            list.put(ids.get(i));
        }
        return code(OK).put("FileIdList", list);
    }

    /** Pairs of files whose hashes differ in at most threshold bits. */
    private JSONObject duplicates(JSONObject request) throws JSONException {
        Profile profile = profiles.get(request.optString("profileid"));
        if (profile == null) {
            return code(DEVICE_MISMATCH);
        }
        int threshold = request.optInt("threshold", 0);
        List<FileRow> rows = new ArrayList<FileRow>();
        for (Device device : profile.devices) {
            for (FileRow row : liveFiles(device)) {
                if (!row.hash.isEmpty()) {
                    rows.add(row);
                }
            }
        }
        JSONArray fileData = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONArray duplicates = new JSONArray();
            for (int j = i + 1; j < rows.size(); j++) {
                int distance = hashDistance(rows.get(i).hash, rows.get(j).hash);
                if (distance >= 0 && distance <= threshold) {
                    int bits = rows.get(i).hash.length() * 4;
                    duplicates.put(new JSONObject().put("dstdeviceId", rows.get(j).deviceId)
                            .put("dsttid", rows.get(j).tid).put("percentage", 100 * (bits - distance) / bits));
                }
            }
            if (duplicates.length() > 0) {
                fileData.put(new JSONObject().put("srcdeviceId", rows.get(i).deviceId)
                        .put("srctid", rows.get(i).tid).put("duplicate", duplicates));
            }
        }
        return code(OK).put("earlytime", String.valueOf(profile.fileVersion))
                .put("duplicatedata", new JSONObject().put("filedata", fileData));
    }

    // ---- tasks and streamed files

    private JSONObject taskData(JSONObject request) throws JSONException {
        Device device = device(request.optString("deviceid"), request.optString("profileid"));
        if (device == null) {
            return code(DEVICE_MISMATCH);
        }
        JSONArray tasks = new JSONArray(device.tasks);
        device.tasks.clear();
        return code(OK).put("taskdetails", tasks);
    }

    /** Asks each file's own device to upload it. */
    private JSONObject pull(JSONObject request) throws JSONException {
        Device requester = device(request.optString("destdeviceid"), request.optString("profileid"));
        JSONArray files = request.optJSONArray("files");
        if (requester == null || files == null) {
            return code(DEVICE_MISMATCH);
        }
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            Device owner = device(file.optString("srcdeviceid"), requester.profile.id);
            if (owner != null) {
                String tid = file.optString("tid");
                owner.tasks.add(task("pull", requester.id, tid, fullPath(owner.files.get(tid)), ""));
                tellTasksWaiting(owner);
            }
        }
        return code(OK);
    }

    /** Stores the files a device uploaded for pull tasks and tells each requester where they are. */
    private JSONObject push(DataInputStream in) throws IOException, JSONException {
        String profileId = readString(in);
        Device owner = device(readString(in), profileId);
        if (owner == null) {
            return code(DEVICE_MISMATCH);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Device requester = device(readString(in), profileId);
            String tid = String.valueOf(in.readInt());
            // video: size and raw bytes; other files: the length that AesFileCrypto writes and the cipher text
            byte[] content = new byte[in.readInt()];
            in.readFully(content);
            streamedFiles.put(owner.id + "/" + tid, content);
            FileRow row = owner.files.get(tid);
            String name = (row == null || row.name.isEmpty()) ? tid : row.name;
            String url;
            try {
                url = new URI("https", STREAM_HOST, FILES + owner.id + "/" + tid + "/" + name, null).toASCIIString();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (requester != null) {
                requester.tasks.add(task("StreamReady", owner.id, tid, fullPath(row), url));
                tellTasksWaiting(requester);
            }
        }
        return code(OK);
    }

    private void tellOthers(Profile profile, String sender, JSONObject task) {
        for (Device device : profile.devices) {
            if (!device.cloud && !device.id.equals(sender)) {
                device.tasks.add(task);
            }
        }
    }

    /**
     * Tells the phone through the messaging platform that tasks wait for it, as an XD1-GetTasks
     * command for its client id ("profile#device", as CspMessageReceiver checks the profile).
     */
    private void tellTasksWaiting(Device device) {
        if (!device.cspClientId.isEmpty()) {
            try {
                messaging.post(device.cspClientId, new JSONObject().put("command_type", "XD1-GetTasks")
                        .put("command_string", device.profile.id + "#" + device.id));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONObject task(String name, String srcDeviceId, String tid, String fullPath, String url) {
        try {
            return new JSONObject().put("taskname", name).put("srcdeviceid", srcDeviceId).put("tid", tid)
                    .put("fullfilepath", fullPath).put("fileurl", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject sourceTask(String name, Device account) throws JSONException {
        JSONObject details = new JSONObject()
                .put("ServiceAccessToken", account.service.optString("serviceaccesstoken"))
                .put("ServiceUserId", account.service.optString("serviceuserid", account.id)).put("DeviceId", account.id)
                .put("DeviceType", account.type).put("DeviceName", account.name);
        return task(name, account.id, "0", "", "").put("sourcedetails", details.toString());
    }

    // ---- helpers

    private Device newDevice(Profile profile, boolean cloud) {
        Device device = new Device(profile, cloud);
        profile.devices.add(device);
        devices.put(device.id, device);
        return device;
    }

    /** The device, when it belongs to the profile (an empty profile id matches any). */
    private Device device(String deviceId, String profileId) {
        Device device = devices.get(deviceId);
        if (device == null || (!profileId.isEmpty() && !device.profile.id.equals(profileId))) {
            return null;
        }
        return device;
    }

    private static List<FileRow> liveFiles(Device device) {
        List<FileRow> rows = new ArrayList<FileRow>();
        for (FileRow row : device.files.values()) {
            if (!row.deleted) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The layout of FetchTask, ThumbnailSyncer and BackgroundTagsFetchTask: code, description,
     * file count, the files, then a count of correlation pairs (none here).
     */
    private static byte[] fileList(int code, Profile profile, List<FileRow> rows, List<String> ops)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(code);
        writeString(out, code == OK ? "Success" : code == TOKEN_EXPIRED ? "Token expired" : "Unknown device or profile");
        if (code == OK) {
            out.writeInt(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                writeFile(out, profile, rows.get(i), ops == null ? "new" : ops.get(i));
            }
            out.writeInt(0);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeFile(DataOutputStream out, Profile profile, FileRow row, String op) throws IOException {
        writeString(out, row.deviceId);
        long tid = parseLong(row.tid);
        out.writeInt(String.valueOf(tid).equals(row.tid) ? (int) tid : -1);
        writeString(out, row.name);
        writeString(out, row.path);
        writeString(out, row.dirName);
        writeString(out, op);
        writeString(out, row.mdt);
        out.writeLong(row.size);
        writeString(out, row.mime);
        writeString(out, row.hash);
        out.writeByte(row.dir ? 1 : 0);
        if (row.dir) {
            // a folder's record ends with an empty thumbnail
            out.writeInt(0);
            return;
        }
        out.writeInt(row.thumbnail.length);
        out.write(row.thumbnail);
        // no scan results
        out.writeInt(0);
        List<String[]> tags = profile.userTags.get(row.deviceId + "\n" + row.tid);
        if (tags == null) {
            tags = profile.userTags.get(row.deviceId + "\n" + row.path);
        }
        writeTriples(out, tags == null ? Collections.<String[]>emptyList() : tags);
        writeTriples(out, row.metaTags);
    }

    private static void writeTriples(DataOutputStream out, List<String[]> triples) throws IOException {
        out.writeInt(triples.size());
        for (String[] triple : triples) {
            for (String value : triple) {
                writeString(out, value);
            }
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String fullPath(FileRow row) {
        if (row == null) {
            return "";
        }
        return row.path.endsWith("/") ? row.path + row.name : row.path + "/" + row.name;
    }

    /** "owner/tid/name" of a streamed file's URL gives its key "owner/tid". */
    private static String fileKey(String rest) {
        String[] parts = rest.split("/");
        return parts.length < 2 ? "" : parts[0] + "/" + parts[1];
    }

    /** Bits in which two hex hashes of one length differ, or -1 when they cannot be compared. */
    private static int hashDistance(String a, String b) {
        if (a.length() != b.length()) {
            return -1;
        }
        int distance = 0;
        for (int i = 0; i < a.length(); i++) {
            int x = Character.digit(a.charAt(i), 16);
            int y = Character.digit(b.charAt(i), 16);
            if (x < 0 || y < 0) {
                return -1;
            }
            distance += Integer.bitCount(x ^ y);
        }
        return distance;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long left = i < x.length ? parseLong(x[i]) : 0;
            long right = i < y.length ? parseLong(y[i]) : 0;
            if (left != right) {
                return left < right ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** UTC, as DateUtils.convertUtcToLocal reads it. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("Code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] json(JSONObject reply) {
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, (body == null || body.length == 0) ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }
}
