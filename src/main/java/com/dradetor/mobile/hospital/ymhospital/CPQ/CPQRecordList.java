/*
 * Lists the chronic prescription records that the shared booking helper fetched, one row per
 * record, with the helper's summary text as the title. It follows the same navigation rule as
 * CPQDataInput. Chosen exits set the shared next-page flag and return RESULT_OK, which makes
 * CPQDataInput finish as well. Leaving in any other way closes the shared session in onPause or
 * resets it in onUserLeaveHint.
 */
package com.dradetor.mobile.hospital.ymhospital.CPQ;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CPQItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class CPQRecordList extends CommonFunctionCallBackActivity {

	final  Context context = this;    
	private ArrayList<CPQItem> cpqList;
    private ApplicationShare share;
	private ListView base;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpqlist);
		share=(ApplicationShare)getApplication();										// 取得共享變數
		// Cleared on entry so that only the explicit exits below keep the shared session alive.
		share.setGotoNextPage(false);
		
		((TextView)findViewById(R.id.titleString)).setText(share.onLineBookingHelper.getCpqString());
		// Taken straight from the helper, so this screen relies on startGetCPQList having finished
		// first. The adapter and getView both read this same list.
		cpqList = share.onLineBookingHelper.getCpqResult();
		base = (ListView)findViewById(R.id.base);
		MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.cpqitem,cpqList); 
		 
		base.setAdapter(adapter);
	} 

	
	@Override
	protected void onResume() {											// 回到前景時所呼叫的
		share.cf.nslog("on resume"); 
		super.onResume();
		
		if(!share.isContinue())
			share.restart();
	}

	@Override
	protected void onStart(){
		super.onStart();
		share.cf.startLog(context,"YOUR_ANALYTICS_API_KEY");
	}

	@Override
	protected void onPause(){
		super.onPause();
		share.cf.nslog("pause");
		if(!share.isGotoNextPage()){					//如果不能Next Page->表示強迫回Menu
			share.cf.stopLog();
			share.close();
		}
	}

	//**********************************************************************************************
	//								按鈕控制區
	//**********************************************************************************************
	public void returnToMenu(View v)														// 離開此模組,回到上一個Activity
	{
		backToMenu();
	}
	private void backToMenu(){
		share.setGotoNextPage(true);
		setResult(Activity.RESULT_OK);
		finish();															// 回到上一個Activity Activity
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)							
	{  
		if((keyCode==KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_HOME)){  
			share.setGotoNextPage(true);
			backToMenu();
			// Swapped so the superclass does not handle Back again after backToMenu has finished
			// the activity.
			keyCode = KeyEvent.KEYCODE_0;
		} 
		return super.onKeyDown(keyCode, event); 
	}	
	@Override
	protected void onUserLeaveHint () {
		super.onUserLeaveHint();
		// Runs when the user leaves without a chosen exit; closeAndReset is returned to
		// CPQDataInput, whose onActivityResult only reacts to RESULT_OK.
		if(!share.isGotoNextPage()){
			share.setContinue(false);
			share.removeHandle();  
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}

	public class MyCustomAdapter extends ArrayAdapter<CPQItem> {
		 
		public MyCustomAdapter(CPQRecordList itemReportList, int textViewResourceId, ArrayList<CPQItem> list ) {
			super(itemReportList, textViewResourceId, list);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
						
			LayoutInflater listContainer =getLayoutInflater();
			// A new row is inflated on every call and convertView is ignored. The seven text
			// fields are found by tags 2001 to 2007 in the row layout.
			View returnView = listContainer.inflate(R.layout.cpqitem, parent, false);
			// Reads the outer list directly; it is the same list that was passed to the
			// superclass, so the positions match.
			CPQItem detailInfo = cpqList.get(position);
			
			((TextView)(returnView.findViewWithTag("2001"))).setText(detailInfo.getDate());
			((TextView)(returnView.findViewWithTag("2002"))).setText(detailInfo.getNo());
			((TextView)(returnView.findViewWithTag("2003"))).setText(detailInfo.getDeptName());
			((TextView)(returnView.findViewWithTag("2004"))).setText(detailInfo.getDocName());
			((TextView)(returnView.findViewWithTag("2005"))).setText(detailInfo.getPickupDate());
			((TextView)(returnView.findViewWithTag("2006"))).setText(detailInfo.getArea());
			((TextView)(returnView.findViewWithTag("2007"))).setText(detailInfo.getTimes());

			return returnView;
		}
	}
}
