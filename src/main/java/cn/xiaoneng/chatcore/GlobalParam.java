/*
 * Holds the SDK's global state in one lazily created instance: site and app keys, the client,
 * machine and device ids derived from them, the logged-in user's ids, name and level, the network
 * type, and server addresses cached per site. initParams runs first and reads _appContext, which
 * it never sets itself. loginParams then builds the user fields from _siteid, _machineid and
 * _model, stores the uid in shared preferences and opens a database named after that uid through
 * initCurrentUsersDB. The private check and make helpers clear the *Islegal flags and report codes
 * to the listener, and the public entry points turn those flags into numeric results.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.db.DatabaseOpenHelper;
import cn.xiaoneng.store.XNChatCoreUtils;
import cn.xiaoneng.store.XNDbRAWHelper;
import cn.xiaoneng.utils.MyUtil;
import cn.xiaoneng.utils.TransferActionData;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNSPHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalParam {
    private static GlobalParam _globalParam = null;
 
    /**
     * Creates the instance on the first call, and every later call returns that same object, so
     * each field below acts as process-wide state.
     */
    public static GlobalParam getInstance() {
        if (_globalParam == null) {
        	_globalParam = new GlobalParam();
        }
        return _globalParam;
    }
    
	
	/**
	 * Keyed by siteid and filled by saveServers; getServersFromMap ignores an entry once it is
	 * MAX_SERVERURL_TIMEOUT old, but never removes it.
	 */
	private Map<String, ServersURL> _serversURLmap = new HashMap<>();
	public boolean _initSDK = false;
	public boolean _getSeversSuccess = true;
	
	public String _siteid = null;
	public String _appkey = null;
	public boolean _appKeyValid = true;
	public String _clientid = null;
	public String _machineid = null;
	public String _device = null;
	
	public String _uid = null;
	public String _suid = null;
	public String _uname = null;
	public int _userlevel = 0;		
	
	public int _netType = 0;
	public String _version = null;
	public String _trailsessionid = null;
		
	public String _flashserverfromweb = null;
	public long _servertimecorrect = 0;//与服务器本地时间差
 		
	/**
	 * Values returned by updateNetType; any connected network that is neither WIFI nor MOBILE also
	 * counts as NETTYPE_NONE.
	 */
	public static final int NETTYPE_NONE = 0;
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_MOBILE = 2;
		
	/**
	 * getTrailSessionid keeps returning the same id until more than this span has passed since it
	 * was created.
	 */
	private static final long MAX_TRAIL_SESSION_TIMEOUT = 86400000;//24*60*60*1000
	private static final long MAX_SERVERURL_TIMEOUT = 900000;//15*60*1000
	/**
	 * The start time of the current trail session in milliseconds, which is also the id itself; 0
	 * means no session yet, so the next getTrailSessionid starts one.
	 */
	private long _lastTrailSession = 0;
    
	//db 
    private DatabaseOpenHelper creatDb = null;
    /**
     * Null until the first initCurrentUsersDB, which replaces it on each login; while it is
     * non-null, the next initCurrentUsersDB closes the open database first.
     */
    public XNDbRAWHelper readOrWriteDb = null;
	public Context _appContext = null;
	
	/**
	 * Maps a local file path to its message; setPostFileHistory refuses blank paths and null
	 * messages, so a blank lookup never matches.
	 */
	private Map<String,BaseMessage> _postfilehistory = new HashMap<>();
		
	/**
	 * Loaded once from shared preferences by getXNSDKconfigs; once it is non-empty it is returned
	 * as is and never reread.
	 */
	private Map<String,String> _xnconfigmap = new HashMap<>();
	
	public ServersURL _initServers = null;
		
	/**
	 * Set back to true at the start of initParams or loginParams and cleared only by the check and
	 * make helpers; the entry points read them after all steps to pick a return code.
	 */
	public boolean _siteidIslegal = true;
	public boolean _sdkkeyIslegal = true;
	public boolean _uidIslegal = true;
	public boolean _unameIslegal = true;
	public boolean _ulevelIslegal = true;
	
	/**
	 * Switched to "1" whenever getTrailSessionid starts a new session; nothing here resets it.
	 */
	public String _log = "0";
	
	public int _model = 0;	//模式, 0=SDK开发模式, 1=APP模式
	public int _servertype = 0;	//服务器, 0:online, 1:rd, 2:test
	
	public TransferActionData _transferActionData = null;	//转接数据
	
	private XNSDKCoreListener _xnSDKCoreListener;
	public boolean _togetunreadmsgfromtrailserver = true;  //是否获取离线消息
	public int _togetunreadmsgtimes = 0; //获取离线消息次数
	/**
	 * Sent as the issingle parameter of the chat request URL built by getKefuURL.
	 */
	public int _issingle= 0;
	public boolean isShowCard = false;

	/**
	 * Returns 0 on success, 201 for a blank siteid, 202 for a blank appkey, and 203 if any step
	 * throws; siteid is checked first, so when both are blank the result is 201. Values are stored
	 * and the ids derived even when a check fails.
	 */
	public int initParams(String siteid, String appkey, int model, int servertype) {
		try {
			//参数设置
			XNLOG.i(new String[]{"initParams siteid:", siteid, "appkey:", appkey});
			
			// Resetting here stops a failure from an earlier call leaking into this result.
			_siteidIslegal = true;
			_sdkkeyIslegal = true;

			// _xnSDKCoreListener is set only in loginParams, so before any login a blank value is
			// reported only through the return code, not through onError.
			checkSiteid(siteid);
			checkAppkey(appkey);
			
			//原始值
			_siteid = siteid;
			_appkey = appkey;
			_model = model;
			_servertype = servertype;
			getFlashServerURL(siteid);
			//业务数据
			_clientid = MyUtil.makeClientid(_appContext, null, _model);
			_machineid = MyUtil.makeMachineId(_appContext, null);
			_device = makeDevice();
			_version = XNSDKVersion.XNSDK_VERSION;
			_netType = updateNetType();	
            
			XNLOG.i(new String[]{"initParams result clientid:" + _clientid + ",machineid:" + _machineid + ",device:" + _device
				+ ",version:" + _version + ",nettype:" + _netType});
 		
            if (!_siteidIslegal) {
            	return 201;
            }
            
            if (!_sdkkeyIslegal) {
            	return 202;
            }
            
			return 0;
		} catch (Exception ex) {
			XNLOG.e(new String[]{"Exception initParams:", ex.toString()});
			return 203;
		}
	}
												
	/**
	 * Returns 401, 402 or 403 for an invalid uid, name or level, checked in that order, and 404 if
	 * any step throws. The listener is stored before the make helpers run so that they can report
	 * to it.
	 */
	public int loginParams(String shortuid, String uname, int userlevel, XNSDKCoreListener xnSDKCoreListener) {
		try {
			_uidIslegal = true;
			_unameIslegal = true;
			_ulevelIslegal = true;
			XNLOG.i(new String[]{"login,shortuid:", shortuid, "uname", uname});

			_xnSDKCoreListener = xnSDKCoreListener;
			
			// 1.设置uid  shortuid是相对原始值 siteid_ISME9754_shortuid
			if(_model == 0){
				_uid = makeLongUid(_siteid, shortuid, _machineid);
			}
			if(_model == 1){
				_uid = shortuid;
			}
			// In APP mode a uid without the marker comes back unchanged from makeShortUid.
			_suid = makeShortUid(_uid);
 
			// 2.设置uname
			_uname = makeUsername(uname);  

			// 3.设置ulevel
			_userlevel = makeUserlevel(userlevel);
			
 			//4.存储到sp
 			XNSPHelper sp = new XNSPHelper(_appContext, getXNSDKconfigs().get("xn_spname"));
 	        sp.putValue("uid", GlobalParam.getInstance()._uid);
 	        
 	        //5.初始化数据库
			initCurrentUsersDB(null);
			
			// 6.存储基础信息到DB
			JSONObject basicinfojson = new JSONObject();
			// A JSON error is only printed, and the record is still stored with the keys added
			// before the failure.
			try {
				basicinfojson.put("siteid", GlobalParam.getInstance()._siteid);
				basicinfojson.put("appkey", GlobalParam.getInstance()._appkey);
				basicinfojson.put("model", GlobalParam.getInstance()._model);
				basicinfojson.put("servertype", GlobalParam.getInstance()._servertype);
				
				basicinfojson.put("uid", GlobalParam.getInstance()._uid);
				basicinfojson.put("uname", GlobalParam.getInstance()._uname);
				basicinfojson.put("suid", GlobalParam.getInstance()._suid);
				basicinfojson.put("userlevel", GlobalParam.getInstance()._userlevel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			XNLOG.e(new String[]{"loginParams addBasicInfo 2DB basicinfojson.toString():",basicinfojson.toString()});
			// This writes through the helper built by initCurrentUsersDB; if that step failed
			// before assigning one on a first login, this call throws and the result is 404.
			readOrWriteDb.addBasicInfo(basicinfojson.toString());		
			
            // The basic info is already stored by this point even when a check failed.
            if (!_uidIslegal) {
            	return 401;
            }
            
            if (!_unameIslegal) {
            	return 402;
            }
            
            if (!_ulevelIslegal) {
            	return 403;
            }
            
			return 0;
		} catch (Exception ex) {
			XNLOG.e(new String[]{"Exception loginParams:",ex.toString()});
			return 404;
		}
	}
    
    /**
     * Only APP mode with a non-blank visitorid gets a table of its own; every other case shares
     * listMsg.
     */
    public String getTableName(String visitorid) {
    	if (_model == 0) {
    		return "listMsg";
    	}else if(_model == 1) {
    		if (visitorid != null && visitorid.trim().length() != 0) {
    			return MyUtil.makeGuestTableName(visitorid);
    		}
    		else {
    			return "listMsg";
    		}
    	}else {
    		return "listMsg";
    	}
	}
    
    /**
     * The name is joined into the SQL text as is, so it must be a plain SQL identifier; "if not
     * exists" makes repeated calls harmless.
     */
    public String getDbMSGTableCreateSQL(String msgtablename) {
		return "create table if not exists " + msgtablename + "("
				+ "id integer primary key autoincrement,"
				+ "msgid varchar(50),"
				+ "uid varchar(50),"
				+ "settingid varchar(50),"
				+ "sessionid varchar(50),"
				+ "msgjson varchar(200)," 
				+ "msgtime varchar(20)"
				+ ")";
	}
    
    
	/**
	 * Opens or creates the database named by _uid. Errors are only logged, so readOrWriteDb can
	 * keep its earlier value.
	 */
	public void initCurrentUsersDB(String visitorid) {
		try {
			String msgtablename = getTableName(visitorid);
        	String listMsgSQL = getDbMSGTableCreateSQL(msgtablename);
			String chatSessionsInfoSQL = "create table if not exists chatSessionsInfo"
					+ "("
					+ "id integer primary key autoincrement,"
					+ "settingid varchar(50),"
					+ "chatinfojson varchar(200)"
					+ ")";
			String basicInfoSQL = "create table if not exists basicInfo"
					+ "("
					+ "id integer primary key autoincrement,"
					+ "basicinfojson varchar(200)"
					+ ")";
			String[] sql = { listMsgSQL, chatSessionsInfoSQL, basicInfoSQL };
			String[] tableName = { "basicInfo", "chatSessionsInfo", msgtablename };
			// The version is fixed at 1.
			int databaseVersion = 1; 
			// 首先关闭数据库
			if(readOrWriteDb != null)
			{
				// Closes the previous user's database before a helper for the new uid is built.
				DatabaseManager.getInstance().closeDatabase();
			}	
			// For a file that already exists, all three tables are created here with
			// if-not-exists, so an older file still gains a table it lacks, such as a new guest
			// table. For a new file no SQL runs here, and the statements are only handed to
			// DatabaseOpenHelper.
			boolean dbIsExisted = DatabaseManager.isDatabaseExisted(_appContext, _uid);
			if (dbIsExisted) {
				XNLOG.i(new String[]{"databasetest", "database existed,_uid="+_uid});
				creatDb = new DatabaseOpenHelper(_appContext, _uid, databaseVersion, sql, tableName);
				readOrWriteDb = new XNDbRAWHelper(creatDb);
				SQLiteDatabase db = DatabaseManager.getInstance().writableDatabase();
				db.execSQL(basicInfoSQL);
				db.execSQL(chatSessionsInfoSQL);
				db.execSQL(listMsgSQL);
			} else {
				XNLOG.i(new String[]{"databasetest", "database not existed,_uid="+_uid});
				creatDb = new DatabaseOpenHelper(_appContext, _uid, databaseVersion, sql, tableName);
				readOrWriteDb = new XNDbRAWHelper(creatDb);
			}
		} catch (Exception ex) {
            ex.printStackTrace();
            XNLOG.e(new String[]{"Exception initCurrentUsersDB:",ex.toString()});
		}
	}

	/**
	 * initParams ignores the boolean result and relies on _siteidIslegal instead.
	 */
	private boolean checkSiteid(String siteid) {
		if (siteid == null || siteid.trim().length() == 0) {
			_siteidIslegal = false;
			if (_xnSDKCoreListener != null)
			{
				_xnSDKCoreListener.onError(201);
			}
			return false;
		}
		else {
			return true;
		}
	}
	
	private boolean checkAppkey(String appkey) {
		if (appkey == null || appkey.trim().length() == 0) {
			_sdkkeyIslegal = false;
			if (_xnSDKCoreListener != null)
			{
				_xnSDKCoreListener.onError(202);
			}
			return false;
		}
		else {
			return true;
		}
	}
	
	
	/**
	 * Because the pattern ends in "*", an empty string passes; "user.1@x" passes and "a-b" fails.
	 * A null input throws inside the try and yields false.
	 */
	private Boolean checkUseridValid(String importUid){
		try {
			String regEx = "[a-zA-Z0-9_@.]*";
			return importUid.matches(regEx);
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeLongUid:", ex.toString()});
            return false;
        }	
	}

	private Boolean checkUserNameValid(String importUname){
		try {
			String regEx = "[a-zA-Z0-9_\u4e00-\u9fa5@.\\s]*";  // "\\s"除了中文,数字字母_@ 还兼容空格
			return importUname.matches(regEx);
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeLongUid:", ex.toString()});
            return false;
        }	
	}

	/**
	 * The short part comes from a valid, non-blank shortuid, else machineid, else "guest" plus the
	 * time. It is cut to 21 characters, and since the marker is 10 characters, the 64-character
	 * cap only cuts when siteid is longer than 33 characters.
	 */
	private String makeLongUid(String siteid, String shortuid, String machineid) {
		try {
			
			String lsuid = null;
			
			if(shortuid != null){
				_uidIslegal = checkUseridValid(shortuid);
			}
			
			// An invalid shortuid is dropped, so the uid falls back to machineid while loginParams
			// still returns 401.
			if(!_uidIslegal){
				shortuid = null;
				if (_xnSDKCoreListener != null)
				{
					_xnSDKCoreListener.onError(401);
				}
			}
					
			lsuid = machineid;
			if (shortuid != null && shortuid.trim().length() != 0) {
				lsuid = shortuid;
			}
			if (lsuid == null || lsuid.trim().length() == 0) {
				// The time is appended twice, for example "guest" plus 26 digits from two 13-digit
				// values, and the 21-character cut below keeps "guest" plus the first 16 digits.
				lsuid = "guest" + System.currentTimeMillis()+System.currentTimeMillis();
			}		
			
			// 短uid最多保留21位
			if(lsuid.length()>21){
				lsuid = lsuid.substring(0,21);
			}
			
			String longuid = siteid+"_ISME9754_"+lsuid;
			
			// 保留64位
			if(longuid.length()>64){
				longuid = longuid.substring(0,64);
			}
			
			return longuid;
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeLongUid:", ex.toString()});
            // The fallback skips the 21-character cut and only applies the 64-character cap.
            String longuiddefault = siteid+"_ISME9754_"+"guest"+System.currentTimeMillis()+System.currentTimeMillis();
            // 保留64位
			if(longuiddefault.length()>64){
				longuiddefault = longuiddefault.substring(0,64);
			}
            return longuiddefault;
        }        
	}
	
	// 根据长uid获取短uid
	private String makeShortUid(String longuid) {
		try {
			
			if(longuid == null || longuid.trim().length() ==0){
				longuid = "";
				return longuid;
			}
			
			// An index of 0 or less means the marker is missing or at the very start, and in both
			// cases the whole string is returned, so "_ISME9754_abc" stays as it is.
			int index = longuid.indexOf("_ISME9754_");
			if(index<=0){
				return longuid;
			}
			
			longuid = longuid.substring(index +"_ISME9754_".length());

			return longuid;
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeShortUid:", ex.toString()});
            return longuid;
        }
	}

	/**
	 * Spaces and parentheses become underscores before validation, so "Tom (VIP)" becomes
	 * "Tom__VIP_". A blank name returns "" without changing _unameIslegal.
	 */
	private String makeUsername(String username) {
		try {
			if (username == null || username.trim().length() == 0) {
				return "";
			} else {		
				username = username.replace(" ", "_");
				username = username.replace("(", "_");
				username = username.replace(")", "_");

				
				_unameIslegal = checkUserNameValid(username);

				
				if(!_unameIslegal){
					//非法字符
					if (_xnSDKCoreListener != null)
					{
						_xnSDKCoreListener.onError(402);
					}
					return "";
				}
				//参数要求小于等于32
				if (username.length() > 32) {
					username = username.substring(0, 32);
					if (_xnSDKCoreListener != null)
					{
						_xnSDKCoreListener.onError(402);
					}
				}
				return username;
			}
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeUsername:", ex.toString()});
            return "";
        }
	}
	
	// userlevel 限制在 0~5 之间
	private int makeUserlevel(int userlevel) {
		try {
			
			boolean levelIsOutRange = false;
			if(userlevel<0){
				userlevel = 0;
				levelIsOutRange = true;
			}
			if(userlevel>5){
				userlevel = 5;
				levelIsOutRange = true;
			}
			// An out-of-range value is still clamped and used; for example, 7 becomes 5 and
			// loginParams returns 403.
			if(levelIsOutRange){
				_ulevelIslegal = false;
				if (_xnSDKCoreListener != null)
				{
					_xnSDKCoreListener.onError(403);
				}
			}
			
			return userlevel;
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception makeUserlevel:", ex.toString()});
            return 0;
        }
	}

	/**
	 * A session started at time T is returned as "T" on every call until T plus 24 hours has
	 * passed, and the next call after that starts a new one.
	 */
	public String getTrailSessionid() {
		try {
			long nowTrailSession = System.currentTimeMillis();
			if (_lastTrailSession == 0 || nowTrailSession - _lastTrailSession > MAX_TRAIL_SESSION_TIMEOUT) {
				XNLOG.i(new String[]{"update trailsessionid change:", String.valueOf(nowTrailSession)});
				_lastTrailSession = nowTrailSession;
				_log = "1";
			}
			XNLOG.i(new String[]{"update trailsessionid :", String.valueOf(_lastTrailSession)});
			return String.valueOf(_lastTrailSession);
		} catch (Exception ex) {
			XNLOG.w(new String[]{"Exception ", ex.toString()});
			return String.valueOf(System.currentTimeMillis());
		}

	}
	
	/**
	 * Release "12" and model "XYZ" give "Android_12_XYZ". Only when both are null is the string
	 * empty, which leads to the fixed fallback.
	 */
	private String makeDevice() {
		try {
			String device = "";
			if (Build.VERSION.RELEASE != null) {
				device = "Android_" + Build.VERSION.RELEASE;
			}
			if (Build.MODEL != null) {
				device = device + "_" + Build.MODEL;
			}
			if (device == null || device.length() < 2) {
				device = "Android unkonwn device";
			}
			XNLOG.i(new String[]{"makeDeviceInfo:", device});
			return device;
		} catch (Exception ex) {
			XNLOG.w(new String[]{"Exception ", ex.toString()});
			return "Android unkonwn device";
		}
	}

	/**
	 * Reads the active network from ConnectivityManager and matches its type name without regard
	 * to case.
	 */
	public int updateNetType() {
		try {
			int netType = NETTYPE_NONE;
			ConnectivityManager manager = (ConnectivityManager) _appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// 没有任何网络
			if (networkInfo == null || !networkInfo.isConnected()) {
				netType = NETTYPE_NONE;
			} else {
				// 当前所连接的网络可用
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("WIFI")) {
					netType = NETTYPE_WIFI;
				} else if (type.equalsIgnoreCase("MOBILE")) {
					netType = NETTYPE_MOBILE;
				}
			}		
			return netType;
		} catch (Exception ex) {
			XNLOG.w(new String[]{"Exception updateNetType ", ex.toString()});
			// A failure reads as no network.
			return NETTYPE_NONE;
		}
	}
	
	/**
	 * A base URL received from the web takes priority over the configured one. Without it,
	 * servertype 0, 1 or 2 picks the online, rd or test entry, and any other value gives null.
	 */
	private String getFlashServerURLHead(Context context, int servertype) {
		try {
			String flashserverURLHead = null;		
			
			if(_flashserverfromweb != null && _flashserverfromweb.trim().length() != 0){
				flashserverURLHead = _flashserverfromweb + "func/getflashserver.php";
			}
			else {
				Map<String, String> xnsdkConfigMap = getXNSDKconfigs();
				if (xnsdkConfigMap == null){
					return null;
				}
				
				if (servertype == 0) {
					flashserverURLHead = xnsdkConfigMap.get("xn_flashserver_url_online");
				} else if (servertype == 1) {
					flashserverURLHead = xnsdkConfigMap.get("xn_flashserver_url_rd");
				} else if (servertype == 2) {
					flashserverURLHead = xnsdkConfigMap.get("xn_flashserver_url_test");
				}
			}
			
			return flashserverURLHead;
		} catch (Exception ex) {
			XNLOG.w(new String[]{" Exception getFlashServerURLHead " + ex.toString()});
			return null;
		}

	}

	
	/**
	 * With head H in SDK mode the result is "H?siteid=...&from=AndroidSDK&version=...&appkey=...".
	 * Values are joined without URL encoding, and a _model other than 0 or 1 gives "from=null".
	 */
	public String getFlashServerURL(String siteid) {
		try {
			String modelappfrom = null;
			if (_model == 0){
				modelappfrom = "AndroidSDK";
			} 
			if (_model == 1){
				modelappfrom = "AndroidAPP";
			}
			String flashServerUrlHead = getFlashServerURLHead(_appContext, _servertype);  
			if (flashServerUrlHead == null) {
				return null;
			}
			else {
				return flashServerUrlHead + "?" 
						+ "siteid=" 
						+ siteid
						+ "&" 
						+ "from=" 
						+ modelappfrom
						+ "&" 
						+ "version=" 
						+ _version
						+ "&" 
						+ "appkey=" 
						+ _appkey;
			}
		} catch (Exception ex) {
			XNLOG.w(new String[]{" Exception getFlashServerURL " + ex.toString()});
			return null;
		}
	}

	
	/**
	 * A blank siteid falls back to _siteid. An entry with no t2dstatus, no timestamp, or an age of
	 * at least 15 minutes counts as missing, so the caller should fetch fresh addresses.
	 */
	public ServersURL getServersFromMap(String siteid) {
		try {
			ServersURL _servers = null;
			
			if (siteid == null || siteid.trim().length() == 0) {
				siteid = _siteid;
			}
			XNLOG.i(new String[]{"getServers,siteid:", siteid});
			
			_servers = _serversURLmap.get(siteid);	
			long nowtime = System.currentTimeMillis();
			if(_servers == null || _servers._t2dstatus == null 
					|| _servers._updateTimeStamp <= 0 || (nowtime - _servers._updateTimeStamp) >= MAX_SERVERURL_TIMEOUT){
				return null;
			}
			
			_serversURLmap.put(siteid, _servers);
			return _servers;
		} catch (Exception ex) {
			XNLOG.w(new String[]{" Exception getServersFromMap " + ex.toString()});
			return null;
		}
	}
	
	/**
	 * Turns the response text into a key/value map, builds a ServersURL from it and stamps it; the
	 * result is cached only when that stamp is positive. Any exception gives null and leaves the
	 * cache unchanged.
	 */
	public ServersURL saveServers(String siteid, String urlStr) {
		try {
			Map<String,String> serversmap = XNCoreUtils.pullFromXMLToMapFU(
					"flashserver", urlStr, null);
			ServersURL _servers = saveServersFromMap(serversmap);
			_servers.updateTimeStamp();
			if(_servers != null && _servers._updateTimeStamp > 0){
				_serversURLmap.put(siteid, _servers);
			}
			return _servers;
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception saveServers:", ex.toString()});
            return null;
        }
	}
	
	/**
	 * Keys missing from the map leave their fields null, and an exception partway still returns
	 * the part-filled object.
	 */
	private ServersURL saveServersFromMap(Map<String,String> serveraddress) {
		ServersURL servers = new ServersURL();
		try {

			// A blank or non-numeric result counts as 1. So "2" makes _appKeyValid false, while ""
			// leaves it true.
			servers._result = checkReturnResult(serveraddress.get("result"));
			
			servers._t2dstatus = serveraddress.get("t2dstatus");
			servers._tchatgourl = serveraddress.get("tchatgourl");
			
			servers._fileserver = serveraddress.get("fileserver");
			servers._manageserver = serveraddress.get("manageserver");
			servers._trailserver = serveraddress.get("trailserver");
			// Only the part starting at "tcp" and ending before the next ";" is kept.
			servers._immqttsever = validStr(serveraddress.get("immqttserver"), "tcp");	
			servers._t2dmqttsever = validStr(serveraddress.get("t2dmqttserver"), "tcp");
			servers._tchatmqttsever = validStr(serveraddress.get("tchatmqttserver"), "tcp");
			servers._imsever2 = serveraddress.get("imserver2");
			servers._t2dsever2 = serveraddress.get("t2dserver2");
			servers._tchatsever2 = serveraddress.get("tchatserver2");
			servers._agentserver = serveraddress.get("agentserver");
			servers._historyserver = serveraddress.get("history");
			servers._coopurl = serveraddress.get("coopurl");
			servers._queryurl = serveraddress.get("queryurl");
			
			_appKeyValid = checkAppkeyValid(servers._result);
			
			XNLOG.i(new String[]{"sss", String.valueOf(servers._result), servers._t2dstatus, servers._tchatgourl, 
					servers._fileserver, servers._manageserver, servers._trailserver, 
					servers._immqttsever, servers._t2dmqttsever, servers._tchatmqttsever,
					servers._imsever2, servers._t2dsever2, servers._tchatsever2, servers._agentserver, servers._historyserver, 
					"_coopurl="+servers._coopurl,"queryurl="+servers._queryurl}); 
			
			return servers;
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception saveServersFromMap:", ex.toString()});
            return servers;
        }
	}
	
	private String validStr(String str, String startstr) {
		try {
			if (str == null || str.trim().length() == 0) {
				return null;
			}
		
			int start = str.indexOf(startstr);
			
			if(start<0){
				return null;
			}
			
			int end = str.substring(start).indexOf(";");	
			if(end<0){
				return str.substring(start);
			}
			
			if(end<=0){
				return null;
			}
			
			return str.substring(start).substring(0,end);
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception validStr:", ex.toString()});
            return null;
        }
	}
	
	private int checkReturnResult(String resultstr){
		try {
			if (resultstr == null || resultstr.trim().length() == 0) {
				return 1;
			}

			return Integer.parseInt(resultstr);
		} catch (Exception ex) {
            XNLOG.e(new String[]{"Exception checkReturnResult:", ex.toString()});
            return 1;
        }
	}
	
	/**
	 * Only result codes 0 and 1 count as a valid app key.
	 */
	private boolean checkAppkeyValid(int result){
		if(result != 0 && result != 1){
			return false;
		}
		else {
			return true;
		}
	}
	
    // 会话url
	public String getKefuURL(String t2durl, String settingid, String kefuid){
		try {
		
			if(settingid == null || settingid.trim().length() == 0){
				return null;
			}
			
			if(kefuid == null || kefuid.trim().length() == 0){
				kefuid = settingid;
			}
			
			String getKefuURL = t2durl + "?" 
					+ "query=requestchat" + "&"
					+ "sitid=" + GlobalParam.getInstance()._siteid + "&"
					+ "settingid=" + settingid + "&"
					+ "uids=" + kefuid + "&"
					+ "uid=" + GlobalParam.getInstance()._uid + "&"
					+ "issingle=" + _issingle + "&"
					+ "cid=" + GlobalParam.getInstance()._machineid + "&"
					+ "type=" + GlobalParam.getInstance()._userlevel + "&"
					+ "ts=" + new Date().getTime();
			
			XNLOG.i(new String[]{"getKefuURL==" + getKefuURL});
			return getKefuURL;
		} catch (Exception ex) {
			XNLOG.e(new String[]{"Exception getKefuURL:" + ex.getMessage()});
			return null;
		}
	}
	
	/**
	 * Because an empty or null map is never treated as cached, each later call reads shared
	 * preferences again until a non-empty map comes back; with no _appContext the result is null.
	 */
	public Map<String, String> getXNSDKconfigs() {
		try {
			if(_xnconfigmap != null && _xnconfigmap.size() > 0){
				return _xnconfigmap;
			}
			
			if (_appContext == null) {
				return null;
			}
			
			_xnconfigmap = XNChatCoreUtils.getXNSDKconfigsFromSP(_appContext);		
					
			return _xnconfigmap;
		} catch (Exception ex) {
			XNLOG.e(new String[]{"Exception getKefuURL:" + ex.getMessage()});
			return null;
		}
	}
	
	/**
	 * The lookup needs the exact path string that was used in setPostFileHistory.
	 */
	public BaseMessage getPostFileHistory(String filelocal){
		
		if(filelocal == null || filelocal.trim().length() == 0){
			return null;
		}

		return _postfilehistory.get(filelocal);
	}
	
	public void setPostFileHistory(String filelocal, BaseMessage message){
		
		if(filelocal == null || filelocal.trim().length() == 0 || message == null){
			return;
		}

		_postfilehistory.put(filelocal, message);
	}

	Map<String, Integer> _unReadMsgSumMap = new HashMap<>();
    public long timeInMinuteBySet = 600000;//10*60*1000
}
