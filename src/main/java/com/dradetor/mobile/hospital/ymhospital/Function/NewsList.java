package com.dradetor.mobile.hospital.ymhospital.Function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.GetNewsList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.NewsItem;

/**
 * Lists news items held in share.getNewsList and opens NewsDetail for the tapped row. The
 * gotoNextPage flag tells onPause and onUserLeaveHint whether leaving is in-app navigation or the
 * user quitting.
 */
public class NewsList extends CommonFunctionCallBackActivity 
{
	private int nowShowNewsIndex	;
	private ListView base;
	private ProgressDialog progressDialog;
	final Context context = this;
	private MyCustomAdapter listBaseAdapter;
	private boolean isHaveNextPage;
	private ApplicationShare share;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Hide the title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* Call for the function layout */
		setContentView(R.layout.commonview);
		/* Reset the next page */
		share = ((ApplicationShare)getApplication());
		share.setGotoNextPage(false);

		/* Reset the news index */
		nowShowNewsIndex = 0;

		
		/* Show the progress dialog */
        progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						NewsList.this.cancel(true);
					}
				});

        /* Find the ListView */
		base = (ListView)findViewById(R.id.base);


		/* The click listener for ListView in the navigation view */ 
		base.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent,final View view,
					int position, long id) 
			{
				// Position indexes the same shared list the adapter reads, so the row and the item
				// stay aligned only while that list is unchanged.
				NewsItem item = (NewsItem) share.getNewsList.getNewsList().get(position);

				/* Change the page flag  */
				share.setGotoNextPage(true);

				/* Go to the detail message class */
				Intent intent = new Intent();
				intent.setClass(NewsList.this, NewsDetail.class);

				intent.putExtra(CommandPool.newStringForDetail, item.getMessage());
				intent.putExtra(CommandPool.newUrlForDetail, item.getUrlString());
			    
				/* Open the detail page */
				startActivityForResult(intent, 0);
			}

		});
		

		// The loader is kept in the application object and created only once, then reused across
		// visits.
		if(share.getNewsList == null)
        	share.getNewsList = new GetNewsList(NewsList.this);
		
		
        /* Ready to start sub-thread */
        share.getNewsList.startGetNewsList(NewsList.this);
	}

	protected void cancel(boolean b) 
	{
		/* Dismiss the progress dialog */
		progressDialog.dismiss();

		/* Return to selection page */
		returnSelectPage();
	}
	
	

	@Override
	protected void onResume() 
	{
		/* Must implement the parent method */
		share.cf.nslog("on resume");
		super.onResume();
		
		if(!share.isContinue())
			share.restart();

	}


	

	@Override
	protected void onPause() 
	{
		/* Must implement the parent method */
		super.onPause();

		share.cf.nslog("pause");
		if(!share.isGotoNextPage())
			share.close();

	}

	public void returnToMenu(View view)
	{
		backToMenu();

	}

	private void backToMenu() 
	{
		/* Return the menu */
		share.setGotoNextPage(true);
		finish();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		if (   (keyCode == KeyEvent.KEYCODE_BACK )
				|| keyCode==KeyEvent.KEYCODE_HOME )
		{
			share.setGotoNextPage(true);
			backToMenu();
			// Swapped for KEYCODE_0 so the superclass does not also run its default back handling
			// after finish().
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs only when the user leaves without in-app navigation: it clears the continue flag and
	 * returns 1002 so callers close as well.
	 */
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		/* Return the selection page */
		if(!share.isGotoNextPage())
		{

			/* Clean the flag of executing */
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();

			share.cf.nslog("onUserLeaveHint");
		}
	}




	/**
	 * This function is for receiving the activity result.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		/* Implement parent function */
		super.onActivityResult(requestCode, resultCode, data);

		/* The child page asked to leave */
		if(resultCode == CommandPool.closeAndReset)
		{
			share.setGotoNextPage(true);
			setResult(CommandPool.closeAndReset);
			finish();
		}

		/* Back from NewsDetail */
		if(resultCode == RESULT_OK)
		{
			/* Set this activity back as the callback target */
        	share.getNewsList.setParentFunction(this);
		}
	}



	@Override
	public void callBackFunctionReturn() 
	{
		/* Implement parent function */
		super.callBackFunctionReturn();

		/* Set back to menu */
		share.setGotoNextPage(true);
		backToMenu();

	}
	
	public void returnSelectPage()
	{
		/* Set the page flag */
		share.setGotoNextPage(true);

		/* Return the result to the caller */
		setResult(1003);
		finish();
	}

	
	/**
	 * Called when the news loading has finished.
	 * Closes the progress dialog and shows the data or an alert
	 * depending on the result.
	 */
	@Override
	public void callBackFunction(int result) 
	{
		super.callBackFunction(result);
		if (progressDialog.isShowing()) 
		{
			progressDialog.dismiss();
		}

		switch(result)
		{
		// 10063 means data arrived, 10065 no further page, 10061 a network failure; any other code
		// shows a generic error.
		case CommandPool.isGetNewsList_Finish:
			/* Dismiss the progress dialog */
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// The callback may come from the loader's thread, so the adapter is set on the UI
			// thread.
			runOnUiThread(new Runnable()         
			{               
				@Override               
				public void run()
				{     
					/* Show data in adapter */
					showAllData();                        
				}            
			}); 
			break;

		case CommandPool.GetNewsNextPage_NoNewPage:
			isHaveNextPage = false;
			share.cf.showAlertDialog(context, "讀取完成", 
					"沒有下一頁了!!", 0);
			break;



		case CommandPool.isGetNewsList_Fail_NetworkError:
			share.cf.showAlertDialog(context, "網路問題", 
					"請檢查網路連線是否可以使用並離開程式重新再試!!",
					999);
			break;

		default:
			share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
			break;

		}


	}
	
	
	
	
	public void showAllData() 
	{
		// Only the length matters here: it fixes the row count the ListView asks for.
		String[] data = new String[share.getNewsList.getNewsList().size()];

		base.setAdapter(new MyCustomAdapter(this,R.layout.newsitem, data));
		/* Scroll to the latest message */
		scrollMyListViewToBottom();
	}
	
	/**  
	 * Scroll the ListView to the row at nowShowNewsIndex
	 */ 
	private void scrollMyListViewToBottom() 
	{
		// Posted so it runs after the ListView has taken the new adapter.
		base.post(new Runnable() 
		{  
			@Override  
			public void run() 
			{  
				// Jumps to the stored index first, then moves it to the last row, so the first
				// load stays at the top and a later reload lands on the last item seen. An empty
				// list gives -1, clamped to 0.
				base.setSelection(nowShowNewsIndex);  
				/* Set the current index to the end of the list */
				nowShowNewsIndex = share.getNewsList.getNewsList().size() - 1;
				if(nowShowNewsIndex  < 0)
					nowShowNewsIndex = 0;
			}  
		});  
	}

	/**
	 * Customised adapter for the news ListView
	 */
	public class MyCustomAdapter  extends ArrayAdapter<String>
	{
		/**
		 * Construction function for the adapter
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public MyCustomAdapter(Context context, int textViewResourceId,String[]   objects) 
		{
			super(context, textViewResourceId, objects);
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			/* Inflate the layout */
			LayoutInflater inflater=getLayoutInflater();
			View row=inflater.inflate(R.layout.newsitem, parent, false);
	 
			// The adapter's own array holds only empty slots sized to the list; each row's title
			// and date are read live from share.getNewsList by position, so that list must not
			// shrink while the adapter is attached.
			NewsItem item = (NewsItem) share.getNewsList.getNewsList().get(position);
			
			TextView titleTextView = (TextView)row.findViewById(R.id.newString);
			titleTextView.setText(item.getTitle());
			
			TextView dateTextView = (TextView)row.findViewById(R.id.dateSTring);
			dateTextView.setText(item.getDateString());
			
	        row.setTag(item.getMessage());
			

			/* return the customised view for ListView */
			return(row);
		}
	}
	
}
