/*
 * Handles device traffic for the messaging layer in three ways: it builds the payload string of
 * outgoing commands, parses synchronous responses and reacts to pushed mail messages.
 * getSendCmdDetail turns an AbsApi and a SendMsg into the text to send. handleSynMsg drops any
 * response with a non-zero faultNo and otherwise picks a parser by the AbsApi ordinal.
 * handleMailMsg picks a handler by the VYMailMsg constant. Nearly all real work is done in
 * DeviceMsgHandlerHepler; event lists go to the app's local resource manager and warning reports
 * go to HicarSdkMgr.
 */
package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.hicar.HicarSdkMgr;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备消息处理器
 */
public class DeviceMsgHandler implements IMsgHandler {
	private static final String TAG = "DeviceMsgHandler";
	
	/**
	 * One helper per handler, used by all three dispatch methods.
	 */
	private DeviceMsgHandlerHepler helper = new DeviceMsgHandlerHepler();

	@Override
	public String getRealCmd(AbsApi apiType) {
		// The command name sent is the AbsApi's cmdName, unchanged.
		return apiType.cmdName;
	}

	@Override
	public String getSendCmdDetail(AbsApi apiType, SendMsg sendMsg) {
		// An API with no case below sends this empty payload.
		String pushMsg = "";
		switch (apiType) {
		case DEV_LOGIN_MODIFY_AUTH_USER:
		case DEV_LOGIN_MODIFY_AUTH_PWD:
			// 修改登录用户名或密码
			pushMsg = sendMsg.paramObj.toString();
			break;
		case DEV_LOGIN_AUTH:
			// 登陆信息
			pushMsg = helper.buildLoginParam(sendMsg);
			break;
		// These APIs send the caller's paramObj through toString as it is, so the caller must set
		// a non-null paramObj already in the device's format.
		case RES_FILE_DELETE:
		case DEV_PREVIEW_STATUS:
		case DEV_GET_EQUIPFMAUDIOLOOP:
		    pushMsg = sendMsg.paramObj.toString();
		    break;
		case DEV_DEVICE_WARNING_MSG_CLEAR:
		    pushMsg = sendMsg.paramObj.toString();
		    break;
		case DEV_DEVICE_BI_MSG_CLEAR:
		    pushMsg= sendMsg.paramObj.toString();
		    break;
		// The time-sync and authentication payloads are built without any SendMsg input.
		case DEV_SET_DATE:
			// 设置时间
			pushMsg = helper.buildTimeSyncParam();
			break;
		case DEV_AUTHENTICATION:
			// 设备校验，认证相关
			pushMsg = helper.handleAuthentication();
			break;
		case DEV_GENERAL_SAVE_PARAM:
			// 新增和修改相机参数
			pushMsg = helper.handleSaveCameraParam(sendMsg);
			break;
		case DEV_GENERAL_QUERY_PARAM:
			// 查询相机参数
			pushMsg = helper.handleQueryCameraParam(sendMsg);
			break;
		case DEV_SPERAKER_TURN:
			// 关闭或者打开语音播报
			pushMsg = helper.handleVoiceParam(sendMsg);
			break;
		case DEV_SEND_MD5_CODE:
			//发送md5码
			pushMsg = helper.handleMD5Code(sendMsg);
			break;
		case DEV_SEND_SET_UPD_INFO:
			//设置升级信息
			pushMsg = helper.handleUpdateInfo(sendMsg);
			break;
		case DEV_SEND_MD5_CODE_FOR_DEPART:
			//发送部分md5码
			pushMsg = helper.handlePartMD5Code(sendMsg);
			break;
		case DEV_SEND_PHONE_IMEI:
			//手机imei码
			pushMsg = helper.handlePhoneImei(sendMsg);
			break;
		case DEV_SEND_LOGON_INFO:
			//发送日志基础信息
			pushMsg = helper.handleSendLogonInfo(sendMsg);
			break;
		case DEV_QUERY_RUN_TIME:
			//查询设备的运行时间
			pushMsg = helper.handleQueryRunTime(sendMsg);
			break;
		case DEV_GetLogonInfo:
			//要求获取设备模块的日志信息
			pushMsg = helper.handleLogonInfoDetail(sendMsg);
			break;
		case DEV_SUPER_DOWNLOAD:
			pushMsg = helper.handleSuperDownload(sendMsg);
			break;
		case DEV_S3_BUCKET_AUTH_SET:
			//s3桶授权
			pushMsg = helper.handleS3AuthSet(sendMsg);
			break;
		case DEV_SET_UUID:
			pushMsg = helper.handleSetDevUuid(sendMsg);
			break;
		case DEV_OPR_CALLREQUEST_ACTION:
			pushMsg = helper.handleResponeCallRequest(sendMsg);
			break;
		case DEV_GET_SIM_STATE:
			pushMsg = helper.handleGetSimState(sendMsg);
			break;
		case DEV_GET_BANMASYNC:
			pushMsg = helper.handleGetBanMaSync(sendMsg);
			break;
		default:
			break;
		}
		return pushMsg;
	}

