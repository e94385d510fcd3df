/*
 * Answers feature-support questions from the logged-in session. A fixed login number turns on
 * every mask check and the JT check without reading login data. Other logins read
 * BabyMainApplication's login data and get false when it is absent. Each mask check takes the
 * first two characters of the login mask, converts them with StringUtil.hexString2binaryString,
 * left-pads the result with '0' to eight characters and tests one position. bSupportHelpInfo
 * depends only on the installed package name.
 */
package com.dorroro.baby.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.application.BabyMainApplication;
import com.dorroro.baby.model.LoginRspDto;

public class FunctionMask {
	/**
	 * Static, process-wide flag; nothing in this class reads it except its getter.
	 */
	private static boolean bNeedToGetUnreadVoice = false;

	public static boolean isbNeedToGetUnreadVoice() {
		return bNeedToGetUnreadVoice;
	}

	public static void setbNeedToGetUnreadVoice(boolean bneedToGetUnreadVoice) {
		bNeedToGetUnreadVoice = bneedToGetUnreadVoice;
	}

	public static boolean isSupportJT(Context context) {
		String loginName = Utils.getLoginAddr(context);
		boolean bSupport = true;
		// The fixed login number returns true without reading login data.
		if (!TextUtils.isEmpty(loginName) && loginName.equals("13000000000")) {
			bSupport = true;
		} else { 
			// Other logins: no login data or an empty terminal type gives false; a type containing
			// "G211" gives false; any other type gives true.
			LoginRspDto rspDto = BabyMainApplication.getInstance()
					.getLoginData();
			String type = null;
			if (rspDto != null) {
				type = rspDto.getTerminalinfo().getType();
			} else {
				return false;
			}
			if (TextUtils.isEmpty(type)) {
				return false;
			} else {
				if (type.contains("G211")) {
					bSupport = false;
				} else {
					bSupport = true;
				}
			}
		}
		return bSupport;
	}
	
	public static boolean isSupportSettingName(Context context) {
        boolean bSupport= true;
	     String loginName = Utils.getLoginAddr(context);
         // Any login other than the fixed number, including an empty one, goes through the mask.
         // An absent or empty mask means unsupported.
         if (TextUtils.isEmpty(loginName)
                 || !loginName.equals("13000000000")) {
        	 LoginRspDto rspDto = BabyMainApplication.getInstance()
     				.getLoginData();
   		    String mask=null;
     		  if(rspDto!=null)
     		  {
     			  mask = rspDto.getMask();
     		  }
        	 if(TextUtils.isEmpty(mask))
        	 {
        		 bSupport = false;
        	 }
        	 else
        	 {
        		 //mask is hex string
        		String bString =   StringUtil.hexString2binaryString(mask.substring(0, 2));
           	    // Padding to eight characters makes charAt at indexes 3 to 7 valid and counts
           	    // positions from the left.
           	    bString = StringUtil.leftPading(bString, "0", 8);
           	    Log.v("Baby", "binaryStr "+  bString);
        		 // Index 7 is the last of the eight characters. The padded string 10100101 has '1'
        		 // there, so this returns true.
        		 int index = 7;// 0-index
         		if (bString.charAt(index) == '1') {
         	    	bSupport = true;
         	    }
         	    else
         	    { 
         	    	bSupport = false;
         	    } 
        	 }
         }
         return bSupport;
	}
	
	/**
	 * Same steps as isSupportSettingName, testing a different mask position.
	 */
	public static boolean isSupportRecord(Context context) {
        boolean bSupport= true;
	     String loginName = Utils.getLoginAddr(context);
         if (TextUtils.isEmpty(loginName)
                 || !loginName.equals("13000000000")) {
        	 LoginRspDto rspDto = BabyMainApplication.getInstance()
     				.getLoginData();
   		    String mask=null;
     		  if(rspDto!=null)
     		  {
     			  mask = rspDto.getMask();
     		  }
        	 if(TextUtils.isEmpty(mask))
        	 {
        		 bSupport = false;
        	 }
        	 else
        	 {
        		 //mask is hex string
        		String bString =   StringUtil.hexString2binaryString(mask.substring(0, 2));
           	    bString = StringUtil.leftPading(bString, "0", 8);
           	    Log.v("Baby", "binaryStr "+  bString);
        		 // Index 6, second from the end; with 10100101 it is '0', so this returns false.
        		 int index = 6;// 0-index
         		if (bString.charAt(index) == '1') {
         	    	bSupport = true;
         	    }
         	    else
         	    { 
         	    	bSupport = false;
         	    } 
        	 }
         }
         return bSupport;
	}

