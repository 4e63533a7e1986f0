/*
 * Translates between the camera's JSON messages and the app's Device model. Methods that take a
 * SendMsg, or take no argument, return a request body string, mostly JSON built from msg.paramObj
 * cast to the type each one expects. Methods that take a RspMsg read JsonRspMsg.jsonRstData and
 * write the values into msg.device and its params, resStatis and capacity objects, sometimes
 * saving them through devMgr.devDao. The mail methods receive a pushed payload together with its
 * Device. Many handlers then post numeric codes to the alarm or device services so listeners can
 * react. The only instance state is the DeviceService captured in the constructor.
 */
package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.model.LogonInfo;
import com.bririrex.app.sdk.bz.devmgr.model.RemoteResStatis;
import com.bririrex.app.sdk.bz.devmgr.model.S3AuthInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.hicar.HicarSdkMgr;
import com.bririrex.app.sdk.bz.statistics.StatisticsMgr;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.AESCrypt;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析发给设备的命令
 */
public class DeviceMsgHandlerHepler {
    private static final String TAG = "DeviceMsgHandlerHepler";
    /**
     * Device service read once in the constructor. Handlers use it to save through devDao and to
     * post codes with notifyMessage.
     */
    private DeviceService devMgr;

    public DeviceMsgHandlerHepler() {
        // Reads AppLib's device service a single time, so a later change to AppLib.devMgr is not
        // seen by this instance.
        this.devMgr = AppLib.getInstance().devMgr;
    }

    protected String buildLoginParam(SendMsg msg) {
        // Builds the login request from the credentials stored on the target Device, plus the
        // phone IMEI as uid. msg.device must be a Device, or the cast throws ClassCastException.
        // If a put fails, the error is logged and the fields added so far are still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("user", ((Device) msg.device).userName);
            json.put("password", ((Device) msg.device).userPwd);
            json.put("level", ((Device) msg.device).loginLevel);
            json.put("uid", AppLib.getInstance().phoneMgr.getImei());
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /**
     * 解析设备基本信息
     * 
     * @param msg
     */
    protected Device parseDeviceInfo(RspMsg msg) {
        // Copies manufacturer, type, model and P2P id into the Device the request was sent for,
        // and returns that same instance. A non-JSON reply leaves the device untouched. Absent
        // keys become empty strings or 0 through optString and optInt.
        Device dev = (Device) msg.device;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            dev.mfgr = result.optString("mfr");
            dev.devType = result.optInt("type");
            dev.model = result.optString("model");
            dev.p2pUuid = result.optString("p2p_uuid");
        }
        return dev;
    }

