/*
 * Builds the {code, message, data} JSON replies passed to the modules' JavaScript callbacks, with
 * 1 meaning success and 2 meaning error.
 */
package com.sellelio.plugins;

import com.alibaba.fastjson.JSONObject;

public class CommonUtils {
    public final static int SUCCESS_CODE=1;
    public final static int ERROR_CODE=2;
    public static JSONObject getJsonMessage(int code, String message, Object data){
        try{
            JSONObject jsonObject =  new  JSONObject() ;
            // A null conversion leaves out "data"; a result that is not an object fails the cast,
            // and the method then returns null.
            JSONObject result=(JSONObject)JSONObject.toJSON(data);
            jsonObject.put("code", code);
            jsonObject.put("message",message);
            if(result!=null)
                jsonObject.put("data",result);
            return jsonObject;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
