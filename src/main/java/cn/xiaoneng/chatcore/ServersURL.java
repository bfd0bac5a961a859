/*
 * Holds a set of server address strings and converts them to and from one JSON string for database
 * storage. getServersFromDB parses a stored string into the fields, and saveServersToDB builds
 * that string back from them. Fifteen address fields take part in the round trip; neither method
 * reads or writes _result, _sellerid or _updateTimeStamp.
 */
package cn.xiaoneng.chatcore;

import cn.xiaoneng.utils.XNLOG;

import org.json.JSONException;
import org.json.JSONObject;

public class ServersURL {

	public int _result = 1;
	public String _sellerid = null;

	public String _t2dstatus = null;
	public String _tchatgourl = null;
	
	public String _fileserver = null;
	public String _manageserver = null;
	public String _trailserver = null;
	public String _immqttsever = null;
	public String _t2dmqttsever = null;
	public String _tchatmqttsever = null;
	public String _imsever2 = null;
	public String _t2dsever2 = null;
	public String _tchatsever2 = null;
	public String _historyserver = null;
	public String _agentserver = null;
	public String _coopurl = null;
	public String _queryurl = null;
	public long _updateTimeStamp = 0;
	
	public ServersURL(){
		
	}
	
	
	/**
	 * 初始化类,将数据库string转为json格式
	 * @param serversStr
	 */
	public boolean getServersFromDB(String serversStr){
		try {
			XNLOG.i(new String[]{"取出地址","serversStr"+serversStr});
			JSONObject servers = new JSONObject(serversStr);
			
			// getString throws for any absent or null key, so one missing entry makes the method
			// return false, yet fields assigned before that key keep their new values.
			_t2dstatus =  servers.getString("t2dstatus");
			_tchatgourl =  servers.getString("tchatgourl");
			_fileserver =  servers.getString("fileserver");
			_manageserver =  servers.getString("manageserver");
			_trailserver = servers.getString("trailserver");
			_immqttsever = servers.getString("immqttsever");
			_t2dmqttsever =servers.getString("t2dmqttsever");
			_tchatmqttsever =servers.getString("tchatmqttsever");
			_imsever2 =servers.getString("imsever2");
			_t2dsever2 =servers.getString("t2dsever2");
			_tchatsever2 =servers.getString("tchatsever2");
			// The JSON key is "history", not "historyserver"; saveServersToDB writes the same key.
			_historyserver =servers.getString("history");
			_agentserver =servers.getString("agentserver");
			_coopurl =servers.getString("coopurl");
			_queryurl =servers.getString("queryurl");
			
			XNLOG.i(new String[]{"取出地址","serversStr2"+serversStr});
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	public void updateTimeStamp(){
		// Wall-clock milliseconds; saveServersToDB does not store it.
		_updateTimeStamp = System.currentTimeMillis();
	}
	/**
	 * 将地址信息转为json格式的String保存到数据库
	 * @return
	 */
	public String saveServersToDB(){
		JSONObject servers = new JSONObject();
		try {
			
			// Putting a null value removes the key in org.json, so any field still null is left
			// out of the result. Reading that string back with getServersFromDB then fails and
			// returns false.
			servers.put("t2dstatus", _t2dstatus);
			servers.put("tchatgourl", _tchatgourl);
			servers.put("fileserver", _fileserver);
			servers.put("manageserver", _manageserver);
			servers.put("trailserver", _trailserver);
			servers.put("immqttsever", _immqttsever);
			servers.put("t2dmqttsever", _t2dmqttsever);
			servers.put("tchatmqttsever", _tchatmqttsever);
			servers.put("imsever2", _imsever2);
			servers.put("t2dsever2", _t2dsever2);
			servers.put("tchatsever2", _tchatsever2);
			servers.put("history", _historyserver);
			servers.put("agentserver", _agentserver);
			servers.put("coopurl", _coopurl);
			servers.put("queryurl", _queryurl);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return servers.toString();
	}

}
