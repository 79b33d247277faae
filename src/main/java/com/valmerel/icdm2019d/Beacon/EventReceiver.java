/*
 * Reacts to a stored beacon event by looking up the promotion it names. If the user has not
 * visited that promotion yet, it records the visit through PromotionVisitPost, which calls back
 * into endEvent with the refreshed promotion. endEvent then either opens a popup activity or posts
 * a system notification. onReceive must run first, because it saves the context and event that the
 * later asynchronous callbacks read.
 */
package com.valmerel.icdm2019d.Beacon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valmerel.icdm2019d.Act_Splash;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotinPopUp;
import com.valmerel.icdm2019d.Beacon.UI.Act_Promotion;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotionDetails;
import com.valmerel.icdm2019d.Beacon.UI.EndEventServerData;
import com.valmerel.icdm2019d.Beacon.UI.PromotionServer;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.R;
import com.valmerel.icdm2019d.util.BudUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventReceiver extends BroadcastReceiver implements EndEventServerData{

    /**
     * Kept in a field so sendNotification, which runs after two network round trips, can still
     * check whether the event arrived in the background.
     */
    private GimbalEvent gimbalEvent;
    /**
     * Static, so every receiver instance shares it. It serves as both the notification id and the
     * PendingIntent request code, and it grows by one after each notification, so earlier
     * notifications are not overwritten.
     */
    private static  int notification_id=1;
    /**
     * Saved here because endEvent and the Retrofit callback have no context of their own.
     */
    private Context context;


    @Override
    public void onReceive(Context context, Intent intent) {

        List<GimbalEvent> mEvents = GimbalDAO.getEvents(context);
        this.context = context;
        Log.e("EventReceiver", "EventReceiver");
        try{
            // If the list is empty, gimbalEvent keeps its previous value. When that value is null,
            // the title lookup below throws, and the catch prints the exception.
            if(mEvents.size() > 0){

                if (mEvents.get(0)!=null){
                    gimbalEvent  = mEvents.get(0);
                }

            }

            // The event title is used as the promotion id for the server lookup.
            getPromotionInfo(context,gimbalEvent.getTitle());

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    private void sendNotification(Context mContext, String sid, String mTitle,String description ,String promotionType) {
        NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent;
        Boolean isOpen = false;
        ActivityManager activity_manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to five running tasks. The app counts as open when any of them has an
        // activity from this package on top. For Act_Promotion on top, the static promotion must
        // also be non-null.
        List<ActivityManager.RunningTaskInfo> task_info = activity_manager.getRunningTasks( 5 );
        for (ActivityManager.RunningTaskInfo runningTaskInfo : task_info) {
            if(runningTaskInfo.topActivity.getClassName().equals("com.valmerel.icdm2019d.Beacon.UI.Act_Promotion")){
                if(Act_Promotion.promotion!=null){
                    isOpen=true;
                }
            } else if(runningTaskInfo.topActivity.getPackageName().equals("com.valmerel.icdm2019d")){
                isOpen=true;
                break;
            }
        }

        try {
            // Only types "1" and "3" get a destination. An open app goes straight to the details
            // screen, while a closed app starts at the splash screen with the "noti" flag. Any
            // other type, or an exception such as a null type, leaves an empty Intent.
            if (promotionType.equals("1") || promotionType.equals("3")) {
                if (isOpen) {
                    intent = new Intent(mContext, Act_PromotionDetails.class);
                    intent.putExtra("id", sid);
                } else {
                    intent = new Intent(mContext, Act_Splash.class);
                    intent.putExtra("noti", true);
                    intent.putExtra("id", sid);

                }



            } else {
                intent = new Intent();
            }
        }
        catch (Exception e){
            intent = new Intent();
        }

        // Set when the popup is already on top or the event came in the background
        Boolean showNotification = false;
            // A foreground event of type 1 or 3 opens the popup unless the popup already tops one
            // of the five tasks, in which case a notification is shown instead. A foreground event
            // of any other type produces neither.
            if(gimbalEvent.isBackground() == false) {
            if (promotionType.equals("1") || promotionType.equals("3")) {

                List<ActivityManager.RunningTaskInfo> task_info2 = activity_manager.getRunningTasks(5);

                for (ActivityManager.RunningTaskInfo runningTaskInfo : task_info2) {
                    if(runningTaskInfo.topActivity.getClassName().equals("com.valmerel.icdm2019d.Beacon.UI.Act_PromotinPopUp")){
                        showNotification = true;
                    }

                }

                if(showNotification==false) {
                    // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(new Intent(context, Act_PromotinPopUp.class).putExtra("where", isOpen).putExtra("id", sid).putExtra("title", mTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } else {
            showNotification=true;
        }

        try {
            if (showNotification) {
                // flag set
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);


                Bundle bundle = new Bundle();
                bundle.putString("id", sid);
                intent.putExtras(bundle);
                // FLAG_UPDATE_CURRENT together with a request code that differs per notification
                // refreshes the "id" extra without touching earlier pending notifications.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Newer releases use the framework builder. Older ones use the compat builder,
                // which also adds a big-text style and a vibration pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                    Notification.Builder builder = new Notification.Builder(mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int color = 13949799;
                        builder.setColor(color);
                    }
                    builder.setSmallIcon(R.mipmap.ic_launcher)  // required
                            .setTicker(mTitle)   // API level 11+
                            .setWhen(System.currentTimeMillis())  // API level 11+
                            .setContentTitle(mTitle);
                    // Type "2" gets the tour message, and every other type gets a thank-you line
                    // built from the title.
                    if (promotionType.equals("2")) {
                        builder.setContentText("The ICDM App. Tour Activated.");// API level 11+

                    } else {
                        builder.setContentText("[" + mTitle + "] Thank you for visiting!");// API level 11+

                    }

                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    builder.setContentIntent(contentIntent);
                    builder.setAutoCancel(true);
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    builder.setPriority(Notification.PRIORITY_MAX);

                    // send the notification
                    mNotificationManager.notify(notification_id, builder.build());
                    notification_id++;

                }else{

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mContext)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(mTitle)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(mTitle))
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                    .setVibrate(new long[]{0, 2000, 2000});
                    if (promotionType.equals("2")) {
                        mBuilder.setContentText("The ICDM App. Tour Activated.");// API level 11+

                    } else {
                        mBuilder.setContentText("[" + mTitle + "] Thank you for visiting!");// API level 11+

                    }


                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(notification_id, mBuilder.build());
                    notification_id++;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }




    }


    @Override
    public void endEvent(PromotionServer mServer) {
        sendNotification(context,mServer.promotionId,mServer.companyName,mServer.description,mServer.promotionType);
    }

    /**
     * Builds a fresh adapter on every call, with logging off. The token is the shared value stored
     * under "UserInfo".
     */
    private void getPromotionInfo(final Context mContext,String promotionId) {


        String url = "http://api.example:8002/";
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        Imp_API mApi = mAdapter.create(Imp_API.class);

        mApi.getPromotionId(promotionId, BudUtil.getShareValue(mContext, "UserInfo"), new Callback<PromotionServer>() {
            @Override
            public void success(PromotionServer promotionServer, Response response) {
                Log.e("EventReceiver","promotionServer.visit:"+promotionServer.visit);
                Log.e("EventReceiver","promotionServer.promotionId:"+promotionServer.promotionId);


                // Only an unvisited promotion goes on: its id is stored under itself as the key,
                // and the visit post starts with this receiver as the listener. An already visited
                // promotion, or a failed request, ends the chain silently.
                if(promotionServer.visit==false){
                    BudUtil.setShareValue(context,promotionServer.promotionId,promotionServer.promotionId);
                    new PromotionVisitPost(EventReceiver.this,context,promotionServer.promotionId).postVisit();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }



}
