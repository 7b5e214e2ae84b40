/*
 * Fetches the register board over HTTP on a background AsyncTask and turns each data row into a
 * RegisterItem. It then sorts the items by room ID and groups them by department. The results are
 * published by replacing the registerList, deptList and registerByDept fields and setting the
 * isGetInternetData flag. After that, the parent callback receives
 * CommandPool.isGetRegisterListData_Finsh. The constructor casts the given Context to
 * CommonFunctionCallBack, so that context must implement it. changeParent or setParentFunction can
 * redirect the callback later. The doctorList passed in is only stored.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.RegisterItem;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// 網路抓出所有資料， 並且予以排列和紀錄
public class GetRegisterTable {

    /**
     * Non-static inner task that writes the outer fields directly. doInBackground runs on a worker
     * thread, so the parent callback below is invoked on that thread, not on the UI thread.
     */
    private final class GetRegisterTableTask extends AsyncTask<Void, Void, Void> {
        public void onPreExecute() {
        }

        protected Void doInBackground(Void... voids) {
            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString("https://app-backend.example/clinic/showHistory");
            taskParams.setTag(101);
            try {
                // A non-200 response, or any exception here or while parsing, leaves the previous
                // lists and the flag as they were, and no callback is sent.
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                if (taskReturn.getResponseCode() == 200) {
                    String responseString = taskReturn.getResponseMessage();
                    ArrayList<RegisterItem> dataList = new ArrayList<>();
                    // The body is line-based and each row is semicolon-separated; any row with
                    // fewer than five fields throws and aborts the whole parse, leaving the
                    // previous grouping in place.
                    String[] allDataString = responseString.split("\n");
                    // the first line is a header, data rows start at index 1
                    for (int i = 1; i < allDataString.length; i++) {
                        String[] itemString = allDataString[i].split(";");
                        RegisterItem newItem = new RegisterItem();
                        // Field 1 of each row is skipped; the number, room and time come from
                        // fields 0, 2 and 3. A non-numeric field 0 or 3 throws
                        // NumberFormatException, which the catch below swallows.
                        newItem.setNo(Integer.parseInt(itemString[0]));
                        newItem.setRoom(itemString[2]);
                        newItem.setTime(Integer.parseInt(itemString[3]));
                        // A field 4 that contains "null" anywhere selects fixed placeholder doctor
                        // values, and deptName is not set on that path. Rows on the other path
                        // need at least eight fields, or indexing fields 5 to 7 throws.
                        if (itemString[4].indexOf("null") == -1) {
                            // Only the text before the first space is kept, so "Chen 123" becomes
                            // "Chen".
                            newItem.setDoctor(itemString[4].split(" ")[0]);
                            newItem.setDoctorIDString(itemString[5]);
                            newItem.setTitle(itemString[6]);
                            newItem.setDeptName(itemString[7]);
                        } else {
                            newItem.setDoctor("主治醫師");
                            newItem.setDoctorIDString("lived00");
                            newItem.setTitle("醫師");
                        }
                        dataList.add(newItem);
                    }

                    // Ordering uses getRoomID, not the room string set above. Collections.sort is
                    // stable, so rows with equal room IDs keep their response order.
                    Collections.sort(dataList, new Comparator<RegisterItem>() {
                        public int compare(RegisterItem o1, RegisterItem o2) {
                            return o1.getRoomID() - o2.getRoomID();
                        }
                    });
                    // deptList always begins with the two fixed entries "我的科別" and "所有科別", so real
                    // departments start at index 2. The new list and map are built here and replace
                    // the fields only once complete, so screens never read them half-built.
                    ArrayList<String> deptList = new ArrayList<>();
                    deptList.add("我的科別");
                    deptList.add("所有科別");
                    // Every bucket starts empty on each run; departments of earlier runs keep their
                    // key, so a department no longer on the board shows no rooms.
                    HashMap<String, ArrayList<RegisterItem>> registerByDept = new HashMap<>();
                    for (String dept : GetRegisterTable.this.registerByDept.keySet()) {
                        registerByDept.put(dept, new ArrayList<>());
                    }
                    registerByDept.put("所有科別", new ArrayList<>());
                    for (int i = 0; i < dataList.size(); i++) {
                        RegisterItem registerItem = dataList.get(i);
                        registerByDept.get("所有科別").add(registerItem);
                        if (registerItem.getDeptName() != null) {
                            boolean isNewDept = true;
                            for (int j = 0; j < deptList.size(); j++) {
                                if (deptList.get(j).equals(registerItem.getDeptName())) {
                                    isNewDept = false;
                                }
                            }
                            // isNewDept is judged against the fresh deptList, not against the old
                            // map. A department seen in an earlier run is therefore appended again
                            // on its first row, and its empty bucket from the key copy is swapped
                            // for an equally empty one. deptList ends up with departments in the
                            // order they first appear in the room-sorted data.
                            if (isNewDept) {
                                deptList.add(registerItem.getDeptName());
                                registerByDept.put(registerItem.getDeptName(), new ArrayList<>());
                            }
                            registerByDept.get(registerItem.getDeptName()).add(registerItem);
                        }
                    }
                    GetRegisterTable.this.deptList = deptList;
                    GetRegisterTable.this.registerByDept = registerByDept;
                    registerList = dataList;
                    // The flag turns true only after all three fields are replaced. In this class
                    // only the constructor sets it back to false.
                    setGetInternetData(true);
                    nslog("Get Register finish");
                    // With no parent set, the data is still stored, but nobody is told it is
                    // ready.
                    if (parentFunction != null) {
                        parentFunction.callBackFunction(CommandPool.isGetRegisterListData_Finsh);
                    }
                }
            } catch (Exception e) {
                nslog(e.getMessage());
            }
            return null;
        }
    }

    private Context context;
    private boolean isGetInternetData;
    private HashMap<String, TeamItem> doctorList;
    private ArrayList<RegisterItem> registerList;
    private volatile ArrayList<String> deptList;
    private volatile HashMap<String, ArrayList<RegisterItem>> registerByDept;
    CommonFunctionCallBack parentFunction;

    public AsyncTask<Void, Void, Void> getRegisterTable;

    /**
     * The cast throws ClassCastException if the context does not implement CommonFunctionCallBack.
     */
    public GetRegisterTable(Context context, HashMap<String, TeamItem> doctorList) {
        setContext(context);
        setGetInternetData(false);
        this.parentFunction = (CommonFunctionCallBack) context;
        this.doctorList = doctorList;
        this.registerList = new ArrayList<>();
        this.deptList = new ArrayList<>();
        this.registerByDept = new HashMap<>();
    }

    public void changeParent(Context father) {
        this.parentFunction = (CommonFunctionCallBack) father;
    }

    /**
     * Each call starts a new task and overwrites the stored reference. An earlier task is neither
     * cancelled nor awaited.
     */
    public void startToGetRegisterData() {
        this.getRegisterTable = new GetRegisterTableTask().execute();
    }


    /**
     * Messages go to Logcat under the simple class name; a null message, such as from an exception
     * without one, is skipped.
     */
    public void nslog(String message) {
        if (message != null) {
            Log.d(getClass().getSimpleName(), message);
        }
    }

    public boolean isGetInternetData() {
        return this.isGetInternetData;
    }

    public void setGetInternetData(boolean isGetInternetData) {
        this.isGetInternetData = isGetInternetData;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public AsyncTask<Void, Void, Void> getGetRegisterTable() {
        return this.getRegisterTable;
    }

    public void setGetRegisterTable(AsyncTask<Void, Void, Void> getRegisterTable) {
        this.getRegisterTable = getRegisterTable;
    }

    /**
     * A run replaces these collections instead of mutating them, so a caller holding an older
     * reference keeps seeing the older data.
     */
    public ArrayList<RegisterItem> getRegisterList() {
        return this.registerList;
    }

    public ArrayList<String> getDeptList() {
        return this.deptList;
    }

    /**
     * A list set here lasts only until the next successful run rebuilds deptList.
     */
    public void setDeptList(ArrayList<String> deptList) {
        this.deptList = deptList;
    }

    public HashMap<String, ArrayList<RegisterItem>> getRegisterByDept() {
        return this.registerByDept;
    }

    public void setParentFunction(CommonFunctionCallBack parentFunction) {
        this.parentFunction = parentFunction;
    }
}
