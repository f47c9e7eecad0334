/*
 * Tracks which weibo authors the user has muted, so callers can leave their statuses out. A timed
 * mute is a row of user_id, start and duration in the provider's mute table. loadMuteUsers copies
 * the rows still in force into the static muteUsers list, and shouldFilter checks that list
 * together with the permanentMuteUsers set, which exists only in memory. The mute dialog writes
 * either kind, and for a permanent mute it also unfollows the author on a background thread.
 * Because muteUser and releaseUser write only to the database, the list reflects their changes
 * only after loadMuteUsers runs again; adding a mute raises the isMuteUserChanged flag.
 */
package com.i9i8.nanopage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weibo4j.Status;
import weibo4j.Weibo;

public class MuteUserHelper {
    private static final String LOG_TAG = "MuteUserHelper";

    /**
     * infinite is true when the chosen duration was negative, which is the permanent mute.
     */
    public static interface OnMuteActionListener {
        void onMuteStateChanged(long userId, boolean infinite);
    }

    static class MuteUser {
        long userId;
        long startTime;
        /**
         * The sum of start and duration, in milliseconds since the epoch, as read from the table.
         */
        long releaseTime;

        MuteUser(long userId, long startTime, long releaseTime) {
            this.userId = userId;
            this.startTime = startTime;
            this.releaseTime = releaseTime;
        }
    }

    /**
     * Unfollows off the calling thread, since dialog click handlers run on the UI thread. A
     * failure is printed and handed to WatchDog, and the mute stays in place.
     */
    static class UnfollowThread extends Thread {
        Weibo weibo;
        long userId;

        public UnfollowThread(Weibo weibo, long userId) {
            this.weibo = weibo;
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                weibo.destroyFriendship(String.valueOf(userId));
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
        }
    }

    public static ArrayList<MuteUser> muteUsers = new ArrayList<MuteUser>();

    /**
     * Permanent mutes are kept only here and are not written to the table, so they last only as
     * long as the process.
     */
    public static Set<Long> permanentMuteUsers = new HashSet<Long>();

