/*
 * Gathers screen helpers that share one stored Context: logging, dialogs, network checks, image
 * download and scaling, file and preference storage, text decoding and input checks. The
 * constructor and changeParentFunction set that Context. isNetworkON, callThePhone, stopLog and
 * the user-info methods read it later, so a caller rebinds it when it moves to another screen. The
 * image loaders fetch over HTTP on the calling thread and put the decoded bitmap straight into the
 * given ImageView. showAlertDialog casts its Context to CommonFunctionCallBackActivity, posts the
 * dialog to that activity's UI thread and, for one index, calls back through
 * callBackFunctionReturn.
 */
package com.dradetor.mobile.library.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.dradetor.mobile.library.data.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CommonFunction {
    boolean doSomething;
    /**
     * Last snapshots taken by isNetworkON; both stay null until it first runs.
     */
    private NetworkInfo wifiInfo, mobileInfo;
    private Context context;
    private String tagName;
    /**
     * When set, its simple class name goes into the log tag; in this class only nslog reads it.
     */
    CommonFunctionCallBack parentFunction;
    public CommonFunction(String tagName, Context context){
        this.context = context;
        this.tagName = tagName;
    }


    /**
     * Rebinds the Context used by later calls; parentFunction is left as it was.
     */
    public void changeParentFunction(String tagName, Context context){
        this.context = context;
        this.tagName = tagName;
    }

    /**
     * Null messages are skipped. Otherwise the tag is a fixed word, or a prefix plus
     * parentFunction's simple class name when that field is set.
     */
    public void nslog(String messages){
        if(messages != null){
            if(parentFunction == null){
                Log.d("unknow", messages);
            }else {
                Log.d("afgs+" + parentFunction.getClass().getSimpleName(), messages);
            }

        }
    }

    /**
     * The Context must be a CommonFunctionCallBackActivity, or the cast throws ClassCastException.
     * The dialog is posted to its UI thread, so this may be called from a worker thread. Only
     * index 999 makes the button call callBackFunctionReturn; any other index just closes the
     * dialog.
     */
    public void showAlertDialog(Context parentFunction, String title, String messages, int index){

        final Context     parentFunction_ = parentFunction;
        final String      title_          = title;
        final String      messages_       = messages;
        final int         tag_            = index;
        final CommonFunctionCallBackActivity parentFunctionActivity =(CommonFunctionCallBackActivity)parentFunction_;
        parentFunctionActivity.runOnUiThread(new Runnable() {
            public void run(){
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(parentFunction_);
                alertDialogBuilder.setTitle(title_);
                alertDialogBuilder.setMessage(messages_);
                alertDialogBuilder
                        .setNeutralButton("確定",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(tag_ == 999){
                                    parentFunctionActivity.callBackFunctionReturn();
                                }
                            }
                        });
                alertDialogBuilder.show();
            }

        });
    }

    public void startLog(Context ctx,String key){
        FlurryHelper.startLoging(ctx, key);

    }
    /**
     * Uses the stored Context, not one given by the caller as startLog does.
     */
    public void stopLog(){
        FlurryHelper.stopLoging(context);
    }


    public void setWifiInfo(NetworkInfo wifiInfo){
        this.wifiInfo = wifiInfo;
    }

    public NetworkInfo getWifiInfo(){
        return this.wifiInfo;
    }

    public void setMobileInfo(NetworkInfo mobileInfo){
        this.mobileInfo = mobileInfo;
    }
    public NetworkInfo getMobileInfo(){
        return this.mobileInfo;
    }

    /**
     * Refreshes both snapshots on every call, so the getters reflect the latest check.
     * Availability is what NetworkInfo.isAvailable reports, which does not require an active
     * connection.
     */
    public Boolean isNetworkON(){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        setWifiInfo(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        setMobileInfo(connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        // A device may lack a wifi or mobile interface, in which case its info is null
        if((getWifiInfo() != null && getWifiInfo().isAvailable()) || (getMobileInfo() != null && getMobileInfo().isAvailable())){
            return true;
        }
        return false;
    }


    public void LoadImageFromWeb(String url,ImageView imageView,int windowWidth){
        try {
            // Splitting on '/' keeps the scheme and the empty piece between "//", so rejoining
            // with '/' rebuilds the same shape. split drops trailing empty pieces, so a final '/'
            // is lost.
            String[] urlStrings = url.split("/");
            StringBuilder encodedUrl = new StringBuilder();
            for(int i =0;i<urlStrings.length;i++){
                // Under the platform's default UTF-8, byte count equals char count only for pure
                // ASCII, so such segments stay as they are. Any other segment is percent-encoded:
                // "é.png" becomes "%C3%A9.png", while the '/' separators are never encoded.
                if(urlStrings[i].getBytes().length == urlStrings[i].length()){
                    encodedUrl.append(urlStrings[i]);
                }else{
                    encodedUrl.append(URLEncoder.encode(urlStrings[i], "UTF-8"));
                }
                if (i < urlStrings.length -1) {
                    encodedUrl.append("/");
                }
            }

            URL newurl = new URL(encodedUrl.toString());
            URLConnection conn = newurl.openConnection();
            // Only the connect phase is bounded, to 3000 ms; no read timeout is set here.
            conn.setConnectTimeout(3000);
            HttpURLConnection newConn = (HttpURLConnection) conn;
            ((HttpURLConnection) newConn).setRequestMethod("GET");
            newConn.connect();

            // Any status other than 200 leaves the view untouched and logs nothing.
            if ((newConn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                //ConnectSuccess
                nslog(encodedUrl.toString());
                byte[] bytes;
                try (InputStream is = newConn.getInputStream()) {
                    bytes = getBytes(is);
                }
                // decodeByteArray returns null for data it cannot decode, hence the check below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                if (bitmap != null){
                    // Scaled to windowWidth with the aspect ratio kept.
                    imageView.setImageBitmap(getResizedBitmap(bitmap,windowWidth));
                }else{
                    nslog("Decode error");
                }
            }
        } catch (MalformedURLException e) {
            System.out.println(e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copies up to 1024 bytes per pass until read returns -1 and returns everything read. The
     * stream is not closed here; the caller's try-with-resources closes it.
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
     * One factor, newWidth / width, is applied to both axes, so the aspect ratio is kept. For
     * example, a 540x300 bitmap with newWidth 1080 gets factor 2.0 and comes out 1080x600.
     */
    public Bitmap getResizedBitmap(Bitmap bm,int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleWidth);

        // "RECREATE" THE NEW BITMAP
        System.gc();
        // With the filter flag false, scaling samples nearest pixels instead of filtering.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }


    //unicodeToJavaUnicode(&#8220)
    public static String htmlUnicodeToJavaUnicode(String target){
        // Replaces only the first "&#...;" entity, then recurses on the text after it; text with
        // no "&#", or no ';' after it, comes back unchanged. For "x&#8220;y", 8220 is 0x201C,
        // padded to "0000201c", giving bytes 00 00 20 1C. UTF-32BE decodes these to U+201C, so the
        // result is x, that quote, then y.
        StringBuffer stringBuffer=new StringBuffer("");
        String inString = target;
        int basePos= target.indexOf("&#");
        int endPos = target.indexOf(";", (basePos+2));
        if (basePos >= 0 && endPos >= 0) {
            String header = target.substring(0, basePos);
            String tail = target.substring((endPos + 1), target.length());
            String code = target.substring(basePos+2, endPos);
            // A hexadecimal entity such as "&#x41;" gives its code after an 'x'.
            int codePoint = code.startsWith("x") || code.startsWith("X") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code);
            String hexString  = Integer.toHexString(codePoint);
            // Pads the hex string to four bytes, one UTF-32 unit, so every code point fits. For
            // example, "a9" becomes "000000a9".
            while(hexString.length() < 8)
            {
                hexString = "0"+hexString;
            }
            int len = hexString.length()/2;
            byte[] bs = {0, 0, 0, 0};
                // Each pair of hex digits fills one byte, most significant first, to match the
                // big-endian decode below.
                for(int p = 0,k = 0; p < hexString.length(); p+=2,k++)
                {
                    String str = hexString.substring(p, p+2);
                    bs[k]= (byte)Integer.parseInt(str, 16);
                }
                try {
                    // If decoding throws, the buffer is still the empty one and the method returns
                    // an empty string.
                    stringBuffer=(new StringBuffer()).append(header).append(new String(bs, "UTF-32BE")).append(htmlUnicodeToJavaUnicode(tail));
                } catch (Exception e) {

                }
        } else {
            stringBuffer = stringBuffer.append(inString);
        }

        return stringBuffer.toString();
    }

    /**
     * Reads the stream to its end, closes it, then decodes the bytes with the named charset; an
     * unknown charset name raises UnsupportedEncodingException.
     */
    private static String getStringFromInputStream(InputStream is, String encoding) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();

        String result = baos.toString(encoding);
        baos.close();

        return result;
    }

    /**
     * Decodes the body straight into the view. Error statuses make getInputStream throw an
     * IOException, which is only printed.
     */
    public void downloadFile(String fileLink,ImageView imageView) {
        URL url = null;
        try {
            url = new URL(fileLink);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            imageView.setImageBitmap(BitmapFactory.decodeStream(is));
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like the two-argument form but also scans the response headers for a cookie to return.
     */
    public String downloadFile(String fileLink,ImageView imageView,String cookieKey) {
         String targetCookie = "";
        URL url = null;
        try {
            url = new URL(fileLink);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            // Header keys are compared with "set-cookie" ignoring case; if several match, the
            // last one wins. Returns "" when there is no cookie or on failure.
            // Header lines are read until there are no more, so a repeated name is seen each time.
            for(int index=0;conn.getHeaderField(index)!=null;index++){
                String  mKey = conn.getHeaderFieldKey(index);
                String mValue = conn.getHeaderField(index);

                if(mKey !=null && mKey.equalsIgnoreCase("set-cookie")){

                    targetCookie = mValue;
                }
            }
            // The body is decoded after the header scan; the headers are already received once
            // getInputStream returns.
            imageView.setImageBitmap(BitmapFactory.decodeStream(is));
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return targetCookie;
    }
    /**
     * Writes response to doctor/fileName under the activity's files folder, replacing earlier
     * content. Nothing here creates the doctor folder, so it must already exist; a failure to open
     * or write is only printed.
     */
    public void saveFile(String fileName,String response,CommonFunctionCallBackActivity parentPage) {
        try {
            String path = parentPage.getFilesDir() + "/doctor/" + fileName;

            File file = new File(path);
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.append(response);
                fileWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The permission is checked before anything is shown. With it, a non-cancelable dialog asks
     * for confirmation: its positive button starts an ACTION_CALL intent with a tel: URI, and its
     * negative button does nothing. Without it, showAlertDialog runs with index 0, so the stored
     * Context must be a CommonFunctionCallBackActivity.
     */
    public void callThePhone(String telphone,String caption){
        final String captionCopy = caption;
        final String telphoneCopy = telphone;
        if(ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this.context);
            builder1.setMessage("是否要撥打電話到" + captionCopy + "?");
            builder1.setCancelable(false);
            builder1.setPositiveButton("是的",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"+telphoneCopy));
                            if (ActivityCompat.checkSelfPermission(CommonFunction.this.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            }
                            context.startActivity(intent);

                        }});
            builder1.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }});
            AlertDialog alert = builder1.create();
            alert.show();
        }else {
            this.showAlertDialog(this.context,"權限不足","很抱歉，您尚未賦予本App撥打電話的權限。\n如需設定權限，請到手機內設定->應用程式->尋找\"範例診所\"->權限，開啟電話權限即可使用本功能",0);
        }


    }

    /**
     * Returns the integer value, or -1 if the text is not entirely numeric. Grouped or decimal
     * forms such as "1,000" or "1.5", empty strings and values beyond int range give -1 too.
     */
    public int isNumeric(String num){
        // Line breaks and tabs are removed anywhere in the text, not only at the ends, so "1\n2"
        // gives 12. num must not be null. NumberFormat checks that the whole string parses for the
        // default locale, and parseInt then converts it: "12" ends at index 2, equal to its
        // length, giving 12, while "12a" stops at 2 of 3 and gives -1.
        num = num.trim().replaceAll("\n", "").replaceAll("\r","").replaceAll("\t","");
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(num, pos);
        if(num.length() == pos.getIndex()){
            try {
                return Integer.parseInt(num);
            } catch (NumberFormatException e) {
                return -1;
            }
        }else{
            return -1;
        }
    }

    /**
     * The single-space default marks a missing entry. A stored value of exactly one space is
     * treated the same and yields an empty UserInfo.
     */
    public UserInfo reloadUserInfo(){
        SharedPreferences sharedPref = this.context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String readData = sharedPref.getString("user", " ");
        if(!readData.equals(" ")){
            return new UserInfo(readData);
        }else {
            return new UserInfo();
        }

    }
    /**
     * commit writes synchronously, so a reloadUserInfo right afterwards sees the new string. The
     * pair round-trips through toWriteString and the UserInfo(String) constructor.
     */
    public void writeUserInfo(UserInfo userInfo){
        SharedPreferences writeData = this.context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = writeData.edit();
        String writeString = userInfo.toWriteString();
        editor.putString("user",writeString).commit();
    }

    /**
     * One letter from the list, then 1 or 2, then eight digits: ten characters in all.
     */
    public final Pattern TWPID_PATTERN = Pattern.compile("[ABCDEFGHJKLMNPQRSTUVXYWZIO][12]\\d{8}");
    /**
     * id must not be null. It is upper-cased before matching, so a lower-case letter also passes.
     */
    public boolean isValidTWPID(String id){
        boolean ret = false;
        // Sanity check (to know prefix "ABC" represents for which city)
        if (TWPID_PATTERN.matcher(id.toUpperCase()).matches()) {
            // Transform character to digit in position 0 (upper case)
            int[] weights = {1, 8, 7, 6, 5, 4, 3, 2, 1, 1};
            // The letter's position in the list plus 10 gives a two-digit number; its tens digit
            // counts once and its units digit nine times. For "A123456789", A gives 10, so the sum
            // starts at 1. Digits 1 to 9 times weights 8,7,6,5,4,3,2,1,1 add 129, for a total of
            // 130, which ends in 0, so the id is valid.
            int id0 = "ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(id.toUpperCase().charAt(0)) + 10;

            // Plus of digits in the id
            int sum = (id0 % 10) * 9 + (id0 / 10) * 1;
            for(int i = 1; i <= 9; ++i){
                sum = sum + ((id.charAt(i) - '0') * weights[i]);
            }

            // Verify the checksum
            if(sum % 10 == 0) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Dashes are removed first, so the optional sign in the pattern can only match a leading '+'.
     * "0912-345-678" becomes "0912345678", ten digits, and matches; spaces or brackets make it
     * fail.
     */
    public boolean isValidMSISDN(String msisdn) {
        String msisdnFilter = msisdn.replaceAll("-","");
        Pattern MOBILE_PATTERN = Pattern.compile("[+-]?\\d{10,12}");
        return MOBILE_PATTERN.matcher(msisdnFilter).matches();
    }

    /**
     * Expects Base64 (DEFAULT flags) of gzip data decoded as UTF-8. Each line gets "\n" appended,
     * so "a\r\nb" comes back as "a\nb\n". Invalid Base64 throws IllegalArgumentException, and
     * bytes that are not gzip throw an IOException.
     */
    public static String decompress(String zip) throws IOException
    {
        byte [] gzipContent = Base64.decode(zip, 0);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(gzipContent);
        GZIPInputStream gis = new GZIPInputStream(inputStream);
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
        StringBuilder outStr = new StringBuilder();
        String line;
        while ((line=bf.readLine())!=null) {
            outStr.append(line).append("\n");
        }
        bf.close();
        gis.close();
        inputStream.close();
        return  outStr.toString();
    }
}
