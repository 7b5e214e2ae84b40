/*
 * Builds the rows of the team list. Each row shows a doctor's photo, title and name, and a memo
 * area that two buttons open and close. Photos are read from the app's files directory, under
 * "doctor/<pictureID>.jpg". When a photo is missing, the row shows a placeholder, and a worker
 * thread downloads the picture, saves it as JPEG and asks the list to rebuild so the row reads it
 * from disk. Button clicks set the item's P flags so that at most one is on, then report
 * reloadData to the parent activity. setParentFuction must be called before any click or finished
 * download.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.TeamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class TeamListAdapter extends ArrayAdapter<TeamItem> {
    /**
     * The activity that receives reloadData and whose runOnUiThread posts the refresh after a
     * download.
     */
    private CommonFunctionCallBackActivity parentFuction;
    private ArrayList<TeamItem> objects;
    private Context context;
    /**
     * height and width give the photo box, taken from the placeholder. memoWidth is the
     * placeholder width plus the team01 width plus 3, e.g. 100 + 200 + 3 = 303 pixels.
     */
    private int height, width, memoWidth;

    public TeamListAdapter(Context context, int textViewResourceId,
                           ArrayList<TeamItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The sizes are read once from the drawables, so every row uses the same photo box
        // whatever the size of the downloaded picture.
        BitmapDrawable tmpdroid = (BitmapDrawable) context.getResources()
                .getDrawable(R.mipmap.lived00);
        height = tmpdroid.getIntrinsicHeight();
        width = tmpdroid.getIntrinsicWidth();
        tmpdroid = (BitmapDrawable) context.getResources().getDrawable(
                R.mipmap.team01);
        memoWidth = width + tmpdroid.getIntrinsicWidth() + 3;
        this.objects = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused. The photo, texts, memo visibility and button states are all
        // set again below for the current item.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.teamitem, null);
        }
        final TeamItem item = objects.get(position);
        if (item != null) {
            final ImageView myPicture = ((ImageView) v
                    .findViewById(R.id.picture));
            myPicture.getLayoutParams().height = height;
            myPicture.getLayoutParams().width = width;
            // This path must match the name that downloadFile writes, so a finished download is
            // found on the next getView.
            String sdDir = context.getFilesDir() + "/doctor/"
                    + item.getPictureID() + ".jpg";
            File myFile = new File(sdDir);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Each getView call that finds no file starts its own download thread. The placeholder
            // stays until the refresh that follows the download.
            if (!myFile.exists()) {
                myPicture.setImageResource(R.mipmap.lived00);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        Log.d("imgload", "DOWNLOAD FILE");
                        downloadFile(
                                "https://storage.example/team/clinic/"
                                        + item.getPictureID() + ".jpg",
                                myPicture, null,
                                item.getPictureID() + ".jpg");
                    }
                });
                t.start();// 執行緒開始

            } else {
                Bitmap btp = decodeFile(sdDir);
                myPicture.setImageBitmap(btp);
            }
            ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) v.findViewById(R.id.name)).setText(item.getDocName());

            ((TextView) v.findViewById(R.id.memo)).setWidth(memoWidth);

            // P1 shows the experience text; P2 and P3 show the speciality. '#' becomes a line
            // break and the literal text "null" is removed, e.g. "A#null" becomes "A\n".
            if (item.isP1()) {
                ((TextView) v.findViewById(R.id.memo)).setText(item
                        .getExperience().replaceAll("#", "\n")
                        .replaceAll("null", ""));
                ((TextView) v.findViewById(R.id.memo))
                        .setVisibility(View.VISIBLE);
            }
            if (item.isP2()) {
                ((TextView) v.findViewById(R.id.memo)).setText(item
                        .getSpeciality().replaceAll("#", "\n")
                        .replaceAll("null", ""));
                ((TextView) v.findViewById(R.id.memo))
                        .setVisibility(View.VISIBLE);
            }
            if (item.isP3()) {
                ((TextView) v.findViewById(R.id.memo)).setText(item
                        .getSpeciality().replaceAll("#", "\n")
                        .replaceAll("null", ""));
                ((TextView) v.findViewById(R.id.memo))
                        .setVisibility(View.VISIBLE);
            }
            // With no flag on, the memo is set to GONE so it takes no space in the row.
            if (!item.isP1() && !item.isP2() && !item.isP3()) {
                ((TextView) v.findViewById(R.id.memo))
                        .setVisibility(View.GONE);
            }
            // The buttons are found by the tags "331" and "332". The same tag later tells the
            // click listener which flag the button owns.
            for (int i = 0; i < 2; i++) {
                int m = 331 + i;
                final ImageButton imgButton = ((ImageButton) v
                        .findViewWithTag(String.valueOf(m)));
                if (m == 331) {
                    imgButton.setSelected(item.isP1());
                }
                if (m == 332) {
                    imgButton.setSelected(item.isP2());
                }
                if (m == 333) {
                    imgButton.setSelected(item.isP3());
                }
                imgButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The flag and the item are both resolved at click time, from the clicked
                        // view's tag and the row's position.
                        int nowBtn = Integer.parseInt(v.getTag().toString());
                        TeamItem nowItem = objects.get(position);
                        // Clicking a button whose flag is on turns all three off. Otherwise its
                        // flag turns on and the other two turn off. E.g. with P1 on, clicking 332
                        // leaves only P2 on.
                        if (nowBtn == 331) {
                            if (nowItem.isP1()) {
                                nowItem.setP1(false);
                                nowItem.setP2(false);
                                nowItem.setP3(false);
                            } else {
                                nowItem.setP1(true);
                                nowItem.setP2(false);
                                nowItem.setP3(false);
                            }
                        } else if (nowBtn == 332) {
                            if (nowItem.isP2()) {
                                nowItem.setP1(false);
                                nowItem.setP2(false);
                                nowItem.setP3(false);
                            } else {
                                nowItem.setP1(false);
                                nowItem.setP2(true);
                                nowItem.setP3(false);
                            }
                        } else {
                            if (nowItem.isP3()) {
                                nowItem.setP1(false);
                                nowItem.setP2(false);
                                nowItem.setP3(false);
                            } else {
                                nowItem.setP1(false);
                                nowItem.setP2(false);
                                nowItem.setP3(true);
                            }
                        }
                        // Team answers reloadData with notifyDataSetChanged, which redraws the
                        // memo and the buttons from the new flags.
                        parentFuction.callBackFunction(CommandPool.reloadData);
                    }
                });
            }
        }

        return v;
    }

    /**
     * Must be called before a row is clicked or a download finishes, since both use this
     * reference.
     */
    public void setParentFuction(CommonFunctionCallBackActivity p) {
        parentFuction = p;
    }

    /**
     * Runs on a worker thread. Only the final list refresh is posted to the UI thread. The
     * image and frameLayout arguments are not read.
     */
    public void downloadFile(String fileUrl, final ImageView image,
                             final FrameLayout frameLayout, String fileName) {

        URL myFileUrl = null;

        try {

            myFileUrl = new URL(fileUrl);

        } catch (MalformedURLException e) {

            e.printStackTrace();

        }

        try {

            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();

            conn.setDoInput(true);

            conn.connect();

            // The whole response is buffered in memory before it is decoded.
            byte[] bytes = getBytes(conn.getInputStream());
            conn.disconnect();

            // decodeByteArray returns null for data it cannot decode. compress then fails inside
            // the inner try, and its catch removes the file.
            final Bitmap
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            // Same name scheme that getView checks. The doctor folder is not created here; if it
            // is missing, opening the stream fails and the inner catch handles it.
            String sdDir = context.getFilesDir() + "/doctor/" + fileName;
            File file = new File(sdDir);
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                // JPEG at quality 90. A photo is saved once and decoded from disk on every later
                // getView.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                // ImageView changes must happen on the UI thread. A recycled row may already show
                // a different item by the time this runs, so the rows are built again and each
                // reads its own photo from disk.
                parentFuction.runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // a picture that was not written whole leaves no file behind
                file.delete();
            }

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    /**
     * Reads 1024-byte chunks until read returns -1 and returns all bytes read. The stream is left
     * to the caller.
     */
    private byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf, 0, size)) != -1)
            bos.write(buf, 0, len);
        buf = bos.toByteArray();

        return buf;
    }

    /**
     * Returns null for a null path. It also returns whatever BitmapFactory.decodeFile gives, which
     * is null for a file it cannot decode.
     */
    public Bitmap decodeFile(String f) {

        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inPurgeable = true;

        // inNativeAlloc is hidden and may be missing, so it is set by reflection
        try {

            Field field = BitmapFactory.Options.class
                    .getField("inNativeAlloc");

            // Any failure to set the field is swallowed, and decoding goes on without it.
            field.setBoolean(o, true); // Enable inNativeAlloc

        } catch (IllegalArgumentException e1) {

        } catch (SecurityException e1) {

        } catch (IllegalAccessException e1) {

        } catch (NoSuchFieldException e1) {

        }

        if (f != null) {

            b = BitmapFactory.decodeFile(f, o);

        }

        return b;

    }

    /**
     * @return the memoWidth
     */
    public int getMemoWidth() {
        return memoWidth;
    }

    /**
     * @param memoWidth the memoWidth to set
     */
    public void setMemoWidth(int memoWidth) {
        // Only rows built after this call use the new width, since getView applies it row by row.
        this.memoWidth = memoWidth;
    }

    public void resetButton() {
    }
}
