/*
 * Keeps daily usage durations in the default preferences as JSON arrays of date and time entries,
 * one array per key: app running time, English exercise time and Chinese exercise time, plus a
 * read_time list of durations per book. The add methods read the array for their key, add seconds
 * to today's entry or append a new one, and write the whole array back. buildStatisticsJson later
 * joins the lists by date into one UserData document. clearStatistics resets all four keys to
 * empty strings, which the loaders treat as having no records.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.diandu.bean.ReadTimeBean;
import com.velvalix.frame.diandu.bean.TimeStatisBean;
import com.velvalix.frame.diandu.bean.UserData;
import com.velvalix.frame.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatisticsUtils {

    /**
     * Dates use the yyyy-MM-dd pattern in the device's default time zone; these strings are the
     * join keys between all lists.
     */
    private static String todayDate() {
        Date day = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(day);
    }

    /**
     * Missing or empty data gives an empty list; a parse failure is logged, and the entries read
     * before it are still returned.
     */
    private static List<TimeStatisBean> loadStatList(Context context, String keyStr) {

        List<TimeStatisBean> resultList = new ArrayList<>();
        try {
            String timeListStr = PrefsUtils.getPrefString(context, keyStr, "");
            if (!timeListStr.isEmpty()) {
                JsonParser parser = new JsonParser();
                Gson gson = new Gson();
                JsonArray array = parser.parse(timeListStr).getAsJsonArray();
                for (final JsonElement timeList : array) {
                    TimeStatisBean item = gson.fromJson(timeList, TimeStatisBean.class);
                    resultList.add(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public static void clearStatistics(Context context) {
        PrefsUtils.putPrefString(context, "sdk_running_time_str", "");
        PrefsUtils.putPrefString(context, "en_exercise_duration_str", "");
        PrefsUtils.putPrefString(context, "cn_exercise_duration_str", "");
        PrefsUtils.putPrefString(context, "read_time", "");
    }

    public static void addRunningTime(Context context, long time) {
        addTimeToKey(context, time, "sdk_running_time_str");
    }

    private static void addTimeToKey(Context context, long time, String key){
        try {
            // Converts milliseconds to whole seconds by integer division, so 90,500 ms adds 90 and
            // the remaining 500 ms is dropped; a call under one second adds 0.
            time = time / 1000;
            String date = todayDate();

            String timeListStr = PrefsUtils.getPrefString(context, key, "");
            boolean hasTime = false;
            List<TimeStatisBean> newList = new ArrayList<>();

            //已保存的记录
            if (!timeListStr.isEmpty()) {
                JsonParser parser = new JsonParser();
                Gson gson = new Gson();
                JsonArray array = parser.parse(timeListStr).getAsJsonArray();
                for (final JsonElement timeList : array) {
                    TimeStatisBean item = gson.fromJson(timeList, TimeStatisBean.class);

                    // Every stored entry dated today gets the increment; entries for other days
                    // are copied back unchanged.
                    if (item.getDate().equals(date)) {
                        hasTime = true;

                        item.setTime(item.getTime() + time);
                    }
                    newList.add(item);
                }
            }


            //历史列表中没有
            if (!hasTime) {
                TimeStatisBean newItem = new TimeStatisBean();
                newItem.setTime(time);
                newItem.setDate(date);
                newList.add(newItem);
            }
            // The whole array is rewritten; an exception before this point leaves the stored value
            // untouched.
            PrefsUtils.putPrefString(context, key, GsonHelper.getInstance().toJson(newList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike loadStatList, parse errors propagate to the caller; buildStatisticsJson catches them
     * and returns an empty string.
     */
    public static List<ReadTimeBean> loadReadTimes(Context context) {
        ArrayList<ReadTimeBean> resultList = new ArrayList<>();
        String timeListStr = PrefsUtils.getPrefString(context, "read_time", "");
        if (!timeListStr.isEmpty()) {
            JsonParser parser = new JsonParser();
            Gson gson = new Gson();
            JsonArray array = parser.parse(timeListStr).getAsJsonArray();
            for (final JsonElement timeList : array) {
                ReadTimeBean item = gson.fromJson(timeList, ReadTimeBean.class);
                resultList.add(item);
            }
        }
        return resultList;
    }

    public static void addEnExerciseTime(Context context, long time) {
        addTimeToKey(context, time, "en_exercise_duration_str") ;
    }

    public static String buildStatisticsJson(Context context){
        try {

            UserData userData = new UserData();

            List<TimeStatisBean> runningTimes = loadStatList(context, "sdk_running_time_str");
            List<TimeStatisBean> cnTimes = loadStatList(context, "cn_exercise_duration_str");
            List<TimeStatisBean> enTimes = loadStatList(context, "en_exercise_duration_str");

            List<ReadTimeBean> readTimes = loadReadTimes(context);

            List<UserData.DataBean> data = new ArrayList<>();
            // Days come only from the running-time list, so with no running time an empty string
            // is returned even if exercise or read times exist.
            if (runningTimes == null || runningTimes.size() == 0) {
                return "";
            }
            for (int i = 0; i < runningTimes.size(); i++) {

                String day = runningTimes.get(i).getDate();
                long time = runningTimes.get(i).getTime();

                UserData.DataBean dataBean = new UserData.DataBean();

                dataBean.setDate(day);
                // Seconds stored as long are narrowed to int for the output beans.
                dataBean.setApp_duration((int)time);

                //获取这一天的数据
                for (int j = 0; j < cnTimes.size(); j++) {
                    if (cnTimes.get(j).getDate().equals(day)) {
                        dataBean.setCn_exercise_duration((int)cnTimes.get(j).getTime());
                    }
                }

                for (int j = 0; j < enTimes.size(); j++) {
                    if (enTimes.get(j).getDate().equals(day)) {
                        dataBean.setEn_exercise_duration((int)enTimes.get(j).getTime());
                    }
                }


                List<UserData.DataBean.BookDurationBean> bookDurationList = new ArrayList<>();

                // Each read-time entry for the day becomes one book entry, so two records for the
                // same book on one day appear twice.
                for (int k = 0; k < readTimes.size(); k++) {
                    if (readTimes.get(k).getDate().equals(day)) {

                        UserData.DataBean.BookDurationBean bookDurationBean = new UserData.DataBean.BookDurationBean();
                        bookDurationBean.setBook_id(readTimes.get(k).getBook_id());
                        bookDurationBean.setDuration((int)readTimes.get(k).getDuration());

                        bookDurationList.add(bookDurationBean);
                    }
                }


                dataBean.setBook_duration(bookDurationList);
                data.add(dataBean);
            }
            userData.setData(data);

            GsonHelper gson = GsonHelper.getInstance();

            return gson.toJson(userData);
        }catch (Exception ex){
            // Any failure while loading or serializing is logged and yields an empty string.
            ex.printStackTrace();
            LogManager.info("StatisticsUtils", "获取统计数据失败"+ex.toString());
            return "";
        }
    }

    public static void addCnExerciseTime(Context context, long time) {
        addTimeToKey(context, time, "cn_exercise_duration_str");
    }
}
