/*
 * Receives download and window requests as strings, normalizes them, and posts each one as a
 * Message to a Handler, so the work runs on that Handler's thread. Several methods receive lists
 * packed into one string as "!@!"-separated items ending in ";". Those methods run each string
 * through preprocessUrl, URL-decode it, split it with decodeJsEncodedArray, and put the lists into
 * a Bundle under fixed keys. If decoding fails, the message is still sent, and only the keys
 * stored before the failure are present. The peer id, client version and hide mark are only stored
 * and returned.
 */
package com.cyvolio.union;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class JsInterface {

    public static final String TAG = "JsInterface";

    public static final String NameSpace = "share";

    /**
     * Message ids run consecutively from 1 (MSG_JS_ADDTASK) to 11 (MSG_JS_PREVIEWS_ONLINE); the
     * Handler tells requests apart by these values.
     */
    public static final int MSG_JS_ADDTASK = 1;
    public static final int MSG_JS_ADDTASKS = MSG_JS_ADDTASK + 1;
    public static final int MSG_JS_OPENWINDOW = MSG_JS_ADDTASKS + 1;
    public static final int MSG_JS_ADDTASK_EX = MSG_JS_OPENWINDOW + 1;
    public static final int MSG_JS_ADDTASK_BY_INFO = MSG_JS_ADDTASK_EX + 1;
    public static final int MSG_JS_OPENWINDOW_WITH_DOWNLOADLIST = MSG_JS_ADDTASK_BY_INFO + 1;
    public static final int MSG_JS_OPENWINDOW_WITH_DOWNLOADLISTEX = MSG_JS_OPENWINDOW_WITH_DOWNLOADLIST + 1;
    public static final int MSG_JS_ADDTASK_BY_INFOS = MSG_JS_OPENWINDOW_WITH_DOWNLOADLISTEX + 1;
    public static final int MSG_JS_OPEN_TRANSCODE_DOWNLOADLIST = MSG_JS_ADDTASK_BY_INFOS + 1;
    public static final int MSG_JS_FIRST_OPEN_URL = MSG_JS_OPEN_TRANSCODE_DOWNLOADLIST + 1;
    public static final int MSG_JS_PREVIEWS_ONLINE = MSG_JS_FIRST_OPEN_URL + 1;
    

    /**
     * Every request method posts to this Handler; it must not be null, or obtainMessage throws.
     */
    private Handler mHandler;
    
    private String mPeerId;
    private int nHideMark = 0;
    
    @Deprecated
    public JsInterface(Handler handler) {
        mHandler = handler;
    }

    public JsInterface(Handler handler, String peerId, String version) {
        mHandler = handler;
        mPeerId = peerId;
        mVersion = version;   
    }

    private String mVersion;
    
    // Splits a "!@!"-separated string terminated by ";" into its parts
    private ArrayList<String> decodeJsEncodedArray(String inStr) {
    	ArrayList<String> ret = null;
    	
    	final String szSplitFlag = "!@!";
    	final String szEnd = ";";
    	
    	// Null, empty, or a string not ending in ";" gives null rather than an empty list; the
    	// handler then receives a null list for that key.
    	if(inStr == null || inStr == "" || !inStr.endsWith(szEnd))
    		return ret;
    	
    	int nRet = inStr.indexOf(szSplitFlag);
    	ret = new ArrayList<String>();
    	
    	String sTmp = inStr;
    	
    	// For "a!@!b!@!c;", each pass takes the text before the next separator: it adds "a" and
    	// then "b", and leaves "c;".
    	while (nRet != -1) {
    		
    		ret.add(sTmp.substring(0, nRet));
    		sTmp = sTmp.substring(nRet + szSplitFlag.length(), sTmp.length());
    		nRet = sTmp.indexOf(szSplitFlag);
    	}
    	
    	// Only the last item loses the final ";": "c;" becomes "c", and "a!@!;" yields ["a", ""].
    	ret.add(sTmp.substring(0, sTmp.length() - 1));
    	
    	return ret;
    }

    // Escapes '+' and '*' so they survive a later URL decode
    public static String preprocessUrl(String oldUrl) {
    	String newUrl = oldUrl;
    	
   	
		try {

			// URLEncoder turns "+" into "%2B", so "a+b" becomes "a%2Bb" and a later
			// URLDecoder.decode returns "a+b" instead of "a b". A null oldUrl makes replace throw
			// inside the try, so null is returned.
			String encodedFlag1 = URLEncoder.encode("+", "UTF-8");
			String encodedFlag2 = URLEncoder.encode("*", "UTF-8");
			
	    	newUrl = newUrl.replace("+",encodedFlag1);
	    	newUrl = newUrl.replace("*",encodedFlag2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

        return newUrl;
    }
    
    /**
     * The URL is escaped but not decoded here; the Handler gets "+" as "%2B".
     */
    public void addTask(String taskName, String taskUrl) {
    	
        String newTaskUrl = preprocessUrl(taskUrl);

        Bundle bun = new Bundle();
        bun.putString("name", taskName);
        bun.putString("url", newTaskUrl);
        Message msg = mHandler.obtainMessage(MSG_JS_ADDTASK);
        msg.setData(bun);
        msg.sendToTarget();
    }

	public void addTaskEx(String taskName, String taskUrl, String strRefUrl) {
    	
        String newTaskUrl = preprocessUrl(taskUrl);
        String newRefUrl = preprocessUrl(strRefUrl);

        Bundle bun = new Bundle();
        bun.putString("name", taskName);
        bun.putString("url", newTaskUrl);
        bun.putString("refurl", newRefUrl);
        Message msg = mHandler.obtainMessage(MSG_JS_ADDTASK_EX);
        msg.setData(bun);
        msg.sendToTarget();
    }
	
	/**
	 * Only the URL string is escaped; both strings are passed whole under "names" and "urls"
	 * without splitting.
	 */
	public void addTasks(String taskNames, String taskUrls) {
    	
		String newTaskurls = preprocessUrl(taskUrls);
		
        Bundle bun = new Bundle();
        bun.putString("names", taskNames);
        bun.putString("urls", newTaskurls);
        Message msg = mHandler.obtainMessage(MSG_JS_ADDTASKS);
        msg.setData(bun);
        msg.sendToTarget();
    }
	
	/**
	 * Values are passed through unchanged, with no escaping or decoding.
	 */
	public void addTaskByFileInfo(String fileName, String fileCid, String fileGCid, String fileSize) {
    	
        Bundle bun = new Bundle();
        bun.putString("name", fileName);
        bun.putString("cid", fileCid);
        bun.putString("gcid", fileGCid);
        bun.putString("fsize", fileSize);
        Message msg = mHandler.obtainMessage(MSG_JS_ADDTASK_BY_INFO);
        msg.setData(bun);
        msg.sendToTarget();
    }
	
	public void addTaskByFileInfos(String fileNames, String fileCids, String fileGCids, String fileSizes) {
    	
		// Escaping before decoding keeps literal "+" while still decoding %xx: "a+b%20c!@!d;"
		// becomes "a+b c!@!d;" and then splits to ["a+b c", "d"].
		String newFileNames = preprocessUrl(fileNames);
		String newFileCids = preprocessUrl(fileCids);
		String newFileGcids = preprocessUrl(fileGCids);
		String newFileSizes = preprocessUrl(fileSizes);


        Bundle bun = new Bundle();
       try {
    	   newFileNames = URLDecoder.decode(newFileNames, "UTF-8");
    	   newFileCids = URLDecoder.decode(newFileCids, "UTF-8");
    	   newFileGcids = URLDecoder.decode(newFileGcids, "UTF-8");
    	   newFileSizes = URLDecoder.decode(newFileSizes, "UTF-8");
    	   
           ArrayList< String> names = decodeJsEncodedArray(newFileNames);
           ArrayList< String> cids = decodeJsEncodedArray(newFileCids);
           ArrayList< String> gCids = decodeJsEncodedArray(newFileGcids);
           ArrayList< String> fsizes = decodeJsEncodedArray(newFileSizes);

           // These puts come after all four decodes, so a decode failure leaves the Bundle empty.
           // The four lists are not checked to have equal lengths.
           bun.putStringArrayList("fileNameList", names);
           bun.putStringArrayList("fileCidList", cids);
           bun.putStringArrayList("fileGcidList", gCids);
           bun.putStringArrayList("fileSizeList", fsizes);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
       
        Message msg = mHandler.obtainMessage(MSG_JS_ADDTASK_BY_INFOS);
        msg.setData(bun);
        msg.sendToTarget();
    }

    public void previewsOnline(String fileName, String fileUrl) {
    	
		String newFileUrl = preprocessUrl(fileUrl);
        Bundle bun = new Bundle();
        bun.putString("name", fileName);
        bun.putString("url", newFileUrl);
        
        // Sent even if fileName or fileUrl is null; the Bundle then holds null for that key.
        Message msg = mHandler.obtainMessage(MSG_JS_PREVIEWS_ONLINE);
        msg.setData(bun);
        msg.sendToTarget();
    }

    /**
     * Stored only; getHideMark returns the last value, starting at 0.
     */
    public void setHideMark(int mark) {
    	
    	nHideMark = mark;
    }
	
	public int getHideMark() {
		
		return nHideMark;
	}
	
    public void openWindow(String titleName, String titleUrl) {
        String newTitleUrl = preprocessUrl(titleUrl);

        Bundle bun = new Bundle();
        bun.putString("titlename", titleName);
        bun.putString("titleurl", newTitleUrl);
        Message msg = mHandler.obtainMessage(MSG_JS_OPENWINDOW);
        msg.setData(bun);
        msg.sendToTarget();
    }
    
	public void openWindowWithDownloadList(String pageUrl, String isCollection, String fileCids, String fileGcids, String fileNames, 
    		String fileSizes, String fileFormats, String fileCaptions, String fileHots, String updateTimes) {
		// pageUrl is escaped but never decoded, unlike the list arguments.
		String newPageUrl = preprocessUrl(pageUrl);
		String newFileCids = preprocessUrl(fileCids);
		String newFileGcids = preprocessUrl(fileGcids);
		String newFileNames = preprocessUrl(fileNames);
		String newFileSizes = preprocessUrl(fileSizes);
		String newFileFormats = preprocessUrl(fileFormats);
		String newFileCaptions = preprocessUrl(fileCaptions);
		String newFileHots = preprocessUrl(fileHots);
		String newUpdateTimes = preprocessUrl(updateTimes);
		
		
        Bundle bun = new Bundle();
       try {
    	   // url and isCollection are stored before any decoding, so they stay in the Bundle even
    	   // if a later decode throws.
    	   bun.putString("url", newPageUrl);
    	   bun.putString("isCollection", isCollection);
    	   
    	   newFileCids = URLDecoder.decode(newFileCids, "UTF-8");
    	   newFileGcids = URLDecoder.decode(newFileGcids, "UTF-8");
    	   newFileNames = URLDecoder.decode(newFileNames, "UTF-8");
    	   newFileSizes = URLDecoder.decode(newFileSizes, "UTF-8");
    	   newFileFormats = URLDecoder.decode(newFileFormats, "UTF-8");
    	   newFileCaptions = URLDecoder.decode(newFileCaptions, "UTF-8");
    	   newFileHots = URLDecoder.decode(newFileHots, "UTF-8");
    	   
           ArrayList< String> names = decodeJsEncodedArray(newFileNames);
           ArrayList< String> cids = decodeJsEncodedArray(newFileCids);
           ArrayList< String> gcids = decodeJsEncodedArray(newFileGcids);
           ArrayList< String> fsizes = decodeJsEncodedArray(newFileSizes);
           ArrayList< String> formats = decodeJsEncodedArray(newFileFormats);
           ArrayList< String> captions = decodeJsEncodedArray(newFileCaptions);
           ArrayList< String> hots = decodeJsEncodedArray(newFileHots);
           
           
           // The seven lists are stored together only after every decode has succeeded.
           bun.putStringArrayList("fileNameList", names);
           bun.putStringArrayList("fileCidList", cids);
           bun.putStringArrayList("fileGcidList", gcids);
           bun.putStringArrayList("fileSizeList", fsizes);
           bun.putStringArrayList("fileFormatList", formats);
           bun.putStringArrayList("fileCaptionList", captions);
           bun.putStringArrayList("fileHotList", hots);
           
           // updateTimes is optional; a null value skips the key "updateTimeList" while the other
           // lists are kept.
           if (newUpdateTimes != null) {
               newUpdateTimes = URLDecoder.decode(newUpdateTimes, "UTF-8");
               ArrayList< String> times = decodeJsEncodedArray(newUpdateTimes);
               bun.putStringArrayList("updateTimeList", times);
           }
           
		} catch (Exception e) {
			
			e.printStackTrace();
		}
       
        Message msg = mHandler.obtainMessage(MSG_JS_OPENWINDOW_WITH_DOWNLOADLIST);
        msg.setData(bun);
        msg.sendToTarget();
    }
	
	/**
	 * The single argument is stored under "url", though its parameter is named title.
	 */
	public void openWindowWithDownloadListEx(String title) {
		String newTitle = preprocessUrl(title);
		
        Bundle bun = new Bundle();
       try {
           bun.putString("url", newTitle);
           
		} catch (Exception e) {
			e.printStackTrace();
		}
       
        Message msg = mHandler.obtainMessage(MSG_JS_OPENWINDOW_WITH_DOWNLOADLISTEX);
        msg.setData(bun);
        msg.sendToTarget();
    }

    public String getPeerId() {
        return mPeerId;
    }

    public String getClientVersion() {
        return mVersion;
    }
    
    public void openTranscodeDownloadList(String pageUrl, String fileNames, 
    		String fileFormats, String downloadUrls, String cids,
			  String gcids, String fileSizes, String downloadCounts,
			  String updateTimes) {
    	// Every argument is escaped first; null arguments stay null, which the checks below depend
    	// on.
    	String newPageUrl = preprocessUrl(pageUrl);
    	String newFileNames = preprocessUrl(fileNames);
    	String newFileFormats = preprocessUrl(fileFormats);
    	String newDownloadUrls = preprocessUrl(downloadUrls);
    	String newCids  = preprocessUrl(cids);
    	String newGcids  = preprocessUrl(gcids);
    	String newFileSizes  = preprocessUrl(fileSizes);
    	String newDownloadCounts  = preprocessUrl(downloadCounts);
    	String newUpdateTimes = preprocessUrl(updateTimes);

        Bundle bun = new Bundle();
       try {

    	   // fileNames and fileFormats are required, while the six later lists are each added only
    	   // when their argument is non-null.
    	   bun.putString("pageUrl", newPageUrl);
    	   newFileNames = URLDecoder.decode(newFileNames, "UTF-8");
    	   
    	   ArrayList< String> fNames = decodeJsEncodedArray(newFileNames);
           
           newFileFormats = URLDecoder.decode(newFileFormats, "UTF-8");
           ArrayList< String> fileFormats2 = decodeJsEncodedArray(newFileFormats);
           
           bun.putStringArrayList("fileNameList", fNames);
           bun.putStringArrayList("fileFormatList", fileFormats2);
           // Each optional list is put right after its own decode, so a failure partway through
           // keeps the lists already added and drops the rest.
           if (newDownloadUrls != null) {
        	   newDownloadUrls = URLDecoder.decode(newDownloadUrls, "UTF-8");
               ArrayList< String> downloadUrls2 = decodeJsEncodedArray(newDownloadUrls);
               bun.putStringArrayList("downloadUrlList", downloadUrls2); 
           }
           
           if (newCids != null) {
           	  newCids = URLDecoder.decode(newCids, "UTF-8");
               ArrayList< String> Cids = decodeJsEncodedArray(newCids);
               bun.putStringArrayList("cidList", Cids);
           }
           
           if (newGcids != null) {
           	  newGcids = URLDecoder.decode(newGcids, "UTF-8");
               ArrayList< String> gCids = decodeJsEncodedArray(newGcids);
               bun.putStringArrayList("gcidList", gCids);
           }
           
           if (newFileSizes != null) {	   
           	  newFileSizes = URLDecoder.decode(newFileSizes, "UTF-8");
              ArrayList< String> fSizes = decodeJsEncodedArray(newFileSizes);
              bun.putStringArrayList("fileSizeList", fSizes);
           }
           
           if (newDownloadCounts != null) {	   
           	  newDownloadCounts = URLDecoder.decode(newDownloadCounts, "UTF-8");
              ArrayList< String> downloadCounts2 = decodeJsEncodedArray(newDownloadCounts);
              bun.putStringArrayList("downloadCountList", downloadCounts2);
           }
           
           if (newUpdateTimes != null) {
        	   newUpdateTimes = URLDecoder.decode(newUpdateTimes, "UTF-8");
               ArrayList< String> updateTimes2 = decodeJsEncodedArray(newUpdateTimes);
               bun.putStringArrayList("updateTimeList", updateTimes2);
           }
           
		} catch (Exception e) {
			e.printStackTrace();
		}
       
        Message msg = mHandler.obtainMessage(MSG_JS_OPEN_TRANSCODE_DOWNLOADLIST);
        msg.setData(bun);
        msg.sendToTarget();
    }
}
