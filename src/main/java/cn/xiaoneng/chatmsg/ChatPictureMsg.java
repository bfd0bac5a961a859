/*
 * Builds picture chat messages from network key-value parameters or from a stored JSON string, and
 * writes them back out as JSON. createFromNET checks the type, fills the base fields, derives the
 * thumbnail and source URLs and the local cache paths from SDK config directories, then resolves
 * the sender's display name and icon path. createJson emits the keys that creatFromDB reads back,
 * so a message saved with one and loaded with the other keeps its picture fields. When loading,
 * the ids, session and time come from creatFromDB's own arguments rather than from the JSON.
 * Exceptions are logged and give null, except a bad JSON string in creatFromDB, which still yields
 * a message with only its base fields.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONObject;

/**
 * 图片消息类
 */
public class ChatPictureMsg extends BaseMessage {

    public String picturename= null;//图片名称
    public String picturetype= null;//图片类型
    public String picturethumb= null;//消息内图片缩略图地址  url
    public String picturethumblocal= null;//消息内图片缩略图本地路径
    public String picturesource= null;//消息内图片原始图地址
    public String picturelocal= null;//消息内图片原始图本地路径

    /**
     * Stays 0 unless the "emotion" parameter or the stored "isemotion" key supplies an integer.
     */
    public int isemotion= 0;//是否是表情
    public String filesize= null;//图片大小
    public String basemessage;

    /**
     * Fixes msgtype to MSG_TYPE_PICTURE, so every instance, including those built by the factories
     * below, starts out as a picture message.
     */
    public ChatPictureMsg() {
        super();
        msgtype = MSG_TYPE_PICTURE;
        picturename= null;//图片名称
        picturetype= null;//图片类型
        picturethumb= null;//消息内图片缩略图地址  url
        picturethumblocal= null;//消息内图片缩略图本地路径
        picturesource= null;//消息内图片原始图地址
        picturelocal= null;//消息内图片原始图本地路径
        isemotion= 0;//是否是表情
        filesize= null;//图片大小

    }

    /**
     * Returns null for a null argument. An argument that is not a ChatPictureMsg throws
     * ClassCastException, which is caught and logged, and the method returns null.
     */
    @Override
    public BaseMessage clone(BaseMessage msg){
        try {
            if(msg == null) return null;
            ChatPictureMsg chatMsg = new ChatPictureMsg();
            chatMsg.picturename= ((ChatPictureMsg)msg).picturename;

            return chatMsg;
        } catch (Exception e) {
            XNLOG.w( "Exception " , e.toString());
        }


        return null;
    }

    @Override
    public String toJSONString(BaseMessage msg){
        return null;
    }

    @Override
    public BaseMessage createByJSONString(String jsonstr){
        return null;
    }