	public static boolean isSupportGsensor(Context context) {
        boolean bSupport= true;
	     String loginName = Utils.getLoginAddr(context);
         if (TextUtils.isEmpty(loginName)
                 || !loginName.equals("13000000000")) {
        	 LoginRspDto rspDto = BabyMainApplication.getInstance()
     				.getLoginData();
   		    String mask=null;
     		  if(rspDto!=null)
     		  {
     			  mask = rspDto.getMask();
     		  }
        	 if(TextUtils.isEmpty(mask))
        	 {
        		 bSupport = false;
        	 }
        	 else
        	 {
        		 //mask is hex string
        		String bString =   StringUtil.hexString2binaryString(mask.substring(0, 2));
           	    bString = StringUtil.leftPading(bString, "0", 8);
           	    Log.v("Baby", "binaryStr "+  bString);
        		 // Index 5; with 10100101 it is '1', so isSupportGsensor returns true.
        		 int index = 5;// 0-index
         		if (bString.charAt(index) == '1') {
         	    	bSupport = true;
         	    }
         	    else
         	    { 
         	    	bSupport = false;
         	    } 
        	 }
         }
         return bSupport;
	}

	public static boolean isSupportAnswerOption(Context context) {
        boolean bSupport= true;
	     String loginName = Utils.getLoginAddr(context);
         if (TextUtils.isEmpty(loginName)
                 || !loginName.equals("13000000000")) {
        	 LoginRspDto rspDto = BabyMainApplication.getInstance()
     				.getLoginData();
   		    String mask=null;
     		  if(rspDto!=null)
     		  {
     			  mask = rspDto.getMask();
     		  }
        	 if(TextUtils.isEmpty(mask))
        	 {
        		 bSupport = false;
        	 }
        	 else
        	 {
        		 //mask is hex string
        		String bString =   StringUtil.hexString2binaryString(mask.substring(0, 2));
           	    bString = StringUtil.leftPading(bString, "0", 8);
           	    Log.v("Baby", "binaryStr "+  bString);
        		 // Index 4; with 10100101 it is '0', so this returns false.
        		 int index = 4;// 0-index
         		if (bString.charAt(index) == '1') {
         	    	bSupport = true;
         	    }
         	    else
         	    { 
         	    	bSupport = false;
         	    } 
        	 }
         }
         return bSupport;
	}

	public static boolean isSupportLocation(Context context) {
	         boolean bSupport= true;
		     String loginName = Utils.getLoginAddr(context);
	         if (TextUtils.isEmpty(loginName)
	                 || !loginName.equals("13000000000")) {
	        	 LoginRspDto rspDto = BabyMainApplication.getInstance()
	     				.getLoginData();
	   		    String mask=null;
	     		  if(rspDto!=null)
	     		  {
	     			  mask = rspDto.getMask();
	     		  }
	        	 if(TextUtils.isEmpty(mask))
	        	 {
	        		 bSupport = false;
	        	 }
	        	 else
	        	 {
	        		 //mask is hex string
	        		String bString =   StringUtil.hexString2binaryString(mask.substring(0, 2));
	           	    bString = StringUtil.leftPading(bString, "0", 8);
	           	    Log.v("Baby", "binaryStr "+  bString);
	        		 // Index 3; with 10100101 it is '0', so this returns false.
	        		 int index = 3;// 0-index
	         		if (bString.charAt(index) == '1') {
	         	    	bSupport = true;
	         	    }
	         	    else
	         	    { 
	         	    	bSupport = false;
	         	    } 
	        	 }
	         }
	         return bSupport;
		}
	
	
	/**
	 * True only when the package name contains the literal substring tested below. A lookup
	 * failure is logged and yields false.
	 */
	public static boolean bSupportHelpInfo() {
		boolean bSupport = false;
		Context context = BabyMainApplication.getInstance().getApplicationContext();;
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String packageName = pinfo.packageName;
			if (packageName.contains("huluwa")) {
				bSupport = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bSupport;
	}


}