	@Override
	public void handleSynMsg(AbsApi apiType, RspMsg rspMsg) {
		// Any non-zero faultNo ends handling here: it is logged and no parser runs.
		if (rspMsg.faultNo != 0) {
            VLog.w(TAG, "faultNo:" + rspMsg.faultNo);
            return;
        }
		// 按AbsApi枚举序号分发
		switch (apiType.ordinal()) {
		// The cases are ordinal numbers, so adding, removing or reordering AbsApi constants
		// changes which parser runs for which API; ordinals not listed are ignored.
		case 1:
			helper.parseDeviceInfo(rspMsg);
			break;
		case 5:
			helper.parseSession(rspMsg);
			break;
		case 6:
			helper.handleDevAuthentication(rspMsg);
			break;
		case 11:
			helper.parseBaseInfo(rspMsg);
			break;
		case 25:
			helper.parseVersionInfo(rspMsg);
			break;
		case 26:
			helper.parseHicarVersion(rspMsg);
			break;
		case 27:
			// Ordinals 27 and 28 both go to handleEventList and differ only in the flag, false for
			// 27 and true for 28.
			AppLib.getInstance().localResMgr.handleEventList(rspMsg, false);
			break;
		case 28:
			AppLib.getInstance().localResMgr.handleEventList(rspMsg, true);
			break;
		case 12:
			helper.parseDeviceBitrate(rspMsg);
			break;
		case 13:
			helper.handleModuleStateInfo(rspMsg);
			break;
		case 36:
			//查询设备的运行时间
			helper.handleQueryRunTimeRes(rspMsg);
			break;
		case 39:
			// The only case that stores a result in rspMsg.cusObj, for the caller to read after
			// this returns.
			rspMsg.cusObj = helper.handleLogonInfoReq(rspMsg);
			break;
		case 65:
			//sim网络切换
			helper.handleSimStateInfo(rspMsg);
			break;
		case 68:
			helper.handleSimPauseState(rspMsg);
			break;
		case 37:
			helper.handleQueryTrackInfo(rspMsg);
			break;
		case 8:
			helper.handleRouterStatus(rspMsg);
			break;
		case 56:
			helper.handleS3AuthInfo(rspMsg);
			break;
		case 51:
			helper.handlerRemoteStorageStatis(rspMsg);
			break;
		case 62:
		    helper.handlerWifiCapacity(rspMsg);
		    break;
		case 71:
		    helper.handlerVodStatusInfo(rspMsg);
		    break;
		case 84:
		    helper.handlerGpsAndGsensorRefresh(rspMsg);
		    break;
		case 70:
		    helper.handlerDevTestDate(rspMsg);
		    break;
		case 74:
		    helper.handleNetDataInfo(rspMsg);
		    break;
		case 66:
			helper.handle4gCameraStatusInfo(rspMsg);
			break;
		case 69:
			helper.handleQueryFlow(rspMsg);
			break;
		case 82:
		    helper.handleQueryStorageFileSize(rspMsg);
		    break;
		case 85:
		    helper.handleQueryWifiSsidAndPassword(rspMsg);
		    break;
		case 88:
			helper.handleQueryARState(rspMsg);
			break;
		case 83:
		    helper.handleQueryEventNum(rspMsg);
		    break;
		case 75:
            helper.handleDevParkingEventList(rspMsg);
		    break;
		case 76:
		    helper.handleDeviceWarningMsg(rspMsg);
		    break;
		case 78:
		    helper.handleDeviceBiMsg(rspMsg);
		    break;
		case 81:
		    helper.handleDevIsConnectAccStatus(rspMsg);
		    break;
		default:
			break;
		}
	}

