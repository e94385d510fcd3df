/*
 * Checks a server for a newer build of the app, then downloads and hands the package to the
 * installer. A start with action "checkversion" runs AppInfoDownThread, which posts the fetched
 * XML back to updateHandler on the main thread. There it is parsed by AppInfoXMLContentHandler,
 * its message is shown as a notification, and the versions are compared; the outcome goes out as a
 * broadcast and, when newer, as a system-level dialog. Confirming the dialog restarts this service
 * with "downloadfile", which enqueues the APK in DownloadManager and registers two receivers that
 * match broadcasts against the stored downloadId.
 */
package com.dorroro.baby.http;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.ShowSysMessageActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.activity.setting.CustomDialog;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateService extends Service
{
	private String url = null;
	private String middleUrl = "/filefactory/info/";
	private String httpHeader;
	
	private AppInfoXMLContentHandler appInfoXMLContentHandler;
	private final String XML_HEAD = "apk_huluwa";
	private final String APK_NAME = "huluwa.apk";
	private final String SYS_MSG_TAG = "hint";
	private int SYS_MSG_NOTIFICATION_ID = R.layout.sys_msg_notification;
	
	private DownloadManager downloadManager;
	private DownloadManager.Request request;
	private long downloadId;

	private String getHttpHeader(){
	    String httpUrl = Utils.getHttpUrl(this);
	    return httpUrl.substring(0, httpUrl.lastIndexOf("Server")-1);
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent comes from the system restarting the service, so there is no action to
		// run.
		if(intent == null){
			return super.onStartCommand(intent, 0, 0);
		}
		String action = intent.getAction();
		if ("checkversion".equals(action)){
			httpHeader = getHttpHeader();
			url = this.httpHeader + middleUrl + "appinfo.xml";
			Log.v("Baby", "updateservice  url" + url);
			// The network request runs on its own thread; its result comes back through
			// updateHandler, not here.
			try{
				AppInfoDownThread downThread = new AppInfoDownThread(url, updateHandler);
				downThread.start();
			}catch (Exception e){
				stopSelf();
			}
		}else if("downloadfile".equals(action)){
			httpHeader = getHttpHeader();
			url = this.httpHeader + middleUrl + APK_NAME;
			Log.v("Baby", "updateservice 1 url" + url);
			if(url != null){
				// Both receivers are registered before the download is enqueued, so a completion
				// or click broadcast cannot arrive before anyone listens.
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				IntentFilter clickFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
				registerReceiver(receiver, filter);
				registerReceiver(notifiClickReceiver, clickFilter);
				downloadNewApk(url);
			}
		}
		return super.onStartCommand(intent, 0, 0);
	}
	
    /**
     * Keeps the text of the last element seen with tag XML_HEAD as the server version and of
     * SYS_MSG_TAG as the message; other elements are ignored.
     */
    public class AppInfoXMLContentHandler extends DefaultHandler{

        private String tagName = null;
        /**
         * "-1" is the marker isUpdate checks to tell that the XML carried no version element.
         */
        private String serverApkVersion = "-1";
        private String serverApkName;
        private String sys_msg = "";

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            String temp = new String(ch, start, length);
            if (tagName.equals(XML_HEAD)){
                serverApkVersion = temp;
            }else if(tagName.equals(SYS_MSG_TAG)){
            	sys_msg = temp;
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Clearing the tag keeps whitespace between elements from overwriting the values
            // captured inside them.
            tagName = "";
        }

        public void startDocument() throws SAXException
        {
            super.startDocument();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            tagName = localName;
        }

        public String getServerApkVersion()
        {
            return serverApkVersion;
        }

        public String getServerApkName()
        {
            return serverApkName;
        }
        
        public String getSys_msg(){
        	return this.sys_msg;
        }
    }

    /**
     * Each call replaces appInfoXMLContentHandler, so its getters reflect only the latest
     * document; on a parse error the handler keeps whatever it read before the failure.
     */
    private void handleAppInfoXMLContent(String resultStr)
    {
        SAXParserFactory saxfac = SAXParserFactory.newInstance();
        // keep external entities out of the downloaded document
        try{
            saxfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }catch (Exception e){
            // parser does not know these features
        }
        SAXParser saxparser;
        try{
            saxparser = saxfac.newSAXParser();
            XMLReader xmlReader = saxparser.getXMLReader();
            appInfoXMLContentHandler = new AppInfoXMLContentHandler();
            xmlReader.setContentHandler(appInfoXMLContentHandler);
            xmlReader.parse(new InputSource(new StringReader(resultStr)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Performs one POST and reports through the handler: what 9 carries the response body, what 10
     * means any non-200 status or exception.
     */
    public class AppInfoDownThread extends Thread
    {
        private String urlStr = null;
        private String resultStr = null;
        private HttpPost postMethod;
        private Handler updateHandler;

        public AppInfoDownThread(String url, Handler updateHandler)
        {
            urlStr = url;
            this.updateHandler = updateHandler;
        }

        public void run()
        {
            super.run();
            try{
                postMethod = new HttpPost(urlStr);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(postMethod);
                if (response.getStatusLine().getStatusCode() == 200){
                    resultStr = EntityUtils.toString(response.getEntity(), "utf-8");
                    updateHandler.obtainMessage(9, resultStr).sendToTarget();
                }else{
                    updateHandler.obtainMessage(10).sendToTarget();
                }
            }catch (Exception e){
                updateHandler.obtainMessage(10).sendToTarget();
            }
        }
    }
    
    /**
     * Created as a field on the main thread, so handleMessage runs there and may show
     * notifications and dialogs.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case 9: // version info downloaded
        		handleAppInfoXMLContent((String)msg.obj);
        		showNotification(appInfoXMLContentHandler.getSys_msg());
        		boolean canUpdate = isUpdate();
        		// Returns without stopSelf on the update path so the service stays alive while the
        		// dialog waits for the user.
        		if(canUpdate){
        			sendApkVersionCheckFinsh("update_soft");
        			showUpdateDialog();
        		}else{
        			sendApkVersionCheckFinsh("no_update");
        			stopSelf();
        		}
        		break;
			case 10: // version info could not be fetched
				sendApkVersionCheckFinsh("checkversion_error");
				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
        }
    };
    
    /**
     * Opens the system downloads list when the notification of this service's own download is
     * tapped; clicks on other downloads are ignored.
     */
    private BroadcastReceiver notifiClickReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	String extraID = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
            long[] reference =intent.getLongArrayExtra(extraID);
            if (reference == null) {
                return;
            }
            for (long r:reference) {
                if (r == downloadId) {
                	unregisterReceiver(this);
                    Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewDownloadIntent);
                }
            }
        }
    };

	/**
	 * Download-complete broadcasts arrive for every download, so only the one whose id equals
	 * downloadId is handled.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if(downloadId == reference){
				unregisterReceiver(this);
				DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
				myDownloadQuery.setFilterById(reference);
				Cursor myDownload = downloadManager.query(myDownloadQuery);
				String fileUri = "";
				// fileUri stays empty unless the row exists and its status is successful, which
				// routes every other case to the failure toast.
				if (myDownload.moveToFirst()) {
				    int status = myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS);
				    if (DownloadManager.STATUS_SUCCESSFUL == myDownload.getInt(status)) {
				        int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				        fileUri = myDownload.getString(fileNameIdx);
				    }
				}
				myDownload.close();
				
				if(!TextUtils.isEmpty(fileUri)){
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
			        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // The APK MIME type makes the system open the package installer for the
			        // downloaded file.
			        installIntent.setDataAndType(Uri.parse(fileUri),"application/vnd.android.package-archive");
			        startActivity(installIntent);
				}else{
					Toast.makeText(UpdateService.this, R.string.file_exist_download_failure, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	public void downloadNewApk(String url){
    	// A previous copy at the destination path is removed before the new download is enqueued
    	// to the same name.
    	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),APK_NAME);
		try{
			if(file.exists()){
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		request = new DownloadManager.Request(uri);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type is looked up from the extension of the url field, which downloadfile set
		// to end in APK_NAME.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(UpdateService.this.url));
		request.setMimeType(mimeString);
		// setNotificationVisibility exists only on newer API levels; on older ones the call fails
		// with an Error, hence Throwable, and the older running-notification flag is used instead.
		try{
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}catch(Throwable e){
			request.setShowRunningNotification(true);
		}
		request.setVisibleInDownloadsUi(true);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_NAME);
		// The returned id is what both receivers compare against, so it must be set before their
		// broadcasts are handled.
		downloadId  = downloadManager.enqueue(request);
    }
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Returns true only when external storage is mounted, the server version was found, and the
	 * server's major.minor is greater than the local one.
	 */
	private boolean isUpdate(){
		String statusStr = Environment.getExternalStorageState();
		if(statusStr.equals(Environment.MEDIA_MOUNTED)){
			String serverApkVersion = appInfoXMLContentHandler.getServerApkVersion();
			if(!serverApkVersion.equals("-1")){
				String localVersionName = Utils.getAppVersionName(this);
				// The first character of both version strings is dropped before splitting, e.g.
				// "v1.2" becomes "1.2".
				localVersionName = localVersionName.substring(1);
				serverApkVersion = serverApkVersion.substring(1);
				try{
					int localVesionMainVer = Integer.valueOf(localVersionName.split("\\.")[0]).intValue(); //主版本号
					int localVesionSubVer = Integer.valueOf(localVersionName.split("\\.")[1]).intValue(); //次版本号
					int serverVersionMainVer = Integer.valueOf(serverApkVersion.split("\\.")[0]).intValue();
					int serverVersionSubVer = Integer.valueOf(serverApkVersion.split("\\.")[1]).intValue();
					// Compares major first, then minor on a major tie: local 1.2 against server
					// 1.10 gives 10 > 2, true; server 2.0 against local 1.9 gives true; only two
					// components count, so 1.2.5 against 1.2.3 gives false.
					if(serverVersionMainVer > localVesionMainVer || (localVesionMainVer == serverVersionMainVer && serverVersionSubVer > localVesionSubVer)){
						return true;
					}
				}catch(Exception e){
					return false;
				}
			}
		}
		
		return false;
	}
	
	private void showUpdateDialog(){
		// Confirming the dialog starts this service again instead of downloading here, so the work
		// reaches onStartCommand on the same running instance.
		CustomDialog softUpdateDialog = new CustomDialog(this, R.string.soft_update_title, getString(R.string.soft_update), new CustomDialog.OnOKButtonClickListener() {
			@Override
			public void onClick() {
				sendDownloadMessage();
			}
		}, null);
		// A service owns no activity window, so the dialog needs the system alert window type to
		// appear at all.
		softUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		softUpdateDialog.setCanceledOnTouchOutside(false);
		softUpdateDialog.show();
	}
	
	/**
	 * The action name itself is the result; the broadcast carries no extras, so listeners
	 * distinguish outcomes by action alone.
	 */
	private void sendApkVersionCheckFinsh(String action){
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}
	
	private void sendDownloadMessage(){//下载最新的APK
	    Intent serverIntent = new Intent(this, UpdateService.class);
	    serverIntent.setAction("downloadfile");
		startService(serverIntent);
	}
	
	private void showNotification(String msg){
		// An empty or absent message posts nothing.
		if(!TextUtils.isEmpty(msg)){
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancelling first replaces any earlier system message notification under the same id.
			mNotificationManager.cancel(SYS_MSG_NOTIFICATION_ID);
			Intent intent = new Intent();
			// Only messages longer than 50 characters target ShowSysMessageActivity with the full
			// text; shorter ones leave the intent without a component.
			if(msg.length() > 50){
				intent.setClass(this, ShowSysMessageActivity.class);
				intent.putExtra("msg", msg);
			}
			PendingIntent contentIntent =  PendingIntent.getActivity(this, 0, intent, 0);
			Notification notification = new Notification (R.drawable.ic_launcher,getString(R.string.sys_msg), System.currentTimeMillis());//创建notification  
			RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.sys_msg_notification);   
			contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
			contentView.setTextViewText(R.id.text, msg);
			notification.contentIntent = contentIntent;   
			notification.contentView = contentView; 
			notification.defaults |= Notification.DEFAULT_SOUND;//指定是默认声音
			notification.flags |= Notification.FLAG_AUTO_CANCEL;//当用户点击到后消失
			mNotificationManager.notify(SYS_MSG_NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Unregistering is wrapped because the receivers are registered only on the download path and
	 * may already have unregistered themselves, which makes unregisterReceiver throw.
	 */
	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(receiver);
			unregisterReceiver(notifiClickReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}
}
