/*
 * Builds system chat messages from network key-value parameters and turns their subtype into
 * display text. createFromNET checks the outer type and fills the base fields. For the evaluation
 * subtype, it also parses the "evaluate" JSON array into score, solvestatus and proposal, which
 * creatSystemMsg2UI later formats. createItemProductInfo builds a product-info URL from
 * goodShowType and the goods fields. Failures are logged and give null.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息类
 */
public class ChatSystemMsg extends BaseMessage {

    /**
     * 电商商品
     */
    public int goodShowType = 0;    //物品展示类型，1:商品id 2:url
    /**
     * Not written by createItemProductInfo, whose local variable of the same name holds the URL it
     * returns.
     */
    public String itemProductURL;   //物品详情页信息url



    //商品id ITEMID
    public String goodsid;
    //商品链接 HTTP：//
    public String goodsshowurl;

    public String sences;
    public String erp;
    public String parentpageurl;
    public String parentpagetitle;
    public int usermanagerAction;//用户管理消息的action
    public int invitation_type;//主动邀请的type
    public String invitation_srcUid;//主动邀请的scrUid
    public int invitation_action;//主动邀请的action
    public String text2ui;//文本化的最终消息
    public String transferKefuName;//转接名称
    public String transferKefuId;//转接id
    public String transferVisitorName;//转接visitorName
    public String transferVisitorId;//转接visitorId
    public String itemparam;
    /**
     * These three are filled only for the evaluation subtype. solvestatus becomes -1 when the
     * second evaluation entry carries a proposal instead of a problem answer.
     */
    public int score;//满意度
    public int solvestatus;//是否解决
    public String proposal;//建议
    public String productInfoURL;//物品详情页信息url


    @Override
    public BaseMessage clone(BaseMessage msg){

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
    public static ChatSystemMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap){

        try {
            ChatSystemMsg result = new ChatSystemMsg();

            if (paramsmap == null || paramsmap.size() <= 0) {
                XNLOG.w("createChatTextMessage Failed! paramsmap invalid");
                return null;
            }
            // As with pictures, a missing or non-numeric "type" throws and the outer catch returns
            // null.
            int type = Integer.valueOf(paramsmap.get("type"));
            if (type != MSG_TYPE_SYSTEM) {
                XNLOG.w("createChatTextMessage Failed! type invalid");
                return null;
            }

            /**基础消息内容初始化**/
            result.uid = uid;
            result.msgtime = msgtime;
            result.msgtype = MSG_TYPE_SYSTEM;//系统消息
            result.msgid = paramsmap.get("msgid");
            result.settingid = paramsmap.get("settingid");
            result.settingname = paramsmap.get("settingname");
            result.sessionid = paramsmap.get("sessionid");
            // textmsg is taken as given, blank or not.
            result.textmsg = paramsmap.get("msg");
            /**基础消息内容初始化**/


            int msgtype = Integer.valueOf(paramsmap.get("msgtype"));
            if (msgtype == MSG_SUBTYPE_SYSTEM_EVALUATE) {//系统评价
                result.msgsubtype = MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RESPONSE;//满意度评价后提交
                String evaluatestr = paramsmap.get("evaluate");
                XNLOG.w("MSG_TYPE_SYSTEM_EVALUATE="+evaluatestr);
                // Entries are read by position. Entry 0 gives score from value.value. Entry 1
                // named "proposal" sets solvestatus to -1 and takes its text; entry 1 named
                // "problem" sets solvestatus from value.value. Entry 2 gives the proposal,
                // overwriting any from entry 1. For example,
                // [{"value":{"value":5}},{"name":"problem","value":{"value":1}},{"value":"ok"}]
                // gives score 5, solvestatus 1 and proposal "ok". A missing nested object throws,
                // and the message becomes null.
                JSONArray evaluateobjects = new JSONArray(evaluatestr);
                if(evaluateobjects.length()>0){
                    JSONObject evaluation = evaluateobjects.getJSONObject(0);
                    result.score = evaluation.getJSONObject("value").getInt("value");
                }
                if(evaluateobjects.length()>1){
                    JSONObject problemOrproposal = evaluateobjects.getJSONObject(1);
                    if("proposal".equals(problemOrproposal.optString("name"))){
                        result.solvestatus = -1;
                        result.proposal = problemOrproposal.optString("value");
                    }
                    if("problem".equals(problemOrproposal.optString("name"))){
                        result.solvestatus = problemOrproposal.getJSONObject("value").optInt("value");
                    }
                }
                if(evaluateobjects.length()>2){
                    JSONObject proposal = evaluateobjects.getJSONObject(2);
                    result.proposal = proposal.optString("value");
                }
            }


            /*****用户信息配置*****/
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
            // The icon's local name is the last path segment of the icon URL, or a timestamped
            // "_kf_icon" name when there is no icon. It is placed in the configured picture
            // directory.
            String uiconlocalname = null;
            if(result.uicon == null || result.uicon.trim().length() == 0){
                uiconlocalname= System.currentTimeMillis()+"_kf_icon";
            }else{
                uiconlocalname = result.uicon.substring(result.uicon.lastIndexOf("/") + 1);
            }
            result.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+uiconlocalname;
            /*****用户信息配置*****/

            return result;

        } catch (Exception e) {
            XNLOG.w("Exception "+e.toString());
            XNLOG.w("createChatTextMessage Failed! Exception");
        }

        return null;
    }