	@Override
	public void handleMailMsg(Device dev, Object mailMsg, JSONObject jsonObj) {
		// The cast needs a VYMailMsg: any other object throws ClassCastException, and null throws
		// NullPointerException when the switch reads it.
		switch ((VYMailMsg) mailMsg) {
		case MSG_TopvdnStatus:
			// 聚合共享状态
			helper.mailShareState(dev, jsonObj);
			break;
		case MSG_CallTopVdnMedia:
			// 申请回调服务找媒体
			helper.mailCallRequest(dev, jsonObj);
			break;
		case MSG_IntoAlbum:
			// 进入相册
			helper.mailCallIntoAlbum(dev, jsonObj);
			break;
		case MSG_MMCWarning:
			// 检测到sd卡状态
			helper.mailSDcardWarn(dev, jsonObj);
			break;
		// Unlike the other cases, this one gives the helper only the JSON and not the device.
		case MSG_RecordSizeWarning:
			// 检测到存储空间状态
			helper.mailRecordStore(jsonObj);
			break;
		case MSG_Report_Warning:
			// 上报报警提示
			JSONArray arry = new JSONArray();
			arry.put(jsonObj);
			HicarSdkMgr.getInstance().reportDeviceMsg(arry, dev);
			break;
		case MSG_PowerDown:
			// 检测到设备断电
			helper.mailCameraPowerOff(dev, jsonObj);
			break;
		case MSG_ButtonMatch:
			// 检测配对按钮
			helper.mailCameraMatch(dev, jsonObj);
			break;
		case MSG_ButtonBattery:
			// 检测到按钮电量变化
			helper.mailCameraBtnBattery(dev, jsonObj);
			break;
		case MSG_CameraNeedUpdate:
			// 检测到设备需要升级
			helper.mailUpdateStatusChange(dev,jsonObj);
			break;
		case MSG_UpdateFailed:
			// 设备升级失败
			helper.mailUpdateFailedRsp(dev,jsonObj);
			break;
		case MSG_SetRouterAuth:
			// 修改路由器认证信息
			helper.mailSetRouterRsp(dev, jsonObj);
			break;
		case MSG_RecordStatusChanged:
			//录像状态改变消息
			helper.mailRecordStatusRsp(dev,jsonObj);
			break;
		case MSG_EDogStatusChanged:
			//电子狗状态改变消息
			helper.mailEDogStatusChanged(dev,jsonObj);
			break;
		case MSG_OtherWifiStateChanged:
			//其他设备WiFi状态改变
			helper.mailDevOnlineChanged(dev,jsonObj);
			break;
		case MSG_BindWifiResult:
			//绑定wifi结果
			helper.mailBindWifiResult(dev,jsonObj);
			break;
		case MSG_BindWifiBegin:
			//开始绑定wifi
			helper.mailBindWifiBegin(dev,jsonObj);
			break;
		case MSG_TrackInfoChanged:
			//轨迹状态改变消息
			helper.mailTrackInfoRsp(dev,jsonObj);
			break;
		case MSG_ModuleState:
			//模块状态改变
			helper.updateModuleState(dev,jsonObj);
			break;
		case MSG_RearCamStateChanged:
			//后视摄像头状态改变
			helper.mailPostCamOnlineChanged(dev,jsonObj);
			break;
		case MSG_WiFi_To_Sta:
			//wifi转sta
			helper.mailWifiChangeSta(dev,jsonObj);
			break;
		case MSG_4GStatusChange:
			helper.mail4GWorkingStatusChange(dev,jsonObj);
			break;
		case MSG_4GPlugStatus:
			helper.mail4gPlugStatusChange(dev,jsonObj);
			break;
		case MSG_AR_State_Change:
		    helper.mailARStateChange(dev, jsonObj);
		    break;
		case MSG_SimState_Change:
		    helper.handle4GIccidState(dev,jsonObj);
			break;
		case MSG_DriveInfo:
			helper.handleDriveInfo(dev, jsonObj);
		    break;

		// Mail messages without a case are ignored.
		default:
			break;
		}
	}
}