    public static void loadMuteUsers(Context context) {
        // Holding the list's lock keeps two reloads from interleaving their clear and add steps.
        synchronized (muteUsers) {
            muteUsers.clear();
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] { "user_id", "start", "duration" };

            String selection = "";
            // The current time is written into the SQL text, so only mutes whose end lies after
            // this moment are loaded. Expired rows stay in the table until realeaseUsers deletes
            // them.
            selection = "start + duration > " + System.currentTimeMillis();
            // 从数据库读取未到期的屏蔽用户
            Cursor cur = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection, selection, null, null);
            if (cur != null && cur.getCount() > 0) {
                // getCount was checked to be positive, so moveToFirst succeeds and the do-while
                // reads every row, including the first.
                cur.moveToFirst();
                do {
                    long userId = cur.getLong(cur.getColumnIndexOrThrow("user_id"));
                    long start = cur.getLong(cur.getColumnIndexOrThrow("start"));
                    long duration = cur.getLong(cur.getColumnIndexOrThrow("duration"));
                    MuteUser user = new MuteUser(userId, start, start + duration);
                    muteUsers.add(user);
                } while (cur.moveToNext());
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Counts the statuses whose author would not be filtered; an empty list gives 0.
     */
    public static int getValidCount(List<Status> statusList) {
        int c = 0;
        for (int i = 0; i < statusList.size(); i++) {
            Status s = statusList.get(i);
            if (!shouldFilter(s.getUser().getId()))
                c++;
        }
        return c;
    }

    public static boolean shouldFilter(long userId) {
        long time = System.currentTimeMillis();

        if (permanentMuteUsers.contains(new Long(userId))) {
            return true;
        } else {
            MuteUser u;
            for (int j = 0; j < muteUsers.size(); j++) {
                u = muteUsers.get(j);
                // Both bounds are strict. Example: start 1,000 and duration 500 give a release of
                // 1,500, so the user is filtered from 1,001 to 1,499 but not at 1,000 or 1,500.
                if (userId == u.userId && time > u.startTime && time < u.releaseTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads and writes of this flag go through muteUserChangedLock and not through the Boolean
     * itself, because the Boolean object changes with each assignment.
     */
    private static Boolean isMuteUserChanged = false;

    private static final Object muteUserChangedLock = new Object();

    public static boolean isMuteUserChanged() {
        synchronized (muteUserChangedLock) {
            return isMuteUserChanged;
        }
    }

    public static void setIsMuteUserChanged(boolean flag) {
        synchronized (muteUserChangedLock) {
            isMuteUserChanged = flag;
        }
    }

    public static void muteUser(Context context, long userId, long duration) {

        // Deleting first leaves at most one timed row per user, so a new mute replaces the old one
        // instead of adding to it.
        releaseUser(context, userId);

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        long start = System.currentTimeMillis();
        // 将用户屏蔽下来
        cv.put("user_id", userId);
        cv.put("start", start);
        // duration is in milliseconds. The dialog passes seconds times 1000, so a value of 3,600
        // becomes 3,600,000 ms, one hour.
        cv.put("duration", duration);
        cr.insert(Nanopage.WeiboMuteUser.CONTENT_URI, cv);

        // The in-memory list is not updated here; until loadMuteUsers runs again, the raised flag
        // is the only sign of the change.
        synchronized (muteUserChangedLock) {
            isMuteUserChanged = true;
        }
    }

    // 释放用户
    public static List<String> realeaseUsers(Context context) {
        List<String> userNames = new ArrayList<String>();
        List<Long> userIds = new ArrayList<Long>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] { "user_id" };

        String selection = "";
        // The same selection text is reused by the delete below, so both statements compare
        // against the same instant.
        selection = "start + duration < " + System.currentTimeMillis();
        // 步骤一：从数据库读取当前已经到期的用户 的UID。
        Cursor cur = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection, selection, null, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                long userId = cur.getLong(cur.getColumnIndexOrThrow("user_id"));
                userIds.add(userId);
            } while (cur.moveToNext());
        }
        // The delete runs only when the query returned a cursor, and only after the ids have been
        // collected.
        if (cur != null) {
            cur.close();
            // 步骤二：在数据库中移除已经到期的用户
            cr.delete(Nanopage.WeiboMuteUser.CONTENT_URI, selection, null);
        }
        // 步骤三：从用户信息表读取出被解禁的用户名称s
        for (Long userId : userIds) {
            String[] projection2 = new String[] { "name" };
            // Ids that have no row in the user table are still deleted above, but they are not
            // reported in the returned names.
            Cursor cur2 = cr.query(Nanopage.WeiboUser.CONTENT_URI, projection2, "user_id="
                    + userId, null, null);
            if (cur2 != null && cur2.getCount() > 0) {
                cur2.moveToFirst();
                userNames.add(cur2.getString(cur2.getColumnIndexOrThrow("name")));
            }
            if (cur2 != null) {
                cur2.close();
            }
        }
        // 如果userName的size大于0，说明屏蔽列表变化了
        if (userNames.size() > 0) {
            // The flag depends on names found, not on rows deleted, so releasing only users
            // without a name row leaves it unchanged.
            synchronized (muteUserChangedLock) {
                isMuteUserChanged = true;
            }
        }

        return userNames;
    }

    // 返回被屏蔽用户距离解禁的时间
    public static long getTimeLeftForRelease(Context context, long userId) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] { "start", "duration" };
        Cursor cur = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection, "user_id"
                + "=" + userId, null, null);
        // Returns -1 when the user has no timed row. A row already past its end but not yet
        // released gives a negative value too. Example: start 10,000, duration 5,000 and now
        // 12,000 give 3,000 ms.
        long time = -1;
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            long start = cur.getLong(cur.getColumnIndexOrThrow("start"));
            long duration = cur.getLong(cur.getColumnIndexOrThrow("duration"));
            time = start + duration - System.currentTimeMillis();
        }
        if (cur != null) {
            cur.close();
        }
        return time;
    }

    // 释放用户
    public static void releaseUser(Context context, long userId) {
        ContentResolver cr = context.getContentResolver();
        // Removes every timed row for the user and leaves permanentMuteUsers, the in-memory list
        // and the changed flag as they are.
        cr.delete(Nanopage.WeiboMuteUser.CONTENT_URI, "user_id" + "=" + userId, null);
    }

    public static Dialog createCantMuteDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.weibo_cant_mute_dialog_title))
                .setMessage(context.getString(R.string.weibo_cant_mute_dialog_msg))
                .setNegativeButton(R.string.alert_dialog_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).create();
    }

    public static Dialog createMuteDialog(final Context context, final Weibo weibo, final long userId, final String userName,
            final OnMuteActionListener onMuteActionListener) {
        // Reads the signed-in account name, and whether the dialog has been shown before, from the
        // nanopage_config preferences.
        SharedPreferences settings = context.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
        final String selfUserName = settings.getString("weibo_user_name", "");
        boolean isFirstTime = settings.getBoolean("weibo_mute_is_first_time", true);
        // The value array and the label array are used in parallel: the label at a list position
        // maps to the duration at the same index.
        final int [] muteUserDuration = context.getResources().getIntArray(R.array.entryvalues_weibo_mute_user_duration);
        String [] muteUserMsg = context.getResources().getStringArray(R.array.entries_weibo_mute_user_duration);


        View rootView = LayoutInflater.from(context).inflate(R.layout.mute_user_dialog, null);
        final ListView listView = (ListView)rootView.findViewById(R.id.duration_listview);

        final ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(context, R.layout.weibo_duration_select_item, R.id.text1, muteUserMsg);
        final CheckBox chk = (CheckBox) rootView.findViewById(R.id.publish_status_checkbox);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                listView.setItemChecked(position, true);
            }
        });
        // Checking the first entry up front means getCheckedItemPosition always has a selection
        // when OK is pressed.
        listView.setItemChecked(0, true);

        TextView dialogMsgTextView = (TextView) rootView.findViewById(R.id.mute_user_dialog_tip);

        dialogMsgTextView.setText(context.getString(isFirstTime ? R.string.weibo_mute_first_tip : R.string.weibo_mute_dialog_msg));

        Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.weibo_mute_dialog_title))
                        .setView(rootView)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        try {
                                            dialog.dismiss();
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        int p = listView.getCheckedItemPosition();
                                        int duration = muteUserDuration[p];
                                        // A permanent mute goes into the in-memory set and starts
                                        // the unfollow. No timed row is written for it.
                                        if(duration < 0) {//永久屏蔽
                                            // 取关并屏蔽
                                            MuteUserHelper.releaseUser(context, userId);
                                            // The releaseUser call just above deletes the timed
                                            // row, so an earlier timed mute does not outlive the
                                            // permanent one in the table.
                                            MuteUserHelper.permanentMuteUsers.add(userId);
                                            new UnfollowThread(weibo, userId).start();
                                            MuteUserHelper.setIsMuteUserChanged(true);
                                        } else {
                                            MuteUserHelper.muteUser(context, userId, duration * 1000);
                                        }

                                        // With the box checked, the compose screen opens;
                                        // otherwise the mute is recorded as a WatchDog event with
                                        // a null status.
                                        if(chk.isChecked()) {
                                            //展开发布微博
                                            Intent intent = new Intent();
                                            intent.setClass(context, WriteWeiboActivity.class);
                                            context.startActivity(intent);
                                        } else {
                                            MuteUserHelper.saveMuteWatchData(selfUserName, userName, null);
                                         }

                                        if(onMuteActionListener != null){
                                            onMuteActionListener.onMuteStateChanged(userId, (duration < 0));
                                        }

                                    }
                                }
                        )
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            dialog.dismiss();
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                        ).create();

        // The first-time flag is cleared as soon as the dialog is built, whether or not the dialog
        // is shown or confirmed.
        if(isFirstTime) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("weibo_mute_is_first_time", false);
            editor.commit();
        }

        return dialog;
    }

    public static void saveMuteWatchData(String username, String muteUserName, String status) {
        // The fields are joined with semicolons, and a null status is written as the text null,
        // for example me;them;null.
        WatchDog.saveEventWatchData("weibo_mute", username + ";" + muteUserName + ";" + status);
    }
}