    @Override
    public String toJSONString(BaseMessage msg){
        return null;
    }


    /**
     * Returns null when managerserverurl is blank, when the needed goods field is blank, or when
     * goodShowType is neither 1 nor 2. Type 2 returns goodsshowurl as is. Type 1 builds a
     * goodsinfo API query from several parts: goodsid, the itemparam argument, the site and user
     * ids held in GlobalParam, and a seller id derived from settingid.
     */
    public String createItemProductInfo(String settingid , String managerserverurl , String itemparam){

        try {
            if(managerserverurl == null || managerserverurl.trim().length() == 0){
                return null;
            }
            String itemProductURL = null;
            if(goodShowType == 2){
                if(goodsshowurl == null || goodsshowurl.trim().length() == 0){
                    return null;
                }
                itemProductURL = goodsshowurl;
            }
            if(goodShowType == 1){
                if(goodsid == null || goodsid.trim().length() == 0){
                    return null;
                }
                itemProductURL = managerserverurl +"/goodsinfo/api.php?siteid="+ GlobalParam.getInstance()._siteid +"&itemid="+goodsid +"&itemparam="+itemparam+"&sellerid="+XNCoreUtils.getSiteidFromSettingid(settingid)+"&user_id="+GlobalParam.getInstance()._uid+"&type=2";

            }
            return itemProductURL;
        } catch (Exception e) {
            XNLOG.w("Exception ",e.toString());
        }
        return null;
    }

    public String creatSystemMsg2UI(){
        // Maps msgsubtype to display text, and unknown subtypes give "". For an evaluation
        // response, the text is the score text and then the solve text, each followed by ";". It
        // ends with "\n建议：" and the proposal only when the proposal is non-blank.
        if(msgsubtype == MSG_TYPE_SYSTEM_REQUSET_EVALUATE){
            return "您的评价邀请已成功发出";
        }
        if(msgsubtype == MSG_TYPE_SYSTEM_EVALUATE){
            return "您的评价已提交！";
        }
        if(msgsubtype == MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RESPONSE){
            String solvestatusStr = XNCoreUtils.getSolveText(solvestatus)+";";
            if(solvestatusStr == null || solvestatusStr.trim().length() == 0){
                solvestatusStr = "";
            }
            String proposalstr = "\n建议："+proposal;
            if(proposal == null || proposal.trim().length() == 0){
                proposalstr = "";
            }
            return "评价结果："+XNCoreUtils.getScoreText(score)+";"+solvestatusStr+proposalstr;
        }
        if(msgsubtype == MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE){
            return "您已经接收访客, 可进行咨询会话";
        }
        return "";
    }



}
