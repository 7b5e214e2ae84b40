/*
 * Shows one department's team as a list. onCreate reads the department from the intent extra,
 * takes that department's TeamItem entries from the shared application object with all three P
 * flags cleared, and hands them to a TeamListAdapter. After a row button changes a flag, the
 * adapter calls back with CommandPool.reloadData, and callBackFunction redraws the list. The
 * shared gotoNextPage flag decides what leaving means: paths that finish on purpose set it first,
 * so onPause skips share.close() and onUserLeaveHint skips its reset.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.TeamItem;

import java.util.ArrayList;

public class Team extends CommonFunctionCallBackActivity {
    final Context context = this;
    private ListView base;
    private ArrayList<TeamItem> doclist;
    private String deptString;
    private TeamListAdapter teamAdapter;
    private ProgressDialog progressDialog;
    private ApplicationShare share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.commonview);
        Intent intent = getIntent();
        deptString = intent.getStringExtra(CommandPool.departSelectType);
        share = ((ApplicationShare) getApplication());
        share.setGotoNextPage(false);
        base = (ListView) findViewById(R.id.base);
        doclist = new ArrayList<TeamItem>();
        // The flags are cleared on the shared items themselves, so every visit starts with each
        // memo collapsed.
        for (TeamItem tmpItem : share.getMemoList.getTeam(deptString)) {
            tmpItem.setP1(false);
            tmpItem.setP2(false);
            tmpItem.setP3(false);
            doclist.add(tmpItem);
        }
        // The parent must be set before any row can be clicked, because the row listeners call
        // back through it.
        teamAdapter = new TeamListAdapter(this, R.layout.teamitem, doclist);
        teamAdapter.setParentFuction(this);
        base.setAdapter(teamAdapter);
        teamAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        // onUserLeaveHint sets continue to false; coming back to the activity after that restarts
        // the shared state.
        if (!share.isContinue()) {
            share.restart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // The shared state is closed only when the activity is left without the navigation flag
        // being set.
        if (!share.isGotoNextPage()) {
            share.close();
        }

    }

    public void returnToMenu(View v) {
        backToMenu();
    }

    private void backToMenu() {
        share.setGotoNextPage(true);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                // Back and Home both finish with the flag set, so onPause keeps the shared state.
                share.setGotoNextPage(true);
                backToMenu();
                // hand a neutral key on to the default handling
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Without the flag, leaving by the user (such as pressing Home) ends the session. The
        // activity finishes with closeAndReset so its caller can close too.
        if (!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();
            this.setResult(CommandPool.closeAndReset);
            this.finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    @Override
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns RESULT_OK ends this page as well, and the flag keeps the shared
        // state alive. A child that returns closeAndReset finishes this page without the flag, so
        // onPause closes the shared state.
        if (resultCode == RESULT_OK) {
            share.setGotoNextPage(true);
            finish();
        }
        if (resultCode == CommandPool.closeAndReset) {
            finish();
        }
    }

    @Override
    public void callBackFunction(int idByCode) {
        super.callBackFunction(idByCode);
        switch (idByCode) {
            // The flags were changed in place on the listed items, so a redraw is enough.
            case CommandPool.reloadData:
                teamAdapter.notifyDataSetChanged();
                break;
        }
    }
}
