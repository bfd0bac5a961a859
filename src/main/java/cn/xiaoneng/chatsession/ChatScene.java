/*
 * Holds one chat session's scene settings in public fields: evaluation flags, agent score, device
 * type, entry source, server session id, product info and the client id the server detected.
 * update merges a JSON scene string into these fields and reports whether any of them changed.
 * Integer keys that are absent count as 0. String keys that are absent or blank leave the current
 * value in place.
 */
package cn.xiaoneng.chatsession;

import cn.xiaoneng.utils.XNLOG;

import org.json.JSONObject;

//存放客户端
public class ChatScene {

	public int enableevaluation;//是否允许评价
	public int score;//客服的分数
	public int evaluable;//是否允许对客服进行评分
	public int devicetype;//设备类型
	public String source;//来源/路径:input
	public String sessionid = null;//服务器给的sessionid
	public JSONObject productinfo = null;//商品参数
	public String clientid = null;	//服务器检测到的客户端id
	
	/**
	 * The defaults are source "input" and 0 for every integer field, so update only reports a
	 * change once the JSON carries a different value.
	 */
	public ChatScene(){
		source = "input";
		enableevaluation = 0;
		score = 0;
		evaluable = 0;
		devicetype = 0;
	}
	
	//更新场景标志
	public boolean update(String scenejsonstr){
		// Returns true only when at least one field took a new value. For example, from the
		// defaults, {"score":5} sets score to 5 and returns true, and the same string passed again
		// returns false.
		try{
			
			// Null or all-whitespace input changes nothing and returns false.
			if(scenejsonstr == null || scenejsonstr.trim().length() == 0)
				return false;
			
			JSONObject scene = new JSONObject(scenejsonstr);
			
			boolean bupdate = false;
			// A missing integer key is treated as 0, so a scene without "enableevaluation" resets
			// a non-zero value to 0 and counts as a change. The same holds for score, evaluable
			// and devicetype.
			int newenableevaluation = 0;
			if(scene.has("enableevaluation"))
				newenableevaluation = scene.getInt("enableevaluation");
            if(newenableevaluation != enableevaluation){
                enableevaluation = newenableevaluation;
                bupdate = true;  
            }
            
            int newscore = 0;
            if(scene.has("score"))
                newscore = scene.getInt("score");
            if(newscore != score){
                score = newscore;
                bupdate = true;  
            }
            
            int newevaluable = 0;
            if(scene.has("evaluable"))
                newevaluable = scene.getInt("evaluable");
            if(newevaluable != evaluable){
                evaluable = newevaluable;
                bupdate = true;  
            }
            
            // A blank or missing source keeps the current source instead of clearing it. sessionid
            // and productinfo below follow the same rule.
            String newsource = "";
            if(scene.has("source"))
                newsource = scene.getString("source");
            if((newsource != null && newsource.trim().length() != 0) && !newsource.equals(source)){
               source = newsource;
               bupdate = true; 
            }
            
            int newdevicetype = 0;
            if(scene.has("devicetype"))
                newdevicetype = scene.getInt("devicetype");
            if(newdevicetype != devicetype){
                devicetype = newdevicetype;
                bupdate = true; 
            }
            
            String newsessionid = "";
            if(scene.has("sessionid"))
                newsessionid = scene.getString("sessionid");
            if((newsessionid != null && newsessionid.trim().length() != 0) && !newsessionid.equals(sessionid)){
                sessionid = newsessionid;
                bupdate = true; 
            }
            
            String newproductinfo = "";          
            if(scene.has("productinfo"))
                newproductinfo = scene.getString("productinfo");
            // The new text is compared with the current object's string form, which is "null"
            // while productinfo is unset, so the first non-blank value always counts as a change.
            if((newproductinfo != null && newproductinfo.trim().length() != 0) && !newproductinfo.equals(String.valueOf(productinfo))){
                productinfo = new JSONObject(newproductinfo);
                bupdate = true; 
            }
            
            XNLOG.e("update",enableevaluation + "," + score + "," + evaluable + "," + sessionid + "," + productinfo);
              
            return bupdate;
            
		}catch(Exception e){
			// Malformed JSON or a wrongly typed value ends here with false, but any fields already
			// assigned above keep their new values.
			XNLOG.w("Exception update ", e.toString());
			return false;
		}
	}

}