    /**
     * 解析会话Id
     * 
     * @param msg
     */
    protected Device parseSession(RspMsg msg) {
        // Overwrites the stored session with acSessionId. A reply without that key stores an empty
        // string in place of the earlier session.
        Device dev = (Device) msg.device;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            dev.session = result.optString("acSessionId");
        }
        return dev;
    }

    /**
     * 解析设备基本信息
     * 
     * @param msg
     */
    protected Device parseBaseInfo(RspMsg msg) {
        // Fills the Device and its params from the base-info reply, then reconciles SD card state,
        // alarms and the device fault type. All changes are made in place on msg.device, so the
        // returned object is the same reference the caller already holds.
        Device dev = (Device) msg.device;
        DeviceParamInfo info = dev.params;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            String uuid = result.optString("uuid");
            String macAddr = result.optString("macaddr");
            // Uses the MAC address as the unique id when uuid is empty. For example, uuid "" with
            // macaddr "X1" gives devUuid "X1".
            if (StringUtils.isEmpty(uuid)) {
                uuid = macAddr;
            }
            // A reply without model, or with neither uuid nor MAC, is treated as invalid. faultNo
            // is set to -2 and the device is returned before any field is written, so isLegal
            // keeps its earlier value.
            if (!result.has("model") || StringUtils.isEmpty(uuid)) {
                VLog.e(TAG, "API_GetBaseInfo result empty: " + result);
                msg.faultNo = -2;
                return dev;
            }
            dev.macAddr = macAddr;
            dev.devUuid = uuid;
            dev.deviceName = result.optString("nickname");
            dev.model = result.optString("model");
            dev.wifiPwd = result.optString("password");
            dev.displayVersion = result.optString("version");
            // These defaults (btnver 1, the e-dog model and version strings) apply only when the
            // key is missing or cannot be converted to the requested type.
            dev.btnVersion = result.optInt("btnver", 1);
            dev.orderNum = result.optString("ordernum");
            dev.eDogModel = result.optString("edog_model", "e-dog_vYou_e1");
            dev.eDogVersion = result.optString("edog_version", "v0.0.0.0");
            dev.eDogStatus = result.optInt("edog_status");
            dev.sn = result.optString("sn");
            dev.bleMac = result.optString("btmacaddr");
            // Tests each character as a one-character string against the letters-and-digits
            // pattern and keeps only the matches. For example, "AB-12 3" becomes "AB123". An
            // absent sn is an empty string, which gives an empty result.
            char ch[] = dev.sn.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (char c : ch) {
                String s = String.valueOf(c);//转换为字符串
                if (s.matches("^[a-z0-9A-Z]+$"))//正则表达式
                    sb.append(s);
            }
            dev.sn = sb.toString();// 只保留字母和数字
            // Thumbnail support is recomputed only when a version string is present. Otherwise the
            // previous capability flag stays.
            if (!StringUtils.isEmpty(dev.displayVersion)) {
                dev.capacity.isSupportThumb = FeatureSupportChecker.isSupportThumb(dev);
            }
            // Reaching this point marks the device legal. Only the early return for an invalid
            // reply skips it.
            dev.isLegal = true;
            dev.bindedPhoneFlag = result.optString("default_user");// 保存已绑定的手机imei
            dev.runTime = result.optInt("totalruntime");// 累计运行时间,默认为0
            dev.supportSmallStream = result.optInt("stream_type", -1);// 默认-1
            if (VerConstant.isLowerDdpCamV3(dev)) {
                // 更新状态默认为0，避免v3以下旧设备一直显示有更新
                dev.updateStatus = 0;
            } else {
                dev.updateStatus = result.optInt("is_neeed_update", -1);// 默认-1
            }
            info.btnBattery = result.optInt("button_battery");// 按钮电池电量
            info.sdCapacity = result.optInt("sdcapacity");// SD卡容量
            info.sdSpare = result.optInt("sdspare");// SD卡剩余空间
            String sdBrand = result.optString("sdbrand");
            // The emmc label is set only for a real brand. "na" and "null" in any letter case are
            // ignored, which leaves the earlier label. The figure comes from getSdCapacity:
            // sdcapacity 30,000,000 gives "32G", and an undersized card gives "-1G".
            if (!StringUtils.isEmpty(sdBrand) && !"na".equalsIgnoreCase(sdBrand)
                    && !"null".equalsIgnoreCase(sdBrand)) {
                dev.emmc = getSdCapacity(info.sdCapacity) + "G";
            }
            info.hbBitrate = result.optInt("hbbitrate");
            info.hsBitrate = result.optInt("hsbitrate");
            info.mbBitrate = result.optInt("mbbitrate");
            info.msBitrate = result.optInt("msbitrate");
            info.lbBitrate = result.optInt("lbbitrate");
            info.lsBitrate = result.optInt("lsbitrate");
            // sdcapacity also carries the card status. A value of 0 sets sdcardState 2 and posts
            // 327937. A value of -1 sets state 3, stores 0 as the capacity and posts 327938. A
            // positive value changes state only when the card was not already counted as OK.
            if (info.sdCapacity == 0) {
                dev.sdcardState = 2;
                AppLib.getInstance().alarmMgr.notifyMessage(327937, new Alarm(1));
            } else if (info.sdCapacity == -1) {
                dev.sdcardState = 3;
                info.sdCapacity = 0;
                AppLib.getInstance().alarmMgr.notifyMessage(327938, new Alarm(1));
            } else if (info.sdCapacity > 0 && !dev.isSdcardStatsOK()) {
                // 插上卡时需要做更新
                dev.sdcardState = 0;
                // Clears the alarms under mode key 1281 before posting 327936, so warnings left
                // from the earlier card state go first.
                AppLib.getInstance().alarmMgr.cleanWarnByModeKey(1281);
                AppLib.getInstance().alarmMgr.notifyMessage(327936, true);
            }
            // 根据SD卡状态更新故障提示
            int faultType = CommonUtil.getFaultMessage(dev);
            // Fault type 1 is set or cleared here to follow the SD state. A fault type of 2 is
            // never replaced by this method: it is only set to 1 when the current type is not 2,
            // and only reset to 0 when the current type is 1.
            if (dev.isSdcardStatsOK()) {
                if (faultType == 1) {
                    CommonUtil.setFaultMessage(dev, 0);
                    AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(2));
                }
            } else {
                if (faultType != 2) {
                    CommonUtil.setFaultMessage(dev, 1);
                    AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(1));
                }
            }
        }
        return dev;
    }

    /**
     * 解析版本信息
     * 
     * @param msg
     */
    protected Device parseVersionInfo(RspMsg msg) {
        Device dev = (Device) msg.device;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            // Besides the device version, the upgrade description and bigUpdateTime go onto the
            // single update manager held by AppLib. Those two values therefore reflect the most
            // recent device queried.
            dev.version = result.optString("version");
            AppLib.getInstance().updateMgr.des = result.optString("desc");// 升级描述
            AppLib.getInstance().updateMgr.bigUpdateTime = result.optInt("bigUpdateTime");
        }
        return dev;
    }

    /**
     * 获取设备的HICAR SDK版本号
     */
    protected Device parseHicarVersion(RspMsg msg) {
        // Stores the HiCar SDK version and saves the whole Device through devDao immediately. The
        // other parse methods in this class only change the device in memory.
        Device dev = (Device) msg.device;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            dev.setHicarSdkVersion(result.optString("version"));
            devMgr.devDao.update(dev);
        }

        return dev;
    }

    /**
     * 解析设备码率
     * 
     * @param msg
     */
    protected void parseDeviceBitrate(RspMsg msg) {
        // Updates the identity fields and the six bitrates only when macaddr is non-empty. A reply
        // without it is logged and leaves the Device untouched. The version field written here is
        // version, whereas parseBaseInfo writes displayVersion.
        Device dev = (Device) msg.device;
        DeviceParamInfo info = dev.params;
        if (msg instanceof JsonRspMsg) {
            JSONObject result = ((JsonRspMsg) msg).jsonRstData;
            if (StringUtils.isEmpty(result.optString("macaddr"))) {
                VLog.i(TAG, "mcaddr = null");
                return;
            }
            dev.deviceName = result.optString("nickname");
            dev.model = result.optString("model");
            dev.version = result.optString("version");
            dev.orderNum = result.optString("ordernum");
            dev.macAddr = result.optString("macaddr");
            info.hbBitrate = result.optInt("hbbitrate");
            info.hsBitrate = result.optInt("hsbitrate");
            info.mbBitrate = result.optInt("mbbitrate");
            info.msBitrate = result.optInt("msbitrate");
            info.lbBitrate = result.optInt("lbbitrate");
            info.lsBitrate = result.optInt("lsbitrate");
        }
    }

    /**
     * 解析eth、wifi、gps、gsensor、4G等状态或信息
     * 
     * @param msg
     */
    protected void handleModuleStateInfo(RspMsg msg) {
        // Non-JSON replies are ignored. JSON ones are passed with their Device to
        // updateModuleState.
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            updateModuleState((Device) msg.device, jsonObject);
        }
    }

    /**
     * 更新模块状态
     * 
     * @param dev
     * @param jsonObject
     */
    protected void updateModuleState(Device dev, JSONObject jsonObject) {
        // Passes the payload to the device's module-state object as serialised text rather than as
        // a JSONObject.
        dev.moduleState.updateState(jsonObject.toString());
    }

    /**
     * Also receives the payloads that mail4GWorkingStatusChange wraps. It performs no action here.
     */
    public void handle4gCameraStatusInfo(RspMsg msg) {
    }

    public void handle4GIccidState(Device dev, JSONObject jsonObject){

    }
    /**
     * Sends the phone clock as yyyyMMddHHmmss in the default time zone, plus the raw UTC offset in
     * seconds. For example, UTC+8 gives 28,800,000 ms / 1000 = 28800. getRawOffset leaves out any
     * daylight-saving shift. format and lang are sent with the same values on every call.
     */
    protected String buildTimeSyncParam() {

        JSONObject json = new JSONObject();
        try {
            long date = System.currentTimeMillis();
            String curTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(date));
            json.put("date", curTimeStr);
            json.put("imei", AppLib.getInstance().phoneMgr.getImei());
            json.put("time_zone", TimeZone.getDefault().getRawOffset() / 1000);
            json.put("format", DateFormateConstant.getFull());
            json.put("lang", "zh_CN");
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    public String handleVoiceParam(SendMsg msg) {
        // Puts msg.paramObj unchanged under speaker_turn, so the type of paramObj decides the JSON
        // value type.
        JSONObject json = new JSONObject();
        try {
            json.put("speaker_turn", msg.paramObj);
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * 查询摄像头参数
     */
    public String handleQueryCameraParam(SendMsg msg) {
        // paramObj must be a String array of parameter names. JsonUtils packs them into the
        // general query body.
        String[] keys = (String[]) msg.paramObj;
        return JsonUtils.packGeneralKey(keys);
    }

    /**
     * 保存摄像头参数
     */
    public String handleSaveCameraParam(SendMsg msg) {
        // Builds the int_params and string_params arrays from the two maps of a GeneralParam. The
        // arrays are placed in json before they are filled; this still works because the
        // JSONObject holds the same array objects, so later entries appear in the output. Entry
        // order follows each map's key-set iteration. A JSONException here is dropped without
        // logging.
        JSONObject json = new JSONObject();
        JSONArray intParam = new JSONArray();
        JSONArray strParam = new JSONArray();
        try {
            json.put("int_params", intParam);
            json.put("string_params", strParam);
            GeneralParam params = (GeneralParam) msg.paramObj;
            Set<String> keys = params.intParam.keySet();
            for (String key : keys) {
                intParam.put(JsonUtils.createIntGeneralObj(key, params.intParam.get(key)));
            }
            keys = params.strParam.keySet();
            for (String key : keys) {
                strParam.put(JsonUtils.createStringGeneralObj(key, params.strParam.get(key)));
            }
        } catch (JSONException e1) {
        }
        return json.toString();
    }

    /**
     * 通APP端校验MD5码
     */
    public String handleMD5Code(SendMsg msg) {
        // Sends only the base name of localFilePath, together with md5Code from the UpdateInfo in
        // paramObj.
        JSONObject json = new JSONObject();
        try {
            UpdateInfo param = (UpdateInfo) msg.paramObj;
            json.put("filename", FileUtils.getFileName(param.localFilePath));
            json.put("md5", param.md5Code);
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * 升级信息
     */
    public String handleUpdateInfo(SendMsg msg) {
        // Writes the same three keys that parseVersionInfo reads back: version, desc and
        // bigUpdateTime.
        JSONObject json = new JSONObject();
        try {
            UpdateInfo param = (UpdateInfo) msg.paramObj;
            json.put("version", param.version);
            json.put("desc", param.des);
            json.put("bigUpdateTime", param.bigUpdateTime);
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * 通过APP端校验分段MD5码
     */
    public String handlePartMD5Code(SendMsg msg) {
        // Same shape as handleMD5Code, but uses the segment file path and its segment checksum.
        JSONObject json = new JSONObject();
        try {
            UpdateInfo param = (UpdateInfo) msg.paramObj;
            json.put("filename", FileUtils.getFileName(param.localPartFilePath));
            json.put("md5", param.md5PartCode);
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * 发送手机的IMEI信息
     */
    public String handlePhoneImei(SendMsg msg) {
        // Uses the general-parameter layout with an empty int_params array and a single
        // default_user string entry. default_user is the key parseBaseInfo reads into
        // bindedPhoneFlag.
        JSONObject json = new JSONObject();
        JSONArray intArray = new JSONArray();
        JSONArray strArray = new JSONArray();
        try {
            strArray.put(JsonUtils.createStringGeneralObj("default_user", (String) msg.paramObj));
            json.put("int_params", intArray);
            json.put("string_params", strArray);
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * 登录信息
     */
    public String handleSendLogonInfo(SendMsg msg) {
        // The keys match those handleLogonInfoReq reads, including postion. app is always
        // "plugin".
        JSONObject json = new JSONObject();
        try {
            LogonInfo param = (LogonInfo) msg.paramObj;
            json.put("device_name", param.devName);
            json.put("imei", param.imei);
            json.put("logon_time", param.logonTime);
            json.put("postion", param.logonPostion);
            json.put("app", "plugin");
        } catch (JSONException e1) {
            VLog.e(TAG, "", e1);
        }
        return json.toString();
    }

    /**
     * camera运行时间
     */
    public String handleQueryRunTime(SendMsg msg) {
        // Requests the single general key system_run_time. handleQueryRunTimeRes reads the reply.
        return JsonUtils.packGeneralKey(new String[]{"system_run_time"});
    }

    public void handleQueryRunTimeRes(RspMsg msg) {
        // Casts to JsonRspMsg without an instanceof check, so only JSON replies may be routed
        // here. Boot time is now minus the run time in seconds. For example, a run time of 3600 at
        // clock T gives T - 3,600,000 ms.
        JSONObject json = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) msg).jsonRstData);
        Device dev = (Device) msg.device;
        dev.params.devRunTime = json.optInt("system_run_time");
        dev.params.devBootTime = System.currentTimeMillis() - (dev.params.devRunTime * 1000);// 设备启动时间
    }

    /**
     * 远程设备存取统计信息
     * 
     * @param msg
     */
    public void handlerRemoteStorageStatis(RspMsg msg) {
        // Refreshes storage figures on the device's RemoteResStatis and reconciles alarms 327937,
        // 327938, 327943 and 327944 against what alarmMgr.alarmMap already holds. Non-JSON replies
        // change nothing.
        Device device = (Device) msg.device;
        RemoteResStatis resStatis = device.resStatis;
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObj = ((JsonRspMsg) msg).jsonRstData;
            // sdcapacity is multiplied by 1024 in long arithmetic, so large values do not overflow
            // int. A capacity of -1 (card error) becomes -1024 here.
            resStatis.storeAllSize = jsonObj.optInt("sdcapacity") * 1024L;// 内存卡大小
            resStatis.nbNum = jsonObj.optInt("n_num");// N文件个数
            resStatis.freeSize = jsonObj.optInt("sdspare") * 1024L;// 空闲空间
            resStatis.gWarnNum = jsonObj.optInt("g_num");// G文件数量
            // The G-file size is an estimate rather than a reported value: each file counts
            // 9,113,600, so 3 files give 27,340,800.
            resStatis.gWarnSize = resStatis.gWarnNum * 9113600L;// G文件占用大小,平均计算
            resStatis.totalweartime = jsonObj.optInt("totalweartime");
            resStatis.degreeOfWear = jsonObj.optInt("degreeofwear");// 耗损度
            resStatis.remainlifeTimedegree = jsonObj.optDouble("remainlifetimedegree");// 剩余寿命
            AlarmService alarmMgr = AppLib.getInstance().alarmMgr;
            // clearSmartInfo runs before the smart_ok check on every reply, so whatever it resets
            // is not carried over from an earlier reply when smart_ok is missing or not 1.
            resStatis.clearSmartInfo();
            if(!jsonObj.isNull("smart_ok")){
                //解析智能卡数据
                resStatis.isSmartCard = jsonObj.optInt("smart_ok") == 1;
                if(resStatis.isSmartCard){
                    resStatis.backUpBlockUsedNum = jsonObj.optInt("increasebadblock");// SD卡损坏块
                    resStatis.backUpBlockSpareNum = jsonObj.optInt("replaceblockleft");// SD卡备份块剩余数量
                    resStatis.lifeTime = jsonObj.optInt("totalruntime");// 累计运行时间
                    resStatis.consumeLifeTime = jsonObj.optInt("runtime");// 消耗时间
                    // Remaining life is total minus consumed run time; 1000 and 900 give 100.
                    // Above 24, a 327943 entry already held is posted again with Alarm(2). 327944
                    // is handled the same way when more than 2 spare blocks remain. Neither code
                    // is posted when its key is absent from the map.
                    resStatis.spareLifeTime = resStatis.lifeTime - resStatis.consumeLifeTime;
                    if (resStatis.spareLifeTime>24 && alarmMgr.alarmMap.containsKey(327943)) {
                        alarmMgr.notifyMessage(327943, new Alarm(2));
                    }
                    if (resStatis.backUpBlockSpareNum > 2 && alarmMgr.alarmMap.containsKey(327944)) {// SD卡损坏块
                        alarmMgr.notifyMessage(327944, new Alarm(2));
                    }
                }
            }
            // Normal-file size is derived: stmsize*1024, minus the estimated G size, plus 921,600
            // for each G file and each N file. For stmsize 100000, 2 G and 5 N files: 102,400,000
            // - 18,227,200 + 1,843,200 + 4,608,000 = 90,624,000.
            resStatis.nbSize = jsonObj.optInt("stmsize") * 1024L - resStatis.gWarnSize + (resStatis.gWarnNum * 921600L)
                    + (resStatis.nbNum * 921600L);
            resStatis.playbackSize = jsonObj.optInt("playback_size") * 1024L;// 回放空间
            resStatis.playbackRemainSize = jsonObj.optInt("cycle_record_space") * 1024L;// 循环录制剩余空间
            // Other space is whatever free and playback space do not account for. For example,
            // totals of 1000, 300 free and 600 playback leave 100.
            resStatis.otherSize = resStatis.storeAllSize - resStatis.freeSize - resStatis.playbackSize;// 其他空间大小
            // Branches on storeAllSize. A positive value stamps lastUpdateTime and sends Alarm(2)
            // for 327937 or 327938 if held. Zero posts 327937 with Alarm(1) only when not already
            // held, first sending Alarm(2) for a held 327938. -1024 (sdcapacity -1) does the same
            // with the two codes swapped. The map checks keep repeated polls from posting the same
            // alarm again.
            if (resStatis.storeAllSize > 0) {
                resStatis.lastUpdateTime = System.currentTimeMillis();
                if (alarmMgr.alarmMap.containsKey(327937)) {
                    alarmMgr.notifyMessage(327937, new Alarm(2));
                }
                if (alarmMgr.alarmMap.containsKey(327938)) {
                    alarmMgr.notifyMessage(327938, new Alarm(2));
                }
            } else if(resStatis.storeAllSize == 0 && !alarmMgr.alarmMap.containsKey(327937)) {
                if (alarmMgr.alarmMap.containsKey(327938)) {
                    alarmMgr.notifyMessage(327938, new Alarm(2));
                }
                alarmMgr.notifyMessage(327937, new Alarm(1));
            } else if (resStatis.storeAllSize == -1024 && !alarmMgr.alarmMap.containsKey(327938)) {
                if (alarmMgr.alarmMap.containsKey(327937)) {
                    alarmMgr.notifyMessage(327937, new Alarm(2));
                }
                alarmMgr.notifyMessage(327938, new Alarm(1));
            }

        }
    }

    public void handlerWifiCapacity(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObj = ((JsonRspMsg) msg).jsonRstData;
            ((Device) msg.device).capacity.wifiMode = JsonUtils.turnString2Int(jsonObj, "wifi", new String[]{"sta", "ap&sta", "na"}, new int[]{1, 2, 0});
            devMgr.devDao.update((Device) msg.device);
        }
    }

    /**
     * 处理设备推送的消息
     * 
     * @param msg
     */
    public void handleDeviceWarningMsg(RspMsg msg) {
        // Forwards the whole msgList array with its Device to the HiCar manager. If msgList is
        // missing or is not an array, getJSONArray throws JSONException, which is logged, and
        // nothing is reported.
        if (msg != null && msg instanceof JsonRspMsg) {
            JSONObject jsonObj = ((JsonRspMsg) msg).jsonRstData;
            JSONArray msgLists;
            try {
                msgLists = jsonObj.getJSONArray("msgList");
                HicarSdkMgr.getInstance().reportDeviceMsg(msgLists,(Device) msg.device);
            } catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }
    
    /**
     * Hands each eventList entry to the statistics manager one at a time, with the service
     * context. optJSONObject returns null for an entry that is not an object, and that null is
     * passed on as it is.
     */
    public void handleDeviceBiMsg(RspMsg msg) {
        if (msg != null && msg instanceof JsonRspMsg) {
            JSONObject jsonObj = ((JsonRspMsg) msg).jsonRstData;
            JSONArray msgLists;
            try {
                msgLists = jsonObj.getJSONArray("eventList");
                for(int i = 0; i < msgLists.length(); i++){
                    JSONObject biobj = msgLists.optJSONObject(i);
                    StatisticsMgr.getInstance().statisticDeviceEvent(biobj,devMgr.mContext);
                }
            } catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Stores the network type and the two traffic quotas with their used amounts, then saves the
     * device. Absent keys become 0.
     */
    public void handleNetDataInfo(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            Device device = (Device) msg.device;
            device.capacity.networkType = jsonObject.optInt("nettype");
            device.params.dataUnDirectVolume = jsonObject.optInt("totalfreetraffic");
            device.params.dataUnDirectUsed = jsonObject.optInt("usedfreetraffic");
            device.params.dataDirectVolume = jsonObject.optInt("totaldirtraffic");
            device.params.dataDirectUsed = jsonObject.optInt("useddirtraffic");
            devMgr.devDao.update(device);
        }
    }

    /**
     * Copies one trip summary from a pushed payload into the device's singleJourneyDistance and
     * posts it as 17825832 through AppLib's device service. The same object is filled on every
     * push. Missing mileage or averageSpeed gives NaN from optDouble, and missing counts give 0.
     */
    public void handleDriveInfo(Device dev, JSONObject jsonRstData) {
        VLog.v(TAG, "handleDriveInfo;jsonRstData:" + jsonRstData.toString());
        DistanceData.SingleJourneyDistance singleJourneyDistance = dev.singleJourneyDistance;
        int quickAcc = jsonRstData.optInt("quickAcc");
        int nastyBrake = jsonRstData.optInt("nastyBrake");
        int sharpTurn = jsonRstData.optInt("sharpTurn");
        double mileage = jsonRstData.optDouble("mileage");
        double averageSpeed = jsonRstData.optDouble("averageSpeed");
        singleJourneyDistance.duration = jsonRstData.optLong("duration");
        singleJourneyDistance.avgSpeed = averageSpeed;
        singleJourneyDistance.speedUpCount = quickAcc;
        singleJourneyDistance.speedDownCount = nastyBrake;
        singleJourneyDistance.sharpTurnCount = sharpTurn;
        singleJourneyDistance.distance = mileage;
        AppLib.getInstance().devMgr.notifyMessage(17825832, singleJourneyDistance);
    }

    public String handleStopDownload(SendMsg msg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be an Integer. Any other type throws ClassCastException, which the
            // JSONException handler does not catch.
            json.put("type", (Integer) msg.paramObj);
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public Object handleLogonInfoReq(RspMsg msg) {
        // The list capacity of 6 matches the num that handleLogonInfoDetail requests. Any
        // exception, including a missing info array, is swallowed and the records parsed so far
        // are returned. Every path returns the list, so the result is never null.
        List<LogonInfo> logonInfos = new ArrayList<LogonInfo>(6);
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            try {
                JSONArray array = jsonObject.getJSONArray("info");
                int len = array.length();
                if (len <= 0)
                    return logonInfos;
                JSONObject logonobj = null;
                for (int i = 0; i < len; i++) {
                    logonobj = array.getJSONObject(i);
                    LogonInfo info = new LogonInfo();
                    info.devName = logonobj.optString("device_name");
                    info.imei = logonobj.optString("imei");
                    info.logonTime = logonobj.optString("logon_time");
                    info.logonPostion = logonobj.optString("postion");
                    logonInfos.add(info);
                }
            } catch (Exception e) {
            }
        }
        return logonInfos;
    }

    public String handleLogonInfoDetail(SendMsg msg) {
        JSONObject json = new JSONObject();
        try {
            // Asks for six login records, the count handleLogonInfoReq sizes its list for.
            json.put("num", 6);
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handleRouterStatus(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            // Only isauth_valid equal to 1 marks the router authorisation as valid. Any other
            // value, or a missing key, sets it false.
            try {
                ((Device) msg.device).isRouterAuthVaild = jsonObject.optInt("isauth_valid") == 1;
            } catch (Exception e) {
            }
        }
    }

    public void handleS3AuthInfo(RspMsg msg) {
        // A new S3AuthInfo is attached to msg.cusObj on every call. For a non-JSON reply it is
        // attached without any fields read, so callers always find an object in cusObj.
        S3AuthInfo s3Auth = new S3AuthInfo();
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            try {
                s3Auth.bucket = jsonObject.optString("bucket");
                s3Auth.accessKey = jsonObject.optString("access_key");
                s3Auth.secretAccessKey = jsonObject.optString("secret_access_key");
                s3Auth.syncTime = jsonObject.optString("sync_time");
                s3Auth.syncTimeZone = jsonObject.optInt("time_zone");
                s3Auth.syncTimeZoneId = jsonObject.optString("time_zone_id");
            } catch (Exception e) {
            }
        }
        msg.cusObj = s3Auth;
    }

    /**
     * 查询文件大小
     * 
     * @param msg
     */
    public void handleQueryStorageFileSize(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            Device dev = (Device) msg.device;
            try {
                // Uses getLong, so a missing key throws. If photo is missing, singleVideoSize is
                // already set while singleImageSize keeps its old value. Both figures are scaled
                // by 1024, like the other storage sizes.
                dev.resStatis.singleVideoSize = jsonObject.getLong("video") * 1024L;// 事件视频大小
                dev.resStatis.singleImageSize = jsonObject.getLong("photo") * 1024L;// 照片大小
                VLog.i(TAG, "handleQueryStorageFileSize:singleVideoSize"+dev.resStatis.singleVideoSize+"singleImageSize"+dev.resStatis.singleImageSize);
            } catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    public String handleGetSimState(SendMsg msg) {
        JSONObject json = new JSONObject();
        try {
            // Requests the SIM state with from fixed at 0.
            json.put("from", 0);
        } catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    public void handleQueryEventNum(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            Device dev = (Device) msg.device;
            try {
                // getInt throws when num is missing. The exception is logged and iamgeNum keeps
                // its previous value.
                dev.resStatis.iamgeNum = jsonObject.getInt("num");
                VLog.i(TAG, "device.resStatis.iamgeNum"+dev.resStatis.iamgeNum);
            } catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    public String handleStopCamUpVideo(SendMsg msg) {
        // Sends an empty request body.
        return "";
    }

    public void mailCameraPowerOff(Device devBean, JSONObject jsonData) {
        VLog.i(TAG, "mailCameraPowerOff dev = " + (devBean == null ? null : devBean.deviceName));
        if (null != devBean) {
            // Acts only when the device that powered off equals the one currently connected. It is
            // then marked disconnected through devMgr before 262145 is posted with it.
            if(devBean.getCurConnectDev().equals(devBean)){
                devMgr.deviceDisconnected(devBean);
                devMgr.notifyMessage(262145, devBean);
            }
        }
    }

    public void mailCameraMatch(Device devBean, JSONObject jsonData) {
        // Resets matchTime and posts true only when ret is 0. A missing ret also reads as 0
        // through optInt and is posted as true.
        int ret = jsonData.optInt("ret");
        devBean.matchTime = 0;
        devMgr.notifyMessage(262146, ret == 0);
    }

    public void mailCameraBtnBattery(Device devBean, JSONObject jsonData) {
        // Stores the pushed button battery level and posts 262152 with the device.
        devBean.params.btnBattery = jsonData.optInt("button_battery");
        devMgr.notifyMessage(262152, devBean);
    }

    public void mailUpdateStatusChange(Device devBean, JSONObject jsonData) {
        // A missing is_neeed_update gives -1, the same default that parseBaseInfo uses for devices
        // that are not older models.
        int status = jsonData.optInt("is_neeed_update", -1);
        devBean.updateStatus = status;
        devMgr.notifyMessage(262147, devBean);
    }

    public void mailSetRouterRsp(Device devBean, JSONObject jsonData) {
        // Collapses ret to 0 or -1. A ret of 0 stays 0; any other value, or a missing key (default
        // -1), gives -1.
        int status = jsonData.optInt("ret", -1);
        devMgr.notifyMessage(262914, status == 0 ? 0 : -1);
    }

    public void mailUpdateFailedRsp(Device devBean, JSONObject jsonData) {
        // Posts ret unchanged, or -1 when it is absent.
        int status = jsonData.optInt("ret", -1);
        devMgr.notifyMessage(263681, status);
    }

    public void mailRecordStatusRsp(Device devBean, JSONObject jsonData)
    {
        // record_status is compared with "on" through JsonUtils.turn2Boolean, and the result
        // chooses between started and stoped on recordInfo.
        boolean isRecord = JsonUtils.turn2Boolean(jsonData, "record_status", "on");
        if(isRecord)
            devBean.recordInfo.started();
        else
            devBean.recordInfo.stoped();
    }
    
    public void mailTrackInfoRsp(Device devBean, JSONObject jsonData)
    {
        // avg_speed is multiplied by 3600 in long arithmetic, so 5 becomes 18000. Listeners on
        // 265217 receive null and read the values from the device.
        devBean.avgSpeed = jsonData.optInt("avg_speed") * 3600L;
        devBean.totalTime = jsonData.optLong("total_time");
        devBean.totalMileage = jsonData.optLong("total_mileage");
        devMgr.notifyMessage(265217, null);
    }
    
    public void handleQueryTrackInfo(RspMsg rsp){
        // Same parsing as mailTrackInfoRsp, but for a query reply. The JsonRspMsg cast is
        // unchecked.
        JSONObject jsonData = ((JsonRspMsg)rsp).jsonRstData;
        Device devBean = (Device)rsp.device;
        devBean.avgSpeed = jsonData.optInt("avg_speed") * 3600L;
        devBean.totalTime = jsonData.optLong("total_time");
        devBean.totalMileage = jsonData.optLong("total_mileage");
        devMgr.notifyMessage(265217, null);
    }

    public void mailEDogStatusChanged(Device devBean, JSONObject jsonData) {
        devBean.eDogStatus = jsonData.optInt("edog_status");// 默认0
        // Posts 262150 with the device after storing the pushed status.
        devMgr.notifyMessage(262150, devBean);
    }
    
    public void handle4gMoudleStatusChange(RspMsg msg){
    }

    public void mailDevOnlineChanged(Device devBean, JSONObject jsonData) {
        JsonRspMsg jsonRspMsg = new JsonRspMsg();
        jsonRspMsg.jsonRstData = jsonData;
        jsonRspMsg.device = devBean;
    }

    public void mailPostCamOnlineChanged(Device devBean, JSONObject jsonData) {
        JsonRspMsg jsonRspMsg = new JsonRspMsg();
        jsonRspMsg.jsonRstData = jsonData;
        jsonRspMsg.device = devBean;
    }

    public void mailCallRequest(Device devBean, JSONObject jsonData) {
    }

    public String handleResponeCallRequest(SendMsg msg) {
        // paramObj is sent unchanged and must already be a String.
        return (String) msg.paramObj;
    }

    public String handleSetDevUuid(SendMsg msg) {
        String uuid = (String) msg.paramObj;
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            // matchid is the current hour and day of month as HHdd in the default zone. For
            // example, 14:00 on the 5th gives "1405".
            json.put("matchid", new SimpleDateFormat("HHdd").format(new Date()));
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handlerVodStatusInfo(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            // Passes the reply payload to mailShareState, the same method that handles pushes.
            mailShareState((Device) msg.device, jsonObject);
        }
    }

    public void handlerGpsAndGsensorRefresh(RspMsg msg) {
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            Device dev = (Device) msg.device;
            // A missing refresh interval defaults to 1. The values are saved through devDao
            // immediately.
            dev.gpsRefreshTime = jsonObject.optInt("gpsrefresh", 1);
            dev.gsensorRefreshTime = jsonObject.optInt("gsensorrefresh", 1);
            VLog.v(TAG, "handlerGpsAndGsensorRefresh:" + dev.gpsRefreshTime + " " + dev.gsensorRefreshTime);
            devMgr.devDao.update(dev);
        }
    }

    public void mailCallIntoAlbum(Device dev, JSONObject jsonRstData) {
        // Posts 143414 with 1 only when Into_Album is exactly 1. Other values post nothing.
        if (jsonRstData.optInt("Into_Album") == 1) {
            AppLib.getInstance().devMgr.notifyMessage(143414, 1);
        }
    }

    public void mailShareState(Device dev, JSONObject jsonRstData){

    }
    
    public void handlerDevTestDate(RspMsg msg){
       
    }
    
    public void handleDevParkingEventList(RspMsg msg){
        
    }
    
    public void handleDevIsConnectAccStatus(RspMsg msg){
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            ((Device)msg.device).isConnectACC = "on".equals(jsonObject.optString("connetc_acc_status"));
        }
    }
    
    public void handleDevAuthentication(RspMsg msg){
        if (msg instanceof JsonRspMsg) {
            JSONObject jsonObject = ((JsonRspMsg) msg).jsonRstData;
            ((Device)msg.device).pin = AESCrypt.encrypt(jsonObject.optString("pin"));
        }
    }

    public String handleAuthentication(){
        // Builds the request for the device that is currently connected, not for a device passed
        // in. getCurConnectDev must return a device with a stored pin.
        JSONObject json = new JSONObject();
        try {
            json.put("imei", AppLib.getInstance().phoneMgr.getImei());
            json.put("pin", AESCrypt.decrypt(AppLib.getInstance().devMgr.getCurConnectDev().getPin()));
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handleQueryWifiSsidAndPassword(RspMsg msg){
    }
    
    public void handleQueryARState(RspMsg msg){
        
    }
    
    public void handleSimStateInfo(RspMsg msg) {
    }
    
    public void handleSimPauseState(RspMsg msg){
        
    }

    public void mailARStateChange(Device dev, JSONObject jsonRstData){
        
    }
    
    public void mailBindWifiResult(Device dev, JSONObject jsonRstData){
        // ret 0 means bound, and only then is the Wi-Fi network info requested. Any other ret
        // triggers nothing.
        boolean isBound = jsonRstData.optInt("ret") == 0;
        if(isBound){//绑定成功之后取Wi-Fi名称
            devMgr.getWifiNetWorkInfo(dev);
        }
    }
    
    public void mailBindWifiBegin(Device dev, JSONObject jsonRstData){
        // relationship "slave" maps to true and "master" to false. The result is posted as 265473.
        boolean isSlave = JsonUtils.turnString2Boolean(jsonRstData,"relationship",new String[]{"master", "slave"}, new boolean[]{false, true});
        devMgr.notifyMessage(265473, isSlave);
    }
    
    public void mailWifiChangeSta(Device dev, JSONObject jsonRstData){
        VLog.v(TAG,jsonRstData.toString());
        // result defaults to 1 when absent before 17825813 is posted.
        devMgr.notifyMessage(17825813, jsonRstData.optInt("result", 1));
    }
    
    public void handleQueryFlow(RspMsg msg){
        
    }
    public void mail4GWorkingStatusChange(Device dev, JSONObject jsonRstData){
        // Wraps the pushed payload as a JsonRspMsg so that the handler used for query replies also
        // serves this push.
        JsonRspMsg jsonRspMsg = new JsonRspMsg();
        jsonRspMsg.jsonRstData = jsonRstData;
        jsonRspMsg.device = dev;
        handle4gCameraStatusInfo(jsonRspMsg);
    }
    public void mail4gPlugStatusChange(Device dev, JSONObject jsonRstData){
        // Wraps the pushed payload as a JsonRspMsg and hands it to the 4G module handler.
        JsonRspMsg jsonRspMsg = new JsonRspMsg();
        jsonRspMsg.jsonRstData = jsonRstData;
        jsonRspMsg.device = dev;
        handle4gMoudleStatusChange(jsonRspMsg);
    }
    
    public String handleGetBanMaSync(SendMsg msg) {
        // paramObj must be a JSONObject. Its text is the request body.
        return ((JSONObject)msg.paramObj).toString();
    }

    /***
     * 根据容量换算SD卡规格(G)，容量不足规格的80%时返回-1
     * 
     * @param capacity
     * @return
     */
    public int getSdCapacity(int capacity) {
        // Integer division truncates: 30,999,999 gives 30. The bands are 8 to 16 → 16, 17 to 32 →
        // 32, 33 to 64 → 64 and 65 to 128 → 128. Anything below 8 or above 128 leaves -1.
        int capacityG = capacity / 1000 / 1000;
        int specG = -1;
        if (capacityG >= 8 && 16 >= capacityG) {
            specG = 16;
        }
        if (capacityG > 16 && 32 >= capacityG) {
            specG = 32;
        }
        if (capacityG > 32 && 64 >= capacityG) {
            specG = 64;
        }
        if (capacityG > 64 && 128 >= capacityG) {
            specG = 128;
        }
        // Both bounds are in the same unit as the input, which is divided by 1000 twice above.
        // Example: 30,000,000 gives 30, so specG is 32, and 30,000,000 > 25,600,000 returns 32.
        // Input of 7,000,000 leaves specG at -1, and the check then compares against a negative
        // value, so it returns -1 only because the final line does.
        if (capacity > (specG * 1000 * 1000 * 0.8)) {
            return specG;
        }
        return -1;
    }

    public String handleSuperDownload(SendMsg msg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be a Boolean: true sends "on" and false "off". A null value throws
            // when unboxed.
            json.put("switch", (Boolean) msg.paramObj ? "on" : "off");
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public String handleS3AuthSet(SendMsg msg) {
        // Writes the same six keys that handleS3AuthInfo reads, so a device reply fills the same
        // S3AuthInfo fields.
        S3AuthInfo s3auth = (S3AuthInfo) msg.paramObj;
        JSONObject json = new JSONObject();
        try {
            json.put("bucket", s3auth.bucket);
            json.put("access_key", s3auth.accessKey);
            json.put("secret_access_key", s3auth.secretAccessKey);
            json.put("sync_time", s3auth.syncTime);
            json.put("time_zone", s3auth.syncTimeZone);
            json.put("time_zone_id", s3auth.syncTimeZoneId);
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void mailRecordStore(JSONObject jsonRstData) {
        // error 0 posts 327942 with Alarm(2), and 1 posts it with Alarm(1). A missing key reads as
        // 0. Any other value posts nothing.
        int status = jsonRstData.optInt("error");
        if (status == 0) {
            AppLib.getInstance().alarmMgr.notifyMessage(327942, new Alarm(2));
        } else if (status == 1) {
            AppLib.getInstance().alarmMgr.notifyMessage(327942, new Alarm(1));
        }
    }

    private void deleteAllNoneDownloadFile(final Device device) {
        // 在单独线程中清除设备文件
        new VRunnable("delele_file") {
            @Override
            public void vrun() {
                AppLib.getInstance().localResMgr.delAllDeviceFile(device);
            }
        }.start();
    }

    public void mailSDcardWarn(Device dev, JSONObject jsonRstData) {
        // 解析SD卡状态信息
        int status = jsonRstData.optInt("error");
        AlarmService alarmMgr = AppLib.getInstance().alarmMgr;
        // 清掉上次sd卡状态报警
        alarmMgr.cleanWarnByModeKey(1281);
        if (status != 7) {
            dev.sdcardState = status;
        }
        if (status == 1) {
            alarmMgr.notifyMessage(327939, new Alarm(1));
        } else if (status == 2) {
            // Code 2 ends formatting, posts 327937 and clears playback lists for the device and
            // any hard-associated devices. It then sets fault type 1 unless type 2 is already set,
            // the same rule parseBaseInfo follows.
            dev.resStatis.isSDcardFormating = false;
            alarmMgr.notifyMessage(327937, new Alarm(1));
            AppLib.getInstance().liveMgr.cleanPlaybackList(dev);
            if (dev.isAssociateByHard() && dev.associationdevList != null) {
                for (Device asdev : dev.associationdevList) {
                    AppLib.getInstance().liveMgr.cleanPlaybackList(asdev);
                }
            }
            int faultType = CommonUtil.getFaultMessage(dev);
            if (faultType != 2) {
                CommonUtil.setFaultMessage(dev, 1);
                AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(1));
            }
        } else if (status == 3) {
            alarmMgr.notifyMessage(327940, new Alarm(1));
        } else if (status == 4) {
            // Code 4 posts 327936 with Alarm(2), queries playback again and refreshes downloads
            // for the device and its associates, and resets fault type 1 to 0.
            alarmMgr.notifyMessage(327936, new Alarm(2));
            AppLib.getInstance().liveMgr.queryPlaybackList(dev);
            AppLib.getInstance().localResMgr.downMgr.update(dev);
            if (dev.isAssociateByHard() && dev.associationdevList != null) {
                for (Device asdev : dev.associationdevList) {
                    AppLib.getInstance().liveMgr.queryPlaybackList(asdev);
                    AppLib.getInstance().localResMgr.downMgr.update(asdev);
                }
            }
            int faultType = CommonUtil.getFaultMessage(dev);
            if (faultType == 1) {
                CommonUtil.setFaultMessage(dev, 0);
                AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(2));
            }
        } else if (status == 5) {
            // Code 5 ends formatting, posts 263171 and resets each device through doAfterFormat.
            // Background deletion is started only for the main device.
            dev.resStatis.isSDcardFormating = false;
            alarmMgr.notifyMessage(327936, new Alarm(2));
            devMgr.notifyMessage(263171, dev);
            this.doAfterFormat(dev);
            if (dev.isAssociateByHard() && dev.associationdevList != null) {
                for (Device asdev : dev.associationdevList) {
                    this.doAfterFormat(asdev);
                }
            }
            // 格式化sd,清除未下载文件
            this.deleteAllNoneDownloadFile(dev);
        } else if (status == 6) {
            // Codes 6 and 7 both end formatting and post 263170. Code 6 also posts 327941 and
            // clears thumbnails; code 7 does neither and leaves sdcardState as it was.
            dev.resStatis.isSDcardFormating = false;
            devMgr.notifyMessage(263170, dev);
            alarmMgr.notifyMessage(327941, new Alarm(1));
            AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).clearThumb(true);
            if (dev.isAssociateByHard() && dev.associationdevList != null) {
                for (Device asdev : dev.associationdevList) {
                    AppLib.getInstance().liveMgr.getDevPlaybackMgr(asdev).clearThumb(true);
                }
            }
        } else if (status == 7) {
            dev.resStatis.isSDcardFormating = false;
            devMgr.notifyMessage(263170, dev);
        }else if(status == 8){
            // Codes 8, 9 and 10 only post 327941, 327943 and 327944 with Alarm(1).
            // handlerRemoteStorageStatis later sends Alarm(2) for 327943 and 327944 once its
            // thresholds are passed.
            alarmMgr.notifyMessage(327941, new Alarm(1));
        }else if(status == 9){
            alarmMgr.notifyMessage(327943, new Alarm(1));
        }else if(status == 10){
            alarmMgr.notifyMessage(327944, new Alarm(1));
        }
    }

    private void doAfterFormat(Device dev) {
        // Clears cached playback and thumbnails, and zeroes iamgeNum only in the new statistics
        // mode. It then blanks eDogVersion before saving, so the empty version is stored until
        // parseBaseInfo reads it again.
        AppLib.getInstance().liveMgr.cleanPlaybackList(dev);

        AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).clearThumb(true);
        if(dev.resStatis.isUseNewStatis){
            dev.resStatis.iamgeNum = 0;
        }
        dev.eDogVersion = "";
        // 修改数据库
         devMgr.devDao.update(dev);
    }
}
