package cn.xiaoneng.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.db.DatabaseOpenHelper;
import cn.xiaoneng.utils.XNLOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the shared DatabaseManager. Every method catches and logs its own exceptions, so failures
 * show up only as null, false or a skipped write.
 */
public class XNDbRAWHelper {
	
	public XNDbRAWHelper(DatabaseOpenHelper dbOpenHelper)
	{
		// Each new helper re-initialises the shared DatabaseManager with the given open helper.
		DatabaseManager.initializeInstance(dbOpenHelper);
	}
	
	/**
	 * 数据操作销毁，资源回收，
	 */
	public void destoryDbConnection()
	{
		DatabaseManager.getInstance().closeDatabase();
	}
	
	
	
	/**
	 * 添加消息
	 * @param message
	 * @param visitorid
	 */
	public void addMsg(BaseMessage message, String visitorid)
	{
		SQLiteDatabase writableDatabase = null;
		try 
		{
			// A null message returns before any database access.
			if (message == null)
				return ;
			
			String msgjsonstr = null;
			Object[] messageobj = null;
			// 消息类型：1文本 2图片 4文件 6语音
			switch (message.msgtype)
			{
			// Only types 1, 2, 4 and 6 are stored. Any other type leaves messageobj null and is
			// dropped at the check below. The cast assumes msgtype matches the subclass; a
			// mismatch throws and is only logged.
			case BaseMessage.MSG_TYPE_TEXT:
				msgjsonstr = ((ChatTextMsg)message).createJson();
				// The element order must match the column list of the insert: msgid, uid,
				// settingid, sessionid, msgjson, msgtime.
				messageobj = new Object[]{
						message.msgid,
						message.uid,
						message.settingid,
						message.sessionid,
						msgjsonstr,
						message.msgtime
						} ;
				break;
			case BaseMessage.MSG_TYPE_PICTURE:
				msgjsonstr = ((ChatPictureMsg)message).createJson();
				messageobj = new Object[]{
						message.msgid,
						message.uid,
						message.settingid,
						message.sessionid,
						msgjsonstr,
						message.msgtime
						};//必须是对象，不能是基本变量类型
				break;
			case BaseMessage.MSG_TYPE_FILE:
				msgjsonstr = ((ChatFileMsg)message).createJson();
				messageobj = new Object[]{
						message.msgid,
						message.uid,
						message.settingid,
						message.sessionid,
						msgjsonstr,
						message.msgtime
						};//必须是对象，不能是基本变量类型
				break;
			case BaseMessage.MSG_TYPE_VOICE:
				msgjsonstr = ((ChatVoiceMsg)message).createJson();
				messageobj = new Object[]{
						message.msgid,
						message.uid,
						message.settingid,
						message.sessionid,
						msgjsonstr,
						message.msgtime
						};//必须是对象，不能是基本变量类型
				break;
			default:
				break;
			}
			
			// Blank JSON is never written, so an existing row keeps its old msgjson.
			if (messageobj == null || msgjsonstr == null || msgjsonstr.trim().length() == 0)
				return ;
			
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			String tablename = GlobalParam.getInstance().getTableName(visitorid);
			// Upsert by msgid. A new id inserts all six columns. A known id replaces only msgjson,
			// so uid, settingid, sessionid and msgtime keep their first stored values.
			if (checkNewMsg(message.msgid, tablename))
			{
				XNLOG.e("updateoradd addMsg message.msgid=" + message.msgid + ",message.textmsg=" + message.textmsg);
				String sqlstr = "insert into " + tablename + "(" +
						"msgid," +
						"uid," +
						"settingid," +
						"sessionid," +
						"msgjson," +
						"msgtime" +
						")values(?,?,?,?,?,?)";
				writableDatabase.execSQL(sqlstr, messageobj);
			}
			else
			{
				XNLOG.e("updateoradd updateMsg message.msgid=" + message.msgid + ",message.textmsg=" + message.textmsg);
				ContentValues cv = new ContentValues();
				cv.put("msgjson", msgjsonstr);
				writableDatabase.update(tablename, cv, "msgid=?", new String[]{message.msgid});
			}
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception addMsg " + e.toString());
		}
	}
	
	/**
	 * 查询消息
	 * @param settingid
	 */
	public List<BaseMessage> selectMsg(String settingid)
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			List<BaseMessage> msglist = new ArrayList<BaseMessage>();
			
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			String sqlstr = null;

			String tablename = GlobalParam.getInstance().getTableName(settingid);
			// The shared "listMsg" table holds rows for several settingids, so it is filtered. Any
			// other table name is read in full.
			if (tablename.equals("listMsg"))
			{
				// Sorted by msgtime, then msgid, so messages with the same time come out in msgid
				// order.
				sqlstr = "select * from listMsg where settingid=? order by msgtime,msgid asc";
				cursor = readableDatabase.rawQuery(sqlstr, new String[]{settingid});
			}
			else
			{
				sqlstr = "select * from " + tablename + " order by msgtime,msgid asc";
				cursor = readableDatabase.rawQuery(sqlstr, null);
			}


