/*
 * Shows a vertical list of floor pictures. Their file names come from a comma-separated memo
 * stored under "floor" in the shared application object. Each row reads its picture from the app
 * files directory under "doctor/". When the file is missing, a new thread downloads it and writes
 * it to that path, then the adapter is refreshed on the UI thread so the row rebuilds from disk.
 * Decoded pictures are stretched to the list width with their aspect ratio kept. Lifecycle and
 * exits follow the same shared-flag pattern as the other screens, and analytics logging is also
 * stopped when the app is left.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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

public class Floor extends CommonFunctionCallBackActivity {

	private ListView base;
	private Context context;
	private int clinicID;

	private String picturekey;
	private ApplicationShare share;

	private HashMap<String, ArrayList<String>> list;

	private ProgressDialog statusShower;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview);
		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);

		context = this;
		base = (ListView) findViewById(R.id.base);

		statusShower = ProgressDialog.show(Floor.this, "", "樓層資訊載入中...", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						cancel(true);
					}
				});
		// With touches outside ignored, only the back key can cancel the dialog and trigger
		// cancel().
		statusShower.setCanceledOnTouchOutside(false);

		// Each name is one row; for example a memo of "1f.png,2f.jpg" gives two rows, for files
		// 1f.png and 2f.jpg.
		String list[] = share.getMemoList.getMemo("floor").split(",");
		MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.imageitem, list);
		base.setAdapter(adapter);
		// Setting the adapter only starts row building and downloads without waiting for them, so
		// the dialog closes right after the list is attached, not when pictures arrive.
		if (statusShower.isShowing()) {
			statusShower.dismiss();
		}
	}

	@Override
	protected void onResume() {
		share.cf.nslog("on resume");
		super.onResume();
		if (!share.isContinue()) {
			share.restart();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Paired with stopLog in onPause, but stopLog runs only when the flag is unset, so a
		// deliberate exit leaves logging running.
		share.cf.startLog(context, "YOUR_ANALYTICS_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		if (!share.isGotoNextPage()) {
			share.cf.stopLog();
			share.close();
		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	private void backToMenu() {
		share.setGotoNextPage(true);
		// 1001 is the result reported for every normal return: the menu button, the back key and a
		// cancelled dialog.
		this.setResult(1001);
		finish();
	}

	protected void cancel(boolean canceled) {
		statusShower.dismiss();
		backToMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			share.setGotoNextPage(true);
			backToMenu();
			// hand a neutral key to the default handler
			keyCode = KeyEvent.KEYCODE_0;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!share.isGotoNextPage()) {
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}

	/**
	 * Runs on a worker thread; the image view and layout are not touched here, so a freshly
	 * downloaded picture appears when the caller rebuilds the row.
	 */
	public void downloadFile(String link, final ImageView picture, final FrameLayout layout, String dbFileName) {
		try {
			URL myFileUrl = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			byte[] temp = getBytes(conn.getInputStream());
			conn.disconnect();
			// decodeByteArray returns null for bytes it cannot decode; compress then throws inside
			// the inner try, and the catch deletes the empty file that the FileOutputStream had
			// already created.
			final Bitmap bmImg = BitmapFactory.decodeByteArray(temp, 0, temp.length); 

			File file = new File(dbFileName);
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

				// The format is chosen by name: a path containing "jpg" is saved as JPEG at
				// quality 90, anything else as PNG, where the quality value has no effect.
				if (dbFileName.indexOf("jpg") > -1) {
					bmImg.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
				} else {
					bmImg.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				}
				fileOutputStream.flush();

			} catch (Exception e) {
				e.printStackTrace();
				// a picture that was not written whole leaves no file behind
				file.delete();
			}
		} catch (IOException e) {
			// A bad URL or network failure creates no file, so the next time the row is built it
			// tries the download again.
			e.printStackTrace();
		}

	}

	// read the whole stream into a byte array
	private byte[] getBytes(InputStream is) throws IOException {

		int len;
		int size = 1024;
		byte[] buf;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		buf = new byte[size];
		// Reads 1024-byte chunks until read returns -1, appending only the len bytes each read
		// actually filled.
		while ((len = is.read(buf, 0, size)) != -1) {
			bos.write(buf, 0, len);
			bos.flush();
		}
		buf = bos.toByteArray();
		return buf;
	}

	public Bitmap decodeFile(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inNativeAlloc is set by reflection only if the field exists on this platform; when it is
		// missing the exception is just logged and decoding goes ahead with the other options.
		options.inPurgeable = true;
		try {
			Field m_INativeAllo = BitmapFactory.Options.class.getField("inNativeAlloc");
			m_INativeAllo.setBoolean(options, true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		Bitmap resultBitmap = null;
		// A null path gives null, the same result as a file that does not decode.
		if (filePath != null) {
			resultBitmap = BitmapFactory.decodeFile(filePath, options);
		}

		return resultBitmap;
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {

		
		String list[];

		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			list = objects;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View row;
			// Each call inflates a fresh row and ignores convertView, so a rebuild after
			// notifyDataSetChanged picks up a file that has just been downloaded.
			row = getLayoutInflater().inflate(R.layout.imageitem, parent, false);
			final ImageView picture = (ImageView) row.findViewById(R.id.imageMemo);

			// For example, the name "2f.png" is read from files/doctor/2f.png, and the same name
			// is appended to the remote base URL when downloading.
			final String dbFileName = context.getFilesDir() + "/doctor/" + list[position];

			File file = new File(dbFileName);
			if (!file.exists()) {
				// The download runs on its own thread because Android refuses network I/O on the
				// main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("FloorDebug", "DOWNLOAD FILE");
						downloadFile("https://storage.example/team/clinic/" + list[position], picture, null, dbFileName);
						// Once the file is there, the rows are built again to show it.
						if (file.exists())
							runOnUiThread(new Runnable() {
								public void run() {
									notifyDataSetChanged();
								}
							});
					}
				}).start();
			} else {
				Bitmap bitmap = decodeFile(dbFileName);
				// A file that does not decode, such as an empty one left by a failed write, leaves
				// the row blank.
				if (bitmap == null)
					return row;
				// Scales the height by the ratio of list width to picture width; for example an
				// 800x1200 picture in a 400-wide list gives 1200 * 0.5 = 600, so the view becomes
				// 400x600.
				float h = bitmap.getHeight() * ((float) base.getWidth() / (float) bitmap.getWidth());
				picture.getLayoutParams().height = (int) h;
				picture.getLayoutParams().width = base.getWidth();
				picture.setImageBitmap(bitmap);
			}

			return row;
		}
		
	}

}
