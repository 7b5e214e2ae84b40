/*
 * Downloads a combined memo-and-team text, checks that it has the expected keys and line form,
 * saves it to the app's files directory and then loads it into lookup maps. The text holds memo
 * lines of the form "name@text", then a line reading "teamlist", then one comma-separated line per
 * doctor. startToGetTeamList runs the download on an AsyncTask, and ckeckMemoAndWrite validates
 * the text. saveIt then writes it and calls readMemoAndTeam, which rebuilds memoMap, docList,
 * docListByDept and deptList from the saved file. The getters read those maps afterwards.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class GetMemoList {

    private Context context;

    /**
     * Doctors keyed by name. A later line with the same name replaces the earlier item.
     */
    private HashMap<String,TeamItem> docList;
    /**
     * Maps a department name to its memo text, filled from the lines before "teamlist".
     */
    private HashMap<String,String> memoMap;
    /**
     * Maps a department name to its doctors in file order. deptList holds the same names in the
     * order each was first seen.
     */
    private HashMap<String,ArrayList<TeamItem>> docListByDept;
    private ArrayList<String> deptList;

    CommonFunctionCallBack parentFunction;

    public GetMemoList(Context context) {
        setContext(context);
        parentFunction = (CommonFunctionCallBack) context;
        memoMap = new HashMap<>();
        docListByDept = new HashMap<>();
        docList = new HashMap<>();
        deptList = new ArrayList<>();
    }

    /**
     * Starts one background download. Nothing is reported back, so callers see new data only
     * through the getters after readMemoAndTeam has run.
     */
    public void startToGetTeamList(boolean needToReload) {
        new GetTeamListTable().execute();
    }

    private class GetTeamListTable extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString("https://storage.vendor.example/team/clinic-two/memo.txt");
            taskParams.setTag(101);

            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                // On a non-200 code or an exception nothing is written, so the previously saved
                // file and the maps stay as they were.
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ckeckMemoAndWrite(taskReturn.getResponseMessage());
                }
            } catch (Exception e) {
                nslog(e.getLocalizedMessage());
            }

            return null;
        }
    }

    /**
     * Overwrites the saved file with the given text. The doctor folder under the files directory
     * must already exist; otherwise FileWriter throws and the IOException is only printed, so no
     * reload happens.
     */
    public void saveIt(String memoAndTeamInfo)
    {
        try {
            String filePath = context.getFilesDir() + "/doctor/memo.txt";
            File file = new File (filePath);

            FileWriter writer = new FileWriter(file);
            writer.append(memoAndTeamInfo);
            writer.flush();
            writer.close();
            nslog("get new team and memo");
            readMemoAndTeam();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a department with no memo line.
     */
    public String getMemo( String deptName )
    {
        return memoMap.get(deptName);
    }

    public ArrayList<TeamItem> getTeam(String dept)
    {
        return docListByDept.get(dept);
    }

    /**
     * Saves only when the text contains every key in keySearch. In addition, every line longer
     * than three characters, up to the first line containing "teamlist", must contain "@". Percent
     * signs are turned into tabs before the check and before saving.
     */
    public void ckeckMemoAndWrite(String memoAndTeamInfo)
    {
        boolean allAt = true;
        boolean allFound = true;
        String keySearch[] = {
                "registerOn",
                "registerOff",
                "timetable",
                "bookingphone",
                "floor"
        } ;

        for( int i = 0; i < keySearch.length; i++ )
        {
            if( memoAndTeamInfo.indexOf(keySearch[i]) == -1 )
            {
                allFound = false;
            }
        }

        if( allFound )
        {
            memoAndTeamInfo = memoAndTeamInfo.replaceAll("\\%", "\t");
            String [] tempMemoAndTeamInfo = memoAndTeamInfo.split("\n");

            // every memo line before the team list must contain "@"
            for(String item: tempMemoAndTeamInfo)
            {
                // Lines of three characters or fewer, such as blank lines or a stray carriage
                // return, are exempt from the "@" rule.
                if( item.length() > 3)
                {
                    if( item.indexOf("teamlist") == -1 )
                    {
                        if( item.indexOf("@") == -1 )
                        {
                            allAt = false;
                        }
                    } else {
                        // Stops at the team section, because its comma-separated lines have no
                        // "@".
                        break;
                    }
                }
            }
        } else {
            nslog("Some file not in file. stop sync");
        }
        if( allAt && allFound )
        {
            saveIt(memoAndTeamInfo);
        }
    }

    public void readMemoAndTeam() {
        nslog("reload memo and team");
        memoMap.clear();
        docListByDept.clear();
        docList.clear();
        deptList.clear();

        String filePath = context.getFilesDir() + "/doctor/memo.txt";
        File file = new File (filePath);

        // When the file does not exist, the maps stay empty after the clears above.
        if ( file.exists() ) {
            memoMap.clear();
            try {
                BufferedReader br= new BufferedReader(new FileReader(file));
                String line;
                boolean doingTeam = false;
                String[] teamlist;
                while ((line=br.readLine())!= null) {
                    // The marker must be the whole line. After it, every line is read as a team
                    // line and no more memo lines are taken.
                    if (line.equals("teamlist")) {
                        doingTeam = true;
                    } else {
                         if ( doingTeam )
                         {
                             teamlist = line.split(",");
                             // Lines with fewer than nine fields are dropped. Fields 0, 1, 3, 4,
                             // 6, 7 and 8 become ID, picture ID, name, title, department,
                             // experience and speciality, and fields 2 and 5 are ignored.
                             if( teamlist.length >= 9)
                             {
                                 TeamItem item = new TeamItem();
                                 item.setDocID(teamlist[0]);
                                 item.setPictureID(teamlist[1]);
                                 item.setDeptName(teamlist[6]);
                                 item.setTitle(teamlist[4]);
                                 item.setDocName(teamlist[3]);
                                 item.setExperience( teamlist[7]);
                                 item.setSpeciality(teamlist[8]);
                                 item.setP1(false);
                                 item.setP2(false);
                                 item.setP3(false);
                                 docList.put(item.getDocName(), item);

                                 ArrayList<TeamItem> teamList = docListByDept.get(item.getDeptName());
                                 // The first doctor of a department creates its list and records
                                 // the name in deptList once, which keeps first-seen order.
                                 if(teamList == null)
                                 {
                                     teamList = new ArrayList<>();
                                     deptList.add(item.getDeptName());
                                 }
                                 teamList.add(item);
                                 docListByDept.put(item.getDeptName(),teamList);
                             }
                         } else {
                             // Only the text between the first and second "@" is kept. "#" becomes
                             // a newline, "%" becomes a tab and "\r" is dropped, so "Eye@Floor
                             // 2#Room 5" maps "Eye" to "Floor 2", a newline, then "Room 5".
                             String teamMemo[] = line.split("@");
                             if( teamMemo.length > 1)
                             {
                                 memoMap.put(teamMemo[0], teamMemo[1].replaceAll("\r","").replaceAll("#","\n").replaceAll("%","\t"));
                             }
                         }
                    }
                }
                // An IOException skips this close and leaves the maps holding whatever was read
                // before the error.
                br.close();
            } catch (IOException e) {
            }
        }

    }

    public void nslog(String message)
    {
        if( message != null)
            Log.d(getClass().getSimpleName(), message);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public HashMap<String, TeamItem> getDocList() {
        return docList;
    }

    public ArrayList<String> getDeptList() {
        return deptList;
    }
}
