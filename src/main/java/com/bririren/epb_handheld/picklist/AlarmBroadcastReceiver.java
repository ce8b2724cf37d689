/*
 * Polls the server every 20 seconds and plays an alarm sound when the newest pick list for the
 * user's location changes. Each "Action.Picklist" broadcast first re-arms a one-shot alarm that
 * sends the same broadcast 20000 ms later, so the polling runs as a self-renewing chain, and then
 * starts QueryAsyncTask. The task asks for the latest PICKMAS_BUF creation time and compares it
 * with EpbGlobalInfo.PICKMAS_LAST, which keeps the last value seen across broadcasts. Every
 * failure is swallowed, so a bad poll simply waits for the next alarm.
 */
package com.bririren.epb_handheld.picklist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbGlobalInfo;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Kept so that a poll still running on this receiver instance is cancelled before the next one
     * starts.
     */
    private QueryAsyncTask queryAsyncTask = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            if ("Action.Picklist".equals(intent.getAction())) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent notifyIntent = new Intent(context, AlarmBroadcastReceiver.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.setAction("Action.Picklist");
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
                // so re-arming replaces the pending alarm rather than adding a second one.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Marshmallow and later an alarm-clock alarm is used, and the same
                    // PendingIntent also serves as its show intent.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 20000, pendingIntent), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Below KitKat no alarm is set, so the chain stops after this broadcast.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, pendingIntent);
                }
                //查询数据库,判断是否有新数据需要配货
                final EpbApplication epbApplication = (EpbApplication) context.getApplicationContext();
                if (queryAsyncTask != null) {
                    queryAsyncTask.cancel(true);
                }
                queryAsyncTask = new QueryAsyncTask(context, epbApplication);
                queryAsyncTask.execute();
            }
        } catch (Exception e) {
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final Context context;
        private final EpbApplication epbApplication;

        private QueryAsyncTask(final Context context, final EpbApplication epbApplication) {
            this.context = context;
            this.epbApplication = epbApplication;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... voids) {
            String url = null;
            try {
                String function = "getData";//因为要获取表
                url = this.epbApplication.m_epbSetting.m_url + function;
                // Single quotes in locId are doubled for the SQL literal, so O'K becomes 'O''K';
                // the query returns one row whose NO is the newest CREATE_DATE formatted as
                // YYMMDDHH24MISS.
                String sql = "select to_char(MAX(CREATE_DATE),'YYMMDDHH24MISS') as NO " +
                        "from PICKMAS_BUF " +
                        "where LOC_ID='" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";

                JSONObject dataObject = new JSONObject();
                JSONObject subObject = new JSONObject();
                subObject.put("sql", sql);
                dataObject.put("data", subObject);
                // The body has the form {"data":{"sql":...}} and is posted to the settings URL
                // with getData appended.
                String request_post = dataObject.toString();

                String returnString = HttpClient.invoke(url, request_post);//得到返回结果
                // A null or empty reply becomes an F result carrying the no-network message
                // instead of being parsed.
                if (returnString == null || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = this.context.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject returnJsonObject = new JSONObject(returnString);
                    String status = EpbFunction.getString(returnJsonObject.getString("status")); //返回结果状态
                    String message = EpbFunction.getString(returnJsonObject.getString("message"));//反回结果消息

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnJsonObject;
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                // Any error, JSON parsing included, becomes an F result with the throwable's
                // message, which may be null.
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Any status other than S ends quietly, and the next alarm tries again.
                if (!"S".equals(epbReturnObject.status)) {
                    return;
                }
                JSONArray arrayObject = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                if (arrayObject.length() < 1) {
                    return;
                }
                if (arrayObject.length() > 0) {
                    // Only the first item's NO is used; a missing or empty value means there is
                    // nothing to report.
                    String no = arrayObject.getJSONObject(0).optString("NO", "");
                    if (no == null || "".equals(no)) {
                        return;
                    }
                    // The sound plays only when NO differs from the stored value, and the stored
                    // value is updated at once, so each new timestamp sounds the alarm once.
                    if (!no.equals(EpbGlobalInfo.PICKMAS_LAST)) {
                        SoundPool soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 5);
                        // Playback waits for the load callback, because a sample cannot play until
                        // it has loaded; the arguments give full volume on both channels, no loop
                        // and normal rate.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
                                soundPool.play(sampleId, 1, 1, 1, 0, 1);
                            }
                        });
                        soundPool.load(this.context, R.raw.alarm1, 1);
                        EpbGlobalInfo.PICKMAS_LAST = no;
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

}
