/*
 * Application subclass that holds helper objects and app-wide flags shared by activities.
 * restart() builds the memo and register helpers, fetches register data once, and schedules
 * syncData on a Handler every 60 seconds until close() clears isContinue. It also loads the user's
 * department list from the "setup" preferences and creates a RemindHelper from the token stored in
 * "RemindPlst". cf is only created by changeParent, so that must run before restart, onTerminate
 * or callBackFunction log through it.
 */
package com.dradetor.mobile.library.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dradetor.mobile.library.SubFunction.FCMHelper;
import com.dradetor.mobile.library.SubFunction.GetBookingListTable;
import com.dradetor.mobile.library.SubFunction.GetClinicHourList;
import com.dradetor.mobile.library.SubFunction.GetDrugsList;
import com.dradetor.mobile.library.SubFunction.GetHealthCheckList;
import com.dradetor.mobile.library.SubFunction.GetHealthList;
import com.dradetor.mobile.library.SubFunction.GetMemoList;
import com.dradetor.mobile.library.SubFunction.GetNewsList;
import com.dradetor.mobile.library.SubFunction.GetRegisterTable;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.adhelper.ADHelper;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserDefaultDeptItem;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;

public class ApplicationShare extends Application implements
        CommonFunctionCallBack
{
	/**
	 * Read by syncData on each tick; once it is false, the next tick stops rescheduling.
	 */
	private boolean isContinue;
	public UserInfo newUserInfo;
	public CommonFunction cf;
	/**
	 * Created lazily in restart, so removeHandle is only usable after restart has run.
	 */
	private Handler mHandlerTime;
	public ADHelper adHelper;
	private boolean isFirstTime;
	private boolean isGotoNextPage;
	private CommonFunctionCallBackActivity currentActivity;
	public RemindHelper remindHelper;
	public OnLineBookingHelper onLineBookingHelper;
	public GetMemoList getMemoList;
	public GetRegisterTable getRegisterTable;
	public GetClinicHourList getClinicHourList;
	public GetBookingListTable getBookingListTable;
	public FCMHelper fcmHelper;
	public GetDrugsList getDrugsList;
	public GetNewsList getNewsList;
	public GetHealthList getHealthList;
	public GetHealthCheckList gethCheckList;
	/**
	 * Newline-separated department entries; userDeptList is parsed from it in reloadUserDeptList.
	 */
	private String userDeptString;
	private ArrayList<UserDefaultDeptItem> userDeptList;
	/**
	 * Counts syncData runs, including the final run that stops the loop.
	 */
	private int counter;
	
	
	private final Runnable syncData = new Runnable()
	{
		@Override
		public void run()
		{
			if(isContinue)
			{
				// Reposts before fetching, so the 60-second cadence continues even while a fetch
				// is in progress.
				mHandlerTime.postDelayed(this, 60000);
				getRegisterTable.startToGetRegisterData();
			}
			else
			{
				// Removes every pending callback and message on this Handler, not only syncData.
				mHandlerTime.removeCallbacksAndMessages(null);
			}
			counter++;
		}
	};
	@Override
	public void onCreate()
	{
		super.onCreate();
		isFirstTime = true;
		isGotoNextPage = true;
		newUserInfo = new UserInfo(this);
		fcmHelper = new FCMHelper(this);
		counter = 0;
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		cf.nslog("on terminate");
	}
	
	public void restart()
	{
		cf.nslog("Share is restart");
		// Clearing pending work first prevents repeated restart calls from stacking several
		// syncData chains.
		if (mHandlerTime != null)
		{
			mHandlerTime.removeCallbacksAndMessages(null);
		}
		isContinue = true;
		if(mHandlerTime == null)
		{
			mHandlerTime = new Handler();
		}
		
		if(getMemoList == null)
			getMemoList = new GetMemoList(this);
		
		// The memo list is loaded before the register table is built, because the table takes
		// getDocList() from it. Later restarts reuse the existing table with the list it was first
		// given.
		getMemoList.readMemoAndTeam();
		getMemoList.startToGetTeamList(false);
		
		if(getRegisterTable == null)
			getRegisterTable = new GetRegisterTable(this, getMemoList.getDocList());
		getRegisterTable.startToGetRegisterData();
		mHandlerTime.postDelayed(syncData, 60000);
		
		reloadUserDeptList();
		
		SharedPreferences pref = getSharedPreferences("RemindPlst",
				Activity.MODE_PRIVATE);
		// When no token is saved, the literal string "null" is passed to RemindHelper.
		String token = pref.getString("token", "null");
		remindHelper = new RemindHelper(token,this,"RemindPlst");
	}
	
	public void close()
	{
		isContinue = false;
	}
	
	public CommonFunctionCallBackActivity getCurrentActivity()
	{
		return currentActivity;
	}
	
	/**
	 * The first call creates cf, and later calls retarget the same instance to the new function
	 * name and context.
	 */
	public void changeParent(String fn, Context context)
	{
		if(cf == null)
			cf = new CommonFunction(fn, context);
		else
			cf.changeParentFunction(fn, context);
	}
	
	public void setCurrentActivity(
	        CommonFunctionCallBackActivity currentActivity)
	{
		this.currentActivity = currentActivity;
	}
	
	public boolean isFirstTime()
	{
		return isFirstTime;
	}
	
	public void setFirstTime(boolean isFirstTime)
	{
		this.isFirstTime = isFirstTime;
	}
	
	/**
	 * Cancels only a pending syncData and leaves isContinue unchanged, so a later restart resumes
	 * syncing.
	 */
	public void removeHandle()
	{
		mHandlerTime.removeCallbacks(syncData);
	}
	
	public boolean isGotoNextPage()
	{
		return isGotoNextPage;
	}
	
	public void setGotoNextPage(boolean isGotoNextPage)
	{
		this.isGotoNextPage = isGotoNextPage;
	}
	
	public boolean isContinue()
	{
		return isContinue;
	}
	
	public void setContinue(boolean isContinue)
	{
		this.isContinue = isContinue;
	}
	
	@Override
	public void callBackFunctionReturn()
	{
	}
	
	@Override
	public void callBackFunctionReturnSelectPage()
	{
	}
	
	@Override
	public void callBackFunction(int code)
	{
		// Only two codes are logged; all others are ignored.
		switch (code)
		{
		case CommandPool.isGetRegisterListData_Finsh:
			cf.nslog("Get register list");
			break;
		case CommandPool.ADisReady:
			cf.nslog("AD is Ready");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void callBackFunction(int code, String fnstr)
	{
	}
	
	public String getUserDeptString()
	{
		return userDeptString;
	}
	
	public void setUserDeptString(String userDeptString)
	{
		this.userDeptString = userDeptString;
	}
	
	public ArrayList<UserDefaultDeptItem> getUserDeptList()
	{
		return userDeptList;
	}
	
	public void setUserDeptList(ArrayList<UserDefaultDeptItem> userDeptList)
	{
		this.userDeptList = userDeptList;
	}
	
	/**
	 * Rebuilds the list from the "setup" preference each time, replacing the previous list object.
	 * A null preference becomes "", which splits into one empty item that the length check skips,
	 * leaving an empty list. Entries whose parsed name is null are dropped.
	 */
	public void reloadUserDeptList()
	{
		SharedPerferenceHelper sph = new SharedPerferenceHelper(this, "setup");
		userDeptString = sph.getData(CommandPool.deptInfoString);
		if(userDeptString == null)
			userDeptString = "";
		userDeptList = new ArrayList<>();
		if(userDeptString != null)
		{
			for(String item: userDeptString.split("\n"))
			{
				if(item.length() > 0)
				{
					UserDefaultDeptItem ddi = new UserDefaultDeptItem(item);
					if(ddi.getName() != null)
						userDeptList.add(ddi);
				}
			}
		}
	}
	
	
}