    /**
     * 功能描述: 消息内容初始化，已将所有消息内容字段初始化，包含扩展字段部分
     * @param uid             用户标识
     * @param userinfojson    用户信息json
     * @param msgtime         消息时间
     * @param paramsmap       key-value消息内容
     */
    public static ChatPictureMsg createFromNET(String uid, JSONObject userinfojson, long msgtime,  Map<String, String> paramsmap){

        try {
            ChatPictureMsg result = new ChatPictureMsg();

            // A null or empty map is rejected before any parameter is read.
            if (paramsmap == null || paramsmap.size() <= 0) {
                XNLOG.w("createChatTextMessage Failed! paramsmap invalid");
                return null;
            }
            // A missing or non-numeric "type" throws NumberFormatException, which the outer catch
            // turns into a null result. A numeric type other than picture returns null with a
            // warning.
            int type = Integer.valueOf(paramsmap.get("type"));
            if (type != MSG_TYPE_PICTURE) {
                XNLOG.w("createChatTextMessage Failed! type invalid");
                return null;
            }

            /**基础消息内容初始化**/
            result.uid = uid;
            result.msgtime = msgtime;
            result.msgtype = MSG_TYPE_PICTURE;
            result.msgid = paramsmap.get("msgid");
            // When "settingid" is absent, the field keeps its constructed value instead of being
            // set to null.
            if(paramsmap.containsKey("settingid")){
                result.settingid = paramsmap.get("settingid");
            }
            result.settingname = paramsmap.get("settingname");
            result.sessionid = paramsmap.get("sessionid");
            // A missing or whitespace-only "msg" leaves textmsg untouched.
            if(paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0){
                result.textmsg = paramsmap.get("msg");
            }
            /**基础消息内容初始化**/

            /**差异字段初始化**/
            String strtemp0 = paramsmap.get("emotion");
            // A blank, missing or non-integer "emotion" gives 0. For example, "1" gives 1 and
            // "yes" gives 0.
            if(strtemp0 != null && strtemp0.trim().length() != 0){
                try{
                    result.isemotion = Integer.parseInt(strtemp0);
                }catch (Exception e){
                    result.isemotion= 0;
                }
            }else{
                result.isemotion= 0;
            }
            // "url" and "sourceurl" are required, because a missing key throws and the message
            // becomes null. "&amp;" is unescaped and a 300x300 thumb size appended, e.g.
            // "p?a=1&amp;b=2" becomes "p?a=1&b=2&sw=300&sh=300".
            result.picturethumb = paramsmap.get("url").replace("&amp;", "&") + "&sw=300&sh=300";
            result.picturesource = paramsmap.get("sourceurl").replace("&amp;", "&");
            result.picturename = paramsmap.get("oldfile");

            // The local name is the current millis, then "_kf_", then the base name of "oldfile".
            // For example, oldfile "img/a.png" at millis T gives "T_kf_a.png", and a missing
            // oldfile gives "T_kf_null". The timestamp keeps repeated file names apart.
            String picturelocalname = System.currentTimeMillis()+"_kf_"+baseFileName(result.picturename);
            // The configured directories are concatenated with no separator added, so their values
            // must already end in one. The thumbnail uses the same name with a "thumb_" prefix,
            // stored in its own directory.
            result.picturelocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+picturelocalname;
            result.picturethumblocal= GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_thumb_dir")+"thumb_"+picturelocalname;

            result.picturetype= paramsmap.get("extension");

            result.filesize= paramsmap.get("size");

            /**差异字段初始化**/

            /**用户信息配置**/
            if(userinfojson != null){
                // The display name falls back from externalname to nickname to username. Each one
                // is taken only while the name so far is missing or blank.
                if (userinfojson.has("externalname")) {//外显名称信息
                    result.uname = userinfojson.getString("externalname");
                }
                if(result.uname == null || result.uname.trim().length() == 0){//外显名称为空
                    if (userinfojson.has("nickname")) {//用户昵称
                        result.uname = userinfojson.getString("nickname");
                    }
                }
                if(result.uname == null || result.uname.trim().length() == 0){//昵称为空
                    if (userinfojson.has("username")) {//用户名
                        result.uname = userinfojson.getString("username");
                    }

                }
                if(userinfojson.has("signature")){//用户签名
                    result.usignature = userinfojson.getString("signature");
                }
                if (userinfojson.has("usericon")) {//用户原始图 url
                    result.uicon = userinfojson.getString("usericon");
                }

            }
            // The icon's local name is the last path segment of the icon URL; for example,
            // "a/b/face.jpg" gives "face.jpg". Without an icon, a timestamped "_kf_icon" name is
            // used. The icon is stored in the same picture directory as the full image.
            String uiconlocalname = null;
            if(result.uicon == null || result.uicon.trim().length() == 0){
                uiconlocalname= System.currentTimeMillis()+"_kf_icon";
            }else{
                uiconlocalname = result.uicon.substring(result.uicon.lastIndexOf("/") + 1);
            }
            result.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+uiconlocalname;
            /**用户信息配置**/

            return result;

        } catch (Exception e) {
            XNLOG.w("Exception "+e.toString());
            XNLOG.w("createFromNET Failed! Exception");
        }

        return null;

    }

