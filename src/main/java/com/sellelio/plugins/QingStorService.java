/*
 * Uploads, deletes, inspects and lists objects in one QingStor bucket for a uni-app page, replying
 * through callbacks with {code, message, data} JSON. create must run first: it builds the SDK
 * client from the caller's keys, zone and optional endpoint, then stores the Bucket and its public
 * base address in fields that the other methods read. A later create replaces both fields, so
 * later calls go to the new bucket. Each operation accepts one HTTP status and reports any other
 * status through the error callback, with the SDK output as data. Exceptions go to the error
 * callback with their message.
 */
package com.sellelio.plugins;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.qingstor.sdk.config.EnvContext;
import com.qingstor.sdk.service.Bucket;
import com.qingstor.sdk.service.QingStor;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.net.URI;

public class QingStorService extends UniModule {
    public static final String TAG="QingStorService";
    /**
     * Set by create and used by every other operation; it is null until create succeeds.
     */
    private   Bucket bucket  = null;
    /**
     * The base URL for public object links; create builds it and putObject puts it in front of
     * keys in its reply.
     */
    private   String bucketAddress="";

    /**
     * These match the CommonUtils codes; this class uses its own copies with its own
     * getJsonMessage.
     */
    public final static int SUCCESS_CODE=1;
    public final static int ERROR_CODE=2;
    @UniJSMethod(uiThread = false)
    public void create(JSONObject options,  UniJSCallback callback,  UniJSCallback errorCallback) {
        try {
            String accessKeyId = options.getString("accessKeyId");
            String secretAccessKey = options.getString("secretAccessKey");
            String bucketName = options.getString("bucketName");
            String zone = options.getString("zone");
            // Credentials go only into the SDK context; this class neither logs them nor keeps
            // them in a field.
            EnvContext envContext = new EnvContext(accessKeyId, secretAccessKey);
            // An optional endpoint points the SDK at another QingStor server than the public one.
            String endpoint = options.getString("endpoint");
            if (endpoint != null)
                envContext.setEndpoint(endpoint);
            QingStor qingStor = new QingStor(envContext);
            URI  uri=  envContext.getEndpoint();
            bucketAddress=String.format("%s://%s.%s.%s",uri.getScheme(),bucketName,zone,uri.getHost());
            bucket = qingStor.getBucket(bucketName, zone);
            Log.i(TAG,bucketAddress);
            Log.i(TAG, "service created!");
            JSONObject jsonObject= getJsonMessage(SUCCESS_CODE,"service created!", null);
            if(callback!=null)
                callback.invoke(jsonObject);
        }catch (Exception e){
            if (errorCallback != null) {
                errorCallback.invoke(getJsonMessage(ERROR_CODE, e.getMessage(), null));
            }
        }
    }
    /**
     * Builds the same reply as CommonUtils.getJsonMessage and also logs each one. SDK output
     * objects given as data are converted through fastjson's bean conversion.
     */
    private  JSONObject getJsonMessage(int code,String message,Object data){
        try{
            JSONObject jsonObject =  new  JSONObject() ;
            JSONObject result=(JSONObject)JSONObject.toJSON(data);
            jsonObject.put("code", code);
            jsonObject.put("message",message);
            if(result!=null)
                jsonObject.put("data",result);
            Log.i(TAG,jsonObject.toJSONString());
            return jsonObject;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @UniJSMethod(uiThread = false)
    public void putObject(JSONObject options, final UniJSCallback callback, UniJSCallback errorCallback) {
        try {
            // Only putObject checks this; the delete, head and list calls dereference bucket
            // directly and report the NullPointerException if create never succeeded.
            if (bucket == null) {
                errorCallback.invoke(getJsonMessage(ERROR_CODE, "service is not init!", null));
                return;
            }
            // A missing fileName makes new File throw, and the catch reports it; a missing
            // contentType is passed on as null.
            String fileName = options.getString("fileName");
            String key = options.getString("key");
            String contentType = options.getString("contentType");
            File file =  new File(fileName);
            if (!file.exists()) {
                errorCallback.invoke(getJsonMessage(ERROR_CODE, "file not found!", null));
               return;
            }
            Bucket.PutObjectInput input = new Bucket.PutObjectInput();
            // The SDK sends the local file as the body, and the length comes from the file, so the
            // request declares its exact size.
            input.setBodyInputFile(file);
            input.setContentType(contentType);
            input.setContentLength(file.length());
            Bucket.PutObjectOutput  output = bucket.putObject(key, input);
            // Only 201 counts as stored; any other status comes back as an error carrying the
            // converted output.
            if (output.getStatueCode() == 201) {
                String url = String.format("%s/%s", bucketAddress, key);
                JSONObject res = new JSONObject();
                res.put("url",url);
                res.put("statueCode",output.getStatueCode());
                res.put("requestId",output.getRequestId());
                res.put("eTag",output.getETag());
                JSONObject jsonObject= getJsonMessage(SUCCESS_CODE,"file created!", res);
                Log.i(TAG, url);
                callback.invoke(jsonObject);
            } else{
                errorCallback.invoke(getJsonMessage(ERROR_CODE, "file created fail!", output));
            }
        }catch (Exception e){
            e.printStackTrace();
            errorCallback.invoke(getJsonMessage(ERROR_CODE, e.getMessage(), null));
        }
    }
    @UniJSMethod(uiThread = false)
    public void deleteObject(String key,UniJSCallback callback,UniJSCallback errorCallback){
        try {
            Log.i(TAG,"key="+key);
            Bucket.DeleteObjectOutput output = bucket.deleteObject(key);
            // 204 is the only status treated as deleted.
            if(output.getStatueCode()==204){
                callback.invoke(getJsonMessage(SUCCESS_CODE, "delete file ok!", output));
                return;
            }
            errorCallback.invoke(getJsonMessage(ERROR_CODE, "delete file fail!", output));
        } catch (Exception e) {
            errorCallback.invoke(getJsonMessage(ERROR_CODE, e.getMessage(), null));
        }
    }
    @UniJSMethod(uiThread = false)
    public void headObject(String key,UniJSCallback callback,UniJSCallback errorCallback){
        try {
        Log.i(TAG,"key="+key);
        // Sends no extra request options; on 200 the reply carries the converted output.
        Bucket.HeadObjectOutput output=  bucket.headObject(key,null);
        if(output.getStatueCode()==200){
            callback.invoke(getJsonMessage(SUCCESS_CODE, "headObject ok!", output));
            return;
        }
        errorCallback.invoke(getJsonMessage(ERROR_CODE, "headObject fail!", output));
        }catch (Exception e){
         errorCallback.invoke(getJsonMessage(ERROR_CODE, e.getMessage(), null));
        }
    }
    @UniJSMethod(uiThread = false)
    public void listObjects(JSONObject options,UniJSCallback callback,UniJSCallback errorCallback){
        try {
            String delimiter = options.getString("delimiter");
            String prefix = options.getString("prefix");
            // A missing "limit" stays null, which leaves the server's default.
            Integer limit = options.getInteger("limit");
            String marker = options.getString("marker");
            // Every option may be absent; absent strings are set on the input as null.
            Bucket.ListObjectsInput listObjectsInput = new Bucket.ListObjectsInput();
            listObjectsInput.setDelimiter(delimiter);
            listObjectsInput.setLimit(limit);
            listObjectsInput.setPrefix(prefix);
            listObjectsInput.setMarker(marker);
            Log.i(TAG, "key=" + options.toJSONString());
            // On 200 the whole listing output becomes the reply's data.
            Bucket.ListObjectsOutput output = bucket.listObjects(listObjectsInput);
            if (output.getStatueCode() == 200) {
                callback.invoke(getJsonMessage(SUCCESS_CODE, "listObjects ok!", output));
                return;
            }
            errorCallback.invoke(getJsonMessage(ERROR_CODE, "listObjects fail!", output));
        }catch (Exception e){
            errorCallback.invoke(getJsonMessage(ERROR_CODE, e.getMessage(), null));
        }
    }
}
