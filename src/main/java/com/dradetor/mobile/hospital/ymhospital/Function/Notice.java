package com.dradetor.mobile.hospital.ymhospital.Function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the notice images named in the "notice" memo, one per row, cached under files/doctor.
 */
public class Notice extends CommonFunctionCallBackActivity 
{


	private ProgressDialog statusShower;
	private Context context;
	private ListView base;
	private int clinicID;
	private String picturekey;
	private ApplicationShare share;
	private HashMap<String,ArrayList<String>> list;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		/* Hide the title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		/* Go to the common view */
		setContentView(R.layout.commonview);

		/* Connect to the global share variable */
		share = ((ApplicationShare)this.getApplication());
		
		/* Reset the next page */
		share.setGotoNextPage(false);
		
		/* Keep the activity context */
		context = this;
		
		/* Find the base container */
		base = (ListView)findViewById(R.id.base);
		
		/* Create and show the progress dialog */
		statusShower = ProgressDialog.show(this, "","門診須知資訊載入中...",true,true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				Notice.this.cancel(true);
			}

		});
		// Back can still cancel the dialog, and cancelling returns to the menu.
		statusShower.setCanceledOnTouchOutside(false);
		
		/* Process the key value */
		String key = share.getMemoList.getMemo("notice");
		// The memo value is a comma-separated list of file names; a null memo would throw here.
		String [] keyArray = key.split(",");
		
		
		base.setAdapter(new MyCustomAdapter(context,R.layout.imageitem, keyArray));
		if(statusShower.isShowing())
			statusShower.dismiss();


	}

	@Override
	protected void onResume()
	{
		share.cf.nslog("on resume");
		super.onResume();
		// After the app has been closed through the continue flag, this restarts the shared state.
		if(!share.isContinue())
			share.restart();
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* Start the usage log */
		share.cf.startLog( context, "YOUR_LOG_APP_KEY" );
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		if(!share.isGotoNextPage())
		{
			/* Stop the usage log */
			share.cf.stopLog();
			share.close();
		}

	}

	public void returnToMenu(View view)
	{
		backToMenu();
	}
	private void backToMenu() 
	{
		share.setGotoNextPage(true);
		setResult(1001);
		finish();
	}

	protected void cancel(boolean b) 
	{		
		statusShower.dismiss();
		backToMenu();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK)||keyCode==KeyEvent.KEYCODE_HOME )
		{
			share.setGotoNextPage(true);
			backToMenu();
			// Replaced with KEYCODE_0 so the superclass does not act on the key again after
			// finish().
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}


	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		/* Return the selection page */
		if(!share.isGotoNextPage())
		{
			/* Give up the flag of execution */
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();

			share.cf.nslog("onUserLeaveHint");
		}
	}

	public class MyCustomAdapter  extends ArrayAdapter<String>
	{
		String[] list;

		public MyCustomAdapter(Context context, int textViewResourceId,String[]   objects) 
		{
			super(context, textViewResourceId, objects);
			this.list = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			/* normal view */
			LayoutInflater inflater=getLayoutInflater();
			View row=inflater.inflate(R.layout.imageitem, parent, false);

			final ImageView picture = (ImageView)row.findViewById(R.id.imageMemo);

			/* Check if the file has been download before */
			final String dbFileName = context.getFilesDir()+"/doctor/"+list[position]; 

			File file = new File(dbFileName);
			// A missing file starts a download and leaves the row blank; once the file is there,
			// the rows are built again to show it.
			if(!file.exists())
			{
				// One thread per getView call, so scrolling before the file exists can start
				// duplicate downloads of the same file.
				new Thread(new Runnable() 
				{
					public void run() 
					{		
						Log.d("debug", "DOWNLOAD FILE");
						downloadFile("https://storage.example/images/"+list[position], picture, null, dbFileName);
						if (file.exists())
							runOnUiThread(new Runnable() {
								public void run() {
									notifyDataSetChanged();
								}
							});
					}
				}).start();
			}
			else
			{


				/* Get the small picture bitmap object */
				Bitmap bm = decodeFile(dbFileName);
				// A file that does not decode, such as an empty one left by a failed write, leaves
				// the row blank.
				if (bm == null)
					return(row);

				/* Calculate the new hight for the picture */
				float tmpRate1 = (float)base.getWidth();
				float tmpRate2 = (float)bm.getWidth();
				// Scales the height to the list width, keeping the aspect ratio, for example a
				// 400x300 image in a 1080-wide list gets 1080/400 x 300 = 810.
				float tmpRate3 = tmpRate1/tmpRate2;
				float tmpHight = (float)bm.getHeight();
				float newHightHospital = tmpHight*tmpRate3;


				/* Set the image view */
				picture.getLayoutParams().height = (int) newHightHospital;
				picture.getLayoutParams().width = base.getWidth();
				picture.setImageBitmap(bm);
			}


			/* return the customised view for ListView */
			return(row);
		}
	}





	/**
	 * Runs on a worker thread; the picture and layout arguments are not used, it only writes the
	 * file.
	 */
	public void downloadFile(String fileURL,ImageView picture,FrameLayout layout, String dbFileName) 
	{
		HttpURLConnection conn = null;
		URL url= null;
		
		try
		{
			
		    url = new URL(fileURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			
			/* Ready to download the picture file */
			byte[] fileByteArray = getBytes(conn.getInputStream());
			conn.disconnect();
			
			/* Transform the byte array to bitmap */
			Bitmap bm = BitmapFactory.decodeByteArray(fileByteArray, 0, fileByteArray.length);
			File NewDBFile = new File(dbFileName);
			/* Open the output file */
			try (FileOutputStream out = new FileOutputStream(NewDBFile))
			{
				
				// The format follows the name: any name containing "jpg" is saved as JPEG,
				// everything else as PNG; the quality of 90 has no effect on PNG.
				if(dbFileName.indexOf("jpg")>-1)
					bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				else
					bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				
				/* Write the bitmap into the file */
				out.flush();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// a picture that was not written whole leaves no file behind
				NewDBFile.delete();
			}

		}
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	}	


	private byte[] getBytes(InputStream is) throws IOException 
	{

		// Reads the whole stream into memory, in 1024-byte chunks, until end of stream.
		ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

		int buffSize = 1024;
		byte[] buff = new byte[buffSize];

		int len = 0;
		while ((len = is.read(buff, 0, buffSize)) != -1) 
		{
			byteBuff.write(buff, 0, len);
			byteBuff.flush();
		}
		return byteBuff.toByteArray();
	}
	public Bitmap decodeFile(String pathName)
	{
		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		bfOptions.inPurgeable = true; // Let the system free the bitmap memory when it needs to
		try
		{
			// inNativeAlloc is set through reflection because it may not exist as a public field;
			// every failure is logged and skipped, so decoding goes on with the default options.
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(bfOptions, true);
		}	
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} catch (SecurityException e) 
		{
			e.printStackTrace();
		} catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e) 
		{
			e.printStackTrace();
		}

		/* Decode the bitmap */
	
		Bitmap bitmap = null;
		// A null path skips decoding and returns null.
		if(pathName != null)
			bitmap=BitmapFactory.decodeFile(pathName, bfOptions);


		return bitmap;
	}

}
