/*
 * Reports which apps from a fixed package list are installed as user apps and not flagged stopped;
 * no process list is read. The constructor snapshots the installed applications once, and every
 * later lookup scans that snapshot, so installs or removals after construction are not seen.
 * findRunningRecorders checks each listed package, skips rows whose name matches a set
 * BlockedAppFlags flag, and returns the system labels of the rest, or null when none remain.
 */
package com.privaro.android.musicplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecorderDetector {

	/**
	 * Each row is {package name, display name}. The package name is matched exactly, while the
	 * display name is only substring-tested against the block flags; the label actually reported
	 * comes from PackageManager.
	 */
	String [][] knownApps = {
			{"com.apowersoft.screenrecord", "Apowersoft螢幕錄影王"}, 
			{"videoeditor.videorecorder.screenrecorder", "螢幕錄影大師-XRecorder"},
			{"screenrecorder.recorder.editor", "樂秀錄屏大師-Screen Recorder"},
			{"com.littlea.ezscreencorder", "EZ螢幕錄影"},
			{"com.rsupport.mvagent", "Mobizen Screen Recorder"},
			{"com.tianxingjian.screenshot", "超級錄屏"},
			{"com.kitasoft.screenrec", "螢幕錄製器"},
			{"us.rec.screen", "REC-螢幕錄影"},
			{"com.hecorat.screenrecorder.free", "AZ Screen Recorder"},
			{"com.kimcy929.screenrecorder", "Screen Recorder"},
			{"screenrecorder.videorecorder.rec.video.screen.recorder", "螢幕錄影無水印版"},
			{"com.tuanfadbg.assistivetouchscreenrecorder", "輔助觸控IOS-屏幕錄像機"},
			{"com.apowersoft.apowerrec", "ApowerREC"},
			{"vidma.screenrecorder.videorecorder.videoeditor.lite", "Vidma螢幕錄屏大師"},
			{"com.taotao.caocaorecorder", "手機錄屏"},
			{"com.jy.hwrecorder", "錄屏精靈"},
			{"com.tuanfadbg.controlcenterios", "Control Center IOS 13-Screen Recorder"},
			{"com.screenrecorder.recorder.editor", "免費錄屏神器&視頻編輯器"},
			{"com.goldenprograms.screenrecorder", "Screen Recorder"},
			{"com.recorder.screenrecorder.capture", "多功能錄屏神器"},
			{"com.rsupport.mobizen.lg", "Mobizen Screen Recorder for LG"},
			{"com.changpeng.recordit", "小藍錄屏"},
			{"com.mp4.screenrecorder.editor.sr", "螢幕錄製器和帶視頻編輯器的錄製器"},
			{"com.lma.screenrecorder", "屏幕錄像機"},
			{"screen.recorder.record.screen.video.recorder", "屏幕錄像機"},
			{"com.DUrecorder.screenrecorder.videorecorde", "DU Recorder"},
			{"com.rsupport.mobizen.cn", "Mobizen鏡像"},
			{"com.rec.screen", "Screen Recorder"},
			{"screen.recorder", "Screen Recorder for Game, Video Call, Screenshots"},
			{"com.mobi.screenrecorder.durecorder", "錄屏大師GU Screen Recorder"},
			{"com.nll.screenrecorder", "Screen Recorder"},
			{"com.blogspot.byterevapps.lollipopscreenrecorder", "ADV Screen Recorder"},
			{"easytouch.assistivetouch.assistivetouch.phimhomeao", "Assistive Touch | Screen Recorder | Video Recorder"},
			{"com.screencastomatic.app", "Free Screen Recorder | Screencast-O-Matic"},
			{"com.photovideoapp.screenrecorder.free.recorder", "Screen Recorder"},
			{"mobi.charmer.myscreenrecorder", "Screen Recorder & Video Capture"},
			{"com.spectrl.rec", "Rec(Screen Recorder)"},
			{"com.rivulus.screenrecording", "Lollipop Screen Recorder"},
			{"com.ezscreenrecorder", "Screen Recorder"},
			{"com.skype.raider", "Skype"},					//SKYPE
			{"jp.naver.line.android", "Line"},				//LINE
			{"com.anydesk.anydeskandroid", "AnyDesk"},		//AnyDesk
			{"com.teamviewer.teamviewer.market.mobile", "TeamViewer"},	//TeamViewer
			{"com.tencent.mm", "WeChat"},					//WeChat
			{"us.zoom.videomeetings", "Zoom"},				//Zoom
			{"com.tencent.voov", "VooV Meeting"},			//VooV Meeting, 騰訊會議
			{"com.alibaba.android.rimet", "DingTalk"},			//Ding talk, 阿里巴巴釘釘
			{"com.tencent.mobileqq", "QQ"},					//QQ
			{"com.google.android.apps.meetings", "Google Meet"},	//Google Meet
			{"com.coloros.screenrecorder", "Screen Recorder"},
			{"com.coloros.screenshot", "Screen Shot"},
			{"com.coloros.soundrecorder", "Sound Recorder"},
			
	};
	
	PackageManager packageManager;
	/**
	 * findRunningRecorders clears and refills this one list and returns it, so a list returned
	 * earlier changes on the next call.
	 */
	List runningApps = new ArrayList();
	private MainActivity.BlockedAppFlags blockFlags;

    private Context context;
	/**
	 * The lookups scan this snapshot linearly by package name.
	 */
	List<ApplicationInfo> installedApps;
	
	public ScreenRecorderDetector(Context context, MainActivity.BlockedAppFlags blockFlags) {
		this.context = context;
		this.blockFlags = blockFlags;
		packageManager = context.getPackageManager();
		installedApps = packageManager.getInstalledApplications(0);
		installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
	}
	
	
	/**
	 * Keeps scanning after a match, so if a package name appears twice the last entry's label
	 * wins. Returns null when the package is absent.
	 */
	private String getAppLabel(Context context, String packageName){	
	    String label = null;
	    for (int i = 0; i < installedApps.size(); i++) {
	        ApplicationInfo info = installedApps.get(i);
	        if (info.packageName.equals(packageName))
	            label = packageManager.getApplicationLabel(info).toString();
	    }
	    return label;
	}
	
	/**
	 * Returns null when the package is absent, stopped (ApplicationInfo.FLAG_STOPPED) or a system
	 * app (ApplicationInfo.FLAG_SYSTEM), so preinstalled packages are never reported.
	 */
	private String getUserAppLabel(String packageName) {
	    for (ApplicationInfo info : installedApps) {
	        if (info.packageName.equals(packageName) && !isStopped(info) && !isSystemApp(info)) {
	        	return getAppLabel(context, info.packageName);
	        }
	    }
	    return null; 
	}
	
	private static boolean isStopped(ApplicationInfo info) { return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0; }
	private static boolean isSystemApp(ApplicationInfo info)       { return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0; }
	
	public List findRunningRecorders()
	{
	    String app;
	    	    
	    // Empties the results of any previous call before rebuilding them.
	    if (runningApps.size() != 0) {
	    	runningApps.clear();
	    }
	    
		// Rows are visited in table order, so the reported labels keep knownApps order.
		for (int i=0; i<knownApps.length; i++) 
		{
			// This is null unless the package is an installed, non-stopped, non-system app.
			app = getUserAppLabel(knownApps[i][0]);
			if (app != null) {
				// block this application that will be checked
				if ((knownApps[i][1].contains("Skype") && blockFlags.blockSkype) ||
					(knownApps[i][1].contains("Line") && blockFlags.blockLine) ||
					(knownApps[i][1].contains("AnyDesk") && blockFlags.blockAnyDesk) ||
					(knownApps[i][1].contains("TeamViewer") && blockFlags.blockTeamViewer) ||
					(knownApps[i][1].contains("WeChat") && blockFlags.blockWeChat) ||
					(knownApps[i][1].contains("Zoom") && blockFlags.blockZoom) ||
					(knownApps[i][1].contains("VooV Meeting") && blockFlags.blockTencent) || //Tencent(VooV Meeting, Tencent Meeting)
					(knownApps[i][1].contains("DingTalk") && blockFlags.blockDingTalk) ||
					(knownApps[i][1].contains("QQ") && blockFlags.blockQQ) ||
					(knownApps[i][1].contains("Google Meet") && blockFlags.blockMeet)){
					//not reported
				}else{
					Log.d("RecorderDetect", app + " is running!");
					runningApps.add(app);	
				}
			}
		}
		
		// An empty result comes back as null rather than an empty list, so callers must test for
		// null.
		if (runningApps.size() == 0)
		{
			return null;	
		} 
		
		return runningApps;
	}
	
}
