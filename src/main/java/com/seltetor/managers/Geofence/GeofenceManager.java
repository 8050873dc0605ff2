/*
 * Keeps the device's geofence monitoring in step with the server's region config. setUpGeofence
 * clears any registered regions. If the feature is on and the user is logged in, it fetches and
 * stores the config, then walks the location-permission flow. When both fine and background
 * location are granted, setUpRegions registers the master regions. They are registered with a
 * broadcast PendingIntent that targets this same class, and onReceive forwards each transition
 * intent to GeofenceService. One shared instance holds the latest activity, the fetched config,
 * the cached PendingIntent and a flag recording that the location prompt was already considered.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.geofence.GeofenceLocationPrompt;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GeofenceManager extends BroadcastReceiver
{
   /**
    * Together with the fixed intent, this request code gives the same PendingIntent identity each
    * time, so removeGeofences matches what addGeofences registered.
    */
   private static final int GEOFENCE_PENDING_INTENT_REQUEST_CODE = 999;
   private GeofenceConfig geofenceConfig;
   private MainActivity mainActivity;
   private static GeofenceManager instance;
   private PendingIntent pendingIntent;
   /**
    * Set true the first time displayLocationPrompt runs, whether or not it showed the prompt, so
    * one instance considers the prompt at most once.
    */
   private boolean geofenceAlertDisplayed = false;

   /**
    * Used when the class is created as a broadcast receiver: mainActivity stays null, and
    * onReceive relies only on the Context it is given.
    */
   public GeofenceManager() {}
   public GeofenceManager(MainActivity mainActivity) {
      this.mainActivity = mainActivity;
   }

   public GeofenceConfig getGeofenceConfig() { return geofenceConfig; }
   public void setGeofenceConfig(GeofenceConfig geofenceConfig) { this.geofenceConfig = geofenceConfig; }
   public boolean isGeofenceAlertDisplayed() { return geofenceAlertDisplayed; }
   public void setGeofenceAlertDisplayed(boolean geofenceAlertDisplayed) { this.geofenceAlertDisplayed = geofenceAlertDisplayed; }

   /**
    * The singleton works with the latest caller's activity.
    */
   static public GeofenceManager getInstance(MainActivity mainActivity)
   {
      if (instance == null) instance = new GeofenceManager(mainActivity);
      // Reassigned on every call, so dialogs, permission requests and location clients bind to the
      // caller's current activity rather than an earlier one.
      instance.mainActivity = mainActivity;
      return instance;
   }

   @Override
   public void onReceive(Context context, Intent geofencingEventIntent) {

      // Rewriting the component keeps the geofencing extras intact, so GeofenceService can parse
      // the same intent with GeofencingEvent.fromIntent.
      geofencingEventIntent.setClass(context, GeofenceService.class);

      // From API 26, a service started this way must call startForeground soon after starting,
      // which GeofenceService does first in onStartCommand.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
         context.startForegroundService(geofencingEventIntent);
      } else {
         context.startService(geofencingEventIntent);
      }
   }

   public void setUpGeofence()
   {
      GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
      geofenceAPI.logGeofenceProcess("Android SetUpGeofence", "", null, "");

      // Runs before the feature and login checks, so turning the feature off or logging out also
      // clears monitoring.
      removeMonitoredRegions();

      if (SingleAppConfig.getInstance().getHasGeofence() && Utils.isLogin(mainActivity))
      {
         geofenceAPI.getGeofenceConfig(new HttpCallback() {
            @Override
            public void onSuccess(ModelResult res) {
               GeofenceConfig geofenceConfig = (GeofenceConfig) res.getObj();
               if (geofenceConfig == null) return;

               geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall", "", geofenceConfig.getRegions(), "");

               // A client id of 0 counts as no usable config: it is not stored, and any config
               // kept from an earlier call stays in place.
               if (geofenceConfig.getClientId() == 0) return;

               setGeofenceConfig(geofenceConfig);

               if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                  Utils.saveLocationPermissionsDenied(mainActivity, false);
                  // Below Android 11 this branch does nothing more, so regions are not registered
                  // from here on those versions.
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                     if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        setUpRegions();
                     } else {
                        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);
                        // This dialog is suppressed only when the stored flag is true, and the
                        // flag defaults to false when it was never written.
                        if(!sharedPref.getBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", false))
                           askPermissionForBackgroundUsage();
                     }
                  }
               }
               else displayLocationPrompt();
            }

            @Override
            public void onFailure(int error_code, String errorMsg) {
               // JSONObject.quote escapes the message into a valid JSON string, while the numeric
               // code is inserted as is.
               geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall - failure", "", null, "{\"code\":" + error_code + ",\"errorMessage\":" + JSONObject.quote(errorMsg) + "}");
            }
         });
      }
      else {
         // Records why setup was skipped as a small JSON object holding both booleans.
         geofenceAPI.logGeofenceProcess("Android HasGeofenceCheck", "", null,
                 "{\"isLoggedIn\":" + Utils.isLogin(mainActivity) + ",\"hasGeofence\":" + SingleAppConfig.getInstance().getHasGeofence() + "}");
      }
   }

   private void displayLocationPrompt()
   {
      GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);

      // if alert already displayed – skip
      // or user denied permissions earlier – skip
      SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);
      String geofenceLocationAccessClosedDate = sharedPref.getString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", "");
      Date parsedDate;
      // -1 means no usable stored date, either absent or unparseable, and it allows the prompt.
      long diffDays = -1;
      if(geofenceLocationAccessClosedDate != null && geofenceLocationAccessClosedDate.length() > 0) {
         parsedDate = DateUtils.getDateFromString(geofenceLocationAccessClosedDate, "MM/dd/yyyy");
         if(parsedDate != null) {
            // Integer division by 86,400,000 ms gives whole days. For example, 45 days and 23
            // hours gives 45, and a date about three days ahead gives -3, which blocks the prompt.
            diffDays = (new Date().getTime() - parsedDate.getTime()) / (1000 * 60 * 60 * 24);
         }
      }

      // All three must hold: not yet considered, not denied earlier, and no close date or one at
      // least 30 days old. A prompt closed 29 days ago stays hidden, while one closed 30 days ago
      // shows again.
      if (!isGeofenceAlertDisplayed() &&
              !sharedPref.getBoolean("LOCATION_PERMISSIONS_DENIED", false) &&
              (diffDays == -1 || diffDays >= 30)
      ) {
         geofenceAPI.logGeofenceProcess("Android ShowLocationPromptAlert", "", null, "");

         FragmentManager fm = mainActivity.getSupportFragmentManager();
         GeofenceLocationPrompt geofenceLocationPrompt = GeofenceLocationPrompt.newInstance();
         geofenceLocationPrompt.show(fm, "geofence_location_prompt");
      }
      setGeofenceAlertDisplayed(true);
   }

   public void askForFineLocationPermission()
   {
      // The result is delivered to the activity's permission-result callback under this request
      // code.
      ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.GEOFENCE_PERMISSION_FINE_LOCATION);
   }

   public void askPermissionForBackgroundUsage() {
      GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);

      // The dialog cannot be cancelled, so one of three buttons must be pressed. Cancel only
      // dismisses it, so the dialog can return on the next setup, whereas the deny button stores a
      // flag that stops it.
      new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert)
              .setTitle("")
              .setMessage("Enhance your club experience by granting 'Allow all the time' location access. This allows us to provide you with valuable updates even when your app is not in use.")
              .setPositiveButton("Go to Settings", (dialog, which) -> {
                 dialog.dismiss();
                 ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MainActivity.GEOFENCE_PERMISSION_BACKGROUND_LOCATION);
              })
              .setNegativeButton("Deny and don't show again", (dialog, which) -> {
                 dialog.dismiss();
                 Utils.saveBackgroundLocationPermissionsDenied(mainActivity, true);
              })
              .setNeutralButton("Cancel", (dialog, which) -> {
                 dialog.dismiss();
              })
              .setCancelable(false)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .show();


      // show does not block, so this logs when the dialog appears, not the user's choice.
      geofenceAPI.logGeofenceProcess("Android AskPermissionForBackgroundUsage", "", null, "");
   }

   public void setUpRegions()
   {
      GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);

      // Checks background permission itself, so the method stays correct when called again after a
      // permission result.
      if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         geofenceAPI.logGeofenceProcess("Android LocationPermissionDenied", "", null, "ACCESS_BACKGROUND_LOCATION");
         return;
      }

      if (getGeofenceConfig() == null ||
              getGeofenceConfig().getRegions() == null ||
              getGeofenceConfig().getRegions().length == 0
      ) return;

      PendingIntent geofencePendingIntent = getPendingIntent();
      if(geofencePendingIntent == null) return;

      // set up master geofence regions for club & resort to wake up the app when the member enters club area
      GeofenceRegion[] regions = getGeofenceConfig().getRegions();
      // Only master regions are handed to the OS. Sub-regions are later checked by GeofenceService
      // through its own location polling.
      GeofenceRegion[] masterRegions = Arrays.stream(regions).filter(r -> r.isMasterRegion()).toArray(GeofenceRegion[]::new);
      if(masterRegions == null || masterRegions.length == 0) return;

      // Every region, master and sub, is saved so the service can load them later. When no master
      // region exists, nothing is saved or registered.
      GeofenceUtils.saveGeofenceRegions(mainActivity, regions);

      List<Geofence> geofenceList = new ArrayList<>();
      List<String> regionIdList = new ArrayList<>();
      for (int i = 0; i < masterRegions.length; i++) {
         GeofenceRegion region = masterRegions[i];
         // The request id is the region id as text. The service reads it back with getRequestId
         // and sends it to saveMemberRegion.
         geofenceList.add(new Geofence.Builder()
                 .setRequestId("" + region.getId())
                 .setCircularRegion(region.getCenterLatitude(), region.getCenterLongitude(), region.getRadius())
                 .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                 .setExpirationDuration(Geofence.NEVER_EXPIRE)
                 .setNotificationResponsiveness(1000)
                 .build()
         );
         regionIdList.add(Integer.toString(region.getId()));
      }

      GeofencingRequest.Builder geofenceRequestBuilder = new GeofencingRequest.Builder();
      // With an initial enter trigger, a device already inside a region at registration gets an
      // enter event immediately.
      geofenceRequestBuilder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
      geofenceRequestBuilder.addGeofences(geofenceList);

      // build the request
      GeofencingRequest geofenceRequest = geofenceRequestBuilder.build();

      // add geofences
      GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
      // The call runs asynchronously. The listeners are tied to the activity and only log the
      // outcome.
      geofencingClient.addGeofences(geofenceRequest, geofencePendingIntent)
              // adding a listener to know if failed or not
              .addOnSuccessListener(mainActivity, unused -> geofenceAPI.logGeofenceProcess("Android AddGeofences Success", "", null, ""))
              .addOnFailureListener(mainActivity, e -> geofenceAPI.logGeofenceProcess("Android AddGeofences Failure", "", null, ""));

      // This log runs before addGeofences completes, so it lists the regions asked for, not those
      // confirmed.
      geofenceAPI.logGeofenceProcess("Android SetUpGeofenceRegions", "", regions, "Monitored RegionIds:" + String.join(",", regionIdList));
   }

   public PendingIntent getPendingIntent()
   {
      // Caching keeps one PendingIntent for both adding and removing geofences.
      if(pendingIntent != null) return pendingIntent;

      Intent intent = new Intent(mainActivity, GeofenceManager.class);
      try {
         // From API 31 a mutability flag is required. Mutable lets location services fill in the
         // event extras, and FLAG_UPDATE_CURRENT replaces extras on an existing match.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(
                    mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         else
            pendingIntent = PendingIntent.getBroadcast(
            mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      } catch (Exception e){
         // do nothing
      }
      // Stays null if creation threw, and every caller returns early on null.
      return pendingIntent;
   }

   public void removeMonitoredRegions()
   {
      GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
      PendingIntent geofencePendingIntent = getPendingIntent();
      if(geofencePendingIntent == null) return;

      GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
      // Removes every geofence registered with this PendingIntent. The result is not awaited.
      geofencingClient.removeGeofences(geofencePendingIntent);

      geofenceAPI.logGeofenceProcess("Android RemoveMonitoredGeofenceRegions", "", null, "");
   }

   public void oneTimeClubAreaCheck()
   {
      // mainActivity is null on receiver-created instances, so nothing can be started from those.
      if(mainActivity == null) return;

      Intent intent = new Intent(mainActivity, GeofenceService.class);
      // The service checks only that this extra is present, not its value, to choose the one-time
      // check path.
      intent.putExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK, "1");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         mainActivity.startForegroundService(intent);
      } else {
         mainActivity.startService(intent);
      }
   }
}