    /**
     * Drops everything up to the last '/' or '\', so "C:\img\p.png" and "img/p.png" both give
     * "p.png". With no separator, lastIndexOf returns -1 and the whole name is kept; null is
     * passed through.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(sep + 1);
    }

    /**
     * 从DB创建chatmsg， msgjson为DB内json字符串， 包含扩展字段
     */
    public static ChatPictureMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime){

        try {
            // The base fields come from the arguments, not from the JSON, so they are set even
            // when msgjson cannot be parsed.
            ChatPictureMsg chatPictureMsg = new ChatPictureMsg();
            chatPictureMsg.msgid = msgid;
            chatPictureMsg.msgtype = MSG_TYPE_PICTURE;
            chatPictureMsg.uid = uid;
            chatPictureMsg.settingid = settingid;
            chatPictureMsg.sessionid = sessionid;
            chatPictureMsg.msgtime = msgtime;
            // A null or malformed msgjson, or a key of the wrong type, is caught here and logged.
            // The message is still returned: keys read before the failure stay set, and the fields
            // after it keep their defaults.
            try {
                JSONObject picturemsgjson = new JSONObject(msgjson);
                // Each key is read only when present, so a record that lacks a key leaves that
                // field at its default.
                if(picturemsgjson.has("sendstatus")){
                    chatPictureMsg.sendstatus = picturemsgjson.getInt("sendstatus");
                }
                if(picturemsgjson.has("settingname")){
                    chatPictureMsg.settingname = picturemsgjson.getString("settingname");
                }
                if(picturemsgjson.has("settingicon")){
                    chatPictureMsg.settingicon = picturemsgjson.getString("settingicon");
                }
                if(picturemsgjson.has("textmsg")){
                    chatPictureMsg.textmsg = picturemsgjson.getString("textmsg");
                }


                //差异化字段初始化
                if(picturemsgjson.has("picturename")){
                    chatPictureMsg.picturename = picturemsgjson.getString("picturename");
                }
                if(picturemsgjson.has("picturetype")){
                    chatPictureMsg.picturetype = picturemsgjson.getString("picturetype");
                }
                if(picturemsgjson.has("picturelocal")){
                    chatPictureMsg.picturelocal = picturemsgjson.getString("picturelocal");
                }
                if(picturemsgjson.has("uiconlocal")){
                    chatPictureMsg.uiconlocal = picturemsgjson.getString("uiconlocal");
                }
                if(picturemsgjson.has("picturethumblocal")){
                    chatPictureMsg.picturethumblocal = picturemsgjson.getString("picturethumblocal");
                }
                if(picturemsgjson.has("picturethumb")){
                    chatPictureMsg.picturethumb = picturemsgjson.getString("picturethumb");
                }
                if(picturemsgjson.has("picturesource")){
                    chatPictureMsg.picturesource = picturemsgjson.getString("picturesource");
                }

                if(picturemsgjson.has("filesize")){
                    chatPictureMsg.filesize = picturemsgjson.getString("filesize");
                }
                if(picturemsgjson.has("isemotion")){
                    chatPictureMsg.isemotion = picturemsgjson.getInt("isemotion");
                }


                if (picturemsgjson.has("uname")) {
                    chatPictureMsg.uname = picturemsgjson.getString("uname");
                }
                if (picturemsgjson.has("uicon")) {
                    chatPictureMsg.uicon = picturemsgjson.getString("uicon");
                }
                if (picturemsgjson.has("usignature")) {
                    chatPictureMsg.usignature = picturemsgjson.getString("usignature");
                }
            } catch (Exception e) {
                XNLOG.w("Exception "+e.toString());
            }

            return chatPictureMsg;
        } catch (Exception e) {
            XNLOG.w("Exception " + e.toString());
        }

        return null;
    }

    /**
     * Serializes the base and picture fields under the key names creatFromDB reads. org.json's put
     * removes a key whose value is null, so unset fields are absent from the output, and
     * creatFromDB's has() checks then skip them.
     */
    public String createJson(){
        try {
            JSONObject picturemsgjson = new JSONObject();
            picturemsgjson.put("msgid", msgid);
            picturemsgjson.put("sendstatus", sendstatus);
            picturemsgjson.put("msgtype", msgtype);
            picturemsgjson.put("uid", uid);
            picturemsgjson.put("uname", uname);
            picturemsgjson.put("uicon", uicon);
            picturemsgjson.put("uiconlocal", uiconlocal);
            picturemsgjson.put("usignature", usignature);
            picturemsgjson.put("textmsg", textmsg);
            picturemsgjson.put("sessionid", sessionid);
            picturemsgjson.put("settingid", settingid);
            picturemsgjson.put("settingname", settingname);
            picturemsgjson.put("settingicon", settingicon);

            picturemsgjson.put("picturename", picturename);
            picturemsgjson.put("picturetype", picturetype);
            picturemsgjson.put("picturethumb", picturethumb);
            picturemsgjson.put("picturethumblocal", picturethumblocal);
            picturemsgjson.put("picturesource", picturesource);
            picturemsgjson.put("picturelocal", picturelocal);
            picturemsgjson.put("isemotion", isemotion);
            picturemsgjson.put("filesize", filesize);
            return picturemsgjson.toString();
        } catch (Exception e) {
            XNLOG.w("Exception "+e.toString());
        }
        return null;
    }

}