			XNLOG.i("本地消息", "cursor.getCount()=" + cursor.getCount());

			if (cursor != null && cursor.getCount()>0)
			{
				while (cursor.moveToNext())
				{
					String _msgid = cursor.getString(cursor.getColumnIndex("msgid"));
					String _uid = cursor.getString(cursor.getColumnIndex("uid"));
					String _settingid = cursor.getString(cursor.getColumnIndex("settingid"));
					String _sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
					String _msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
					// msgtime is read as text and parsed. A non-numeric value throws, and the
					// whole call returns null rather than a partial list.
					long _msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));
					
					// The type comes from the stored JSON, not from a column. Rows of unknown type
					// are skipped without error.
					int _msgtype = BaseMessage.getMsgTypeFromJson(_msgjson);
					
					
					switch (_msgtype)
					{
					case BaseMessage.MSG_TYPE_TEXT:
						ChatTextMsg chatTextMsg = ChatTextMsg.creatFromDB(_msgid,_uid,_settingid,_sessionid,_msgjson,_msgtime);
						msglist.add(chatTextMsg);
						break;
					case BaseMessage.MSG_TYPE_PICTURE:
						ChatPictureMsg chatPictureMsg = ChatPictureMsg.creatFromDB(_msgid,_uid,_settingid,_sessionid,_msgjson,_msgtime);
						msglist.add(chatPictureMsg);
						break;
					case BaseMessage.MSG_TYPE_FILE:
						ChatFileMsg chatFileMsg = ChatFileMsg.creatFromDB(_msgid,_uid,_settingid,_sessionid,_msgjson,_msgtime);
						msglist.add(chatFileMsg);
						break;
					case BaseMessage.MSG_TYPE_VOICE:
						ChatVoiceMsg chatVoiceMsg = ChatVoiceMsg.creatFromDB(_msgid,_uid,_settingid,_sessionid,_msgjson,_msgtime);
						msglist.add(chatVoiceMsg);
						break;
					default:
						break;
					}
					
				}
				cursor.close();
				return msglist;
			}
			if (cursor != null)
				cursor.close();
			
			// An empty table gives null, not an empty list, so callers must check for null.
			return null;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception selectMsg " + e.toString());
		}
		
		return null;
	}
	
	/**
	 * 检查新消息
	 * @param msgid
	 */
	public boolean checkNewMsg(String msgid, String tablename)
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			readableDatabase = DatabaseManager.getInstance().readableDatabase();

			String sqlstr = "select * from " + tablename + " where msgid=?";

			// True means no row has this msgid, so the message counts as new.
			cursor = readableDatabase.rawQuery(sqlstr, new String[]{msgid});

			if (cursor != null && cursor.getCount()>0)
			{
				cursor.close();
				return false;
			}
			if (cursor != null)
				cursor.close();
			
			
			return true;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception checkNewMsg " + e.toString());
		}
		
		return false;
	}
	
	
	
	/**
	 * 添加或者更新会话信息
	 * @param settingid
	 * @param chatSessionInfo
	 */
	public void addChatSessionInfo(String settingid, String chatSessionInfo)
	{
		SQLiteDatabase writableDatabase = null;
		try
		{
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			// Blank session info is ignored, leaving any stored row unchanged.
			if (chatSessionInfo == null || chatSessionInfo.trim().length() == 0)
				return ;
			// Check-then-insert keeps one row per settingid when writes go through this method.
			if (checkChatSessionExist(settingid))
			{
				XNLOG.i("addChatSessionInfo ", "update chatSessionInfo:", chatSessionInfo);
				
				ContentValues cv = new ContentValues();
				cv.put("chatinfojson", chatSessionInfo);
				writableDatabase.update("chatSessionsInfo", cv, "settingid=?", new String[]{settingid});
			}
			else
			{
				XNLOG.i("addChatSessionInfo ", "insert chatSessionInfo:", chatSessionInfo);
				
				String sqlstr = "insert into chatSessionsInfo(settingid,chatinfojson)values(?,?)";
				writableDatabase.execSQL(sqlstr, new Object[]{settingid,chatSessionInfo});
			}
		}
		catch (Exception e)
		{
			XNLOG.e("Exception addChatSessionInfo " + e.toString());
		}
	}
	
	/**
	 * 检查是否会话已经存在
	 * @param settingid
	 */
	public boolean checkChatSessionExist(String settingid)
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			readableDatabase = DatabaseManager.getInstance().readableDatabase();

			String sqlstr = "select * from chatSessionsInfo where settingid=?";

			cursor = readableDatabase.rawQuery(sqlstr, new String[]{settingid});

			if (cursor != null && cursor.getCount()>0)
			{
				cursor.close();
				return true;
			}
			if (cursor != null)
				cursor.close();

			return false;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception checkChatSessionExist " + e.toString());
		}
		
		return false;
	}
	
	
	/**
	 * 查询所有会话信息
	 */
	public Map<String, String> selectChatSessionsInfo()
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			// If several rows share a settingid, the later row overwrites the earlier one in the
			// map.
			Map<String, String> chatsessions = new HashMap<String, String>();
			
			readableDatabase = DatabaseManager.getInstance().readableDatabase();

			String sqlstr = "select * from chatSessionsInfo";

			
			cursor = readableDatabase.rawQuery(sqlstr, null);
			XNLOG.i("恢复会话个数", "cursor.getCount()=" + cursor.getCount());
			
			if (cursor != null && cursor.getCount()>0)
			{
				XNLOG.i("恢复会话个数", "cursor.getCount()2=" + cursor.getCount());
				while (cursor.moveToNext()) 
				{
					XNLOG.i("恢复会话个数", "cursor.getCount()3=" + cursor.getCount());
					String settingid = cursor.getString(cursor.getColumnIndex("settingid"));
					String chatinfojson = cursor.getString(cursor.getColumnIndex("chatinfojson"));
					
					XNLOG.i("恢复会话个数", "settingid,chatinfojson=" + settingid + "," + chatinfojson);
					chatsessions.put(settingid, chatinfojson);
				}
				cursor.close();
				return chatsessions;
			}
			if (cursor != null)
				cursor.close();

			// Like selectMsg, no rows gives null rather than an empty map.
			return null;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception selectChatSessionsInfo " + e.toString());
		}
		
		return null;
	}
	
	
	/**
	 * 添加基础信息
	 */
	public void addBasicInfo(String basicinfojson)
	{
		SQLiteDatabase writableDatabase = null;
		try
		{
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			if (basicinfojson == null || basicinfojson.trim().length() == 0)
				return ;

			XNLOG.i("addBasicInfo ", "basicinfojson:", basicinfojson);
			
			// basicInfo is treated as one row. The update below has no where clause, so it
			// rewrites every row.
			if (checkBasicInfoExist())
			{
				ContentValues cv = new ContentValues();
				cv.put("basicinfojson", basicinfojson);
				writableDatabase.update("basicInfo", cv, null, null);
			}
			else
			{
				String sqlstr = "insert into basicInfo(basicinfojson)values(?)";
				writableDatabase.execSQL(sqlstr, new Object[]{basicinfojson});
			}
			
		}
		catch (Exception e)
		{
			XNLOG.e("Exception addBasicInfo=" + e.toString());
		}
	}
	
	/**
	 * 基础信息是否存在
	 */
	public boolean checkBasicInfoExist()
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			readableDatabase = DatabaseManager.getInstance().readableDatabase();

			String sqlstr = "select * from basicInfo";

			cursor = readableDatabase.rawQuery(sqlstr, null);

			if (cursor != null && cursor.getCount()>0)
			{
				cursor.close();
				return true;
			}
			if (cursor != null)
				cursor.close();

			return false;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception checkBasicInfoExist " + e.toString());
		}
		
		return false;
	}
	
	
	/**
	 * 恢复基础信息
	 */
	public String selectBasicInfo()
	{
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try 
		{
			XNLOG.i("查看", "   3" );
			
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			
			XNLOG.i("查看", "   5");
			String sqlstr = "select * from basicInfo";
			
			cursor = readableDatabase.rawQuery(sqlstr, null);
			XNLOG.i("基础信息", "cursor.getCount()=" + cursor.getCount());

			if (cursor != null && cursor.getCount()>0)
			{
				// Only the first row is read. Any further rows are ignored.
				if (cursor.moveToNext()) 
				{
					String basicinfojson = cursor.getString(cursor.getColumnIndex("basicinfojson"));
					
					XNLOG.i("addBasicInfo selectBasicInfo", "basicinfojson:", basicinfojson);
					cursor.close();
					return basicinfojson;
				}
				else
				{
					cursor.close();
					return null;
				}
			}
			if (cursor != null)
				cursor.close();

			return null;
		} 
		catch (Exception e) 
		{
			XNLOG.e("Exception selectBasicInfo " + e.toString());
		}
		
		return null;
	}
	
	
	/**
	 * 清理所有会话信息
	 */
	public void deleteChatSessionInfos()
	{
		SQLiteDatabase writableDatabase = null;
		try
		{
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			// A null where clause deletes every session row.
			writableDatabase.delete("chatSessionsInfo", null, null);
		}
		catch (Exception e)
		{
			XNLOG.e("Exception deleteChatSessionInfos=" + e.toString());
		}
	}
	/**
	 * 删除指定会话信息
	 */
	public void deleteChatSessionInfo(String settingid)
	{
		SQLiteDatabase writableDatabase = null;
		try
		{
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			writableDatabase.delete("chatSessionsInfo", "settingid=?", new String[]{settingid});
		}
		catch (Exception e)
		{
			XNLOG.e("Exception deleteChatSessionInfo=" + e.toString());
		}
	}
	
}
