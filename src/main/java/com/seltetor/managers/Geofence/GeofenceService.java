/*
 * Foreground service that turns geofence transitions and one-off checks into member-region reports
 * sent to the server. For each triggered master region it calls saveMasterRegion. After an enter,
 * whether the report succeeded or failed, it polls the location and reports entries into
 * sub-regions until the device is outside every region. After an exit, it stops. The one-time
 * check takes one high-accuracy fix and, if that fix is inside a master region, follows the same
 * enter path. fusedLocationClient and locationCallback are shared by start, stop and onDestroy.
 * lastStartId holds the newest start request, so later stops affect only that request.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GeofenceUtils;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class GeofenceService extends Service
{
   private FusedLocationProviderClient fusedLocationClient = null;
   private LocationCallback locationCallback = null;
   private LocationCallback oneTimeClubAreaCheckCallback = null;
   private GeofenceAPI geofenceAPI = null;
   /**
    * Overwritten on every start. Because stopSelf(int) acts only when its id is the newest start,
    * a stop from an older callback is ignored once a newer start has arrived.
    */
   private int lastStartId = 0;
   public final static String GEOFENCE_NOTIFICATION_CHANNEL_ID = "GEOFENCE_NOTIFICATION_CHANNEL_ID";
   public final static String GEOFENCE_NOTIFICATION_CHANNEL_NAME = "GeofenceServiceNotifications";
   public static final String GEOFENCE_ONE_TIME_CLUB_AREA_CHECK = "OneTimeClubAreaCheck";

   @Override
   public IBinder onBind(Intent intent)
   {
      // The service cannot be bound; it only runs through start requests.
      return null;
   }

   @Override
   public int onStartCommand(Intent geofencingEventIntent, int flags, int startId)
   {
      super.onStartCommand(geofencingEventIntent, flags, startId);

      this.lastStartId = startId;

      // adding a service to foreground first
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification channels need API 26. The manager starts this service with
      // startForegroundService from that level on.
      NotificationChannel notificationChannel = new NotificationChannel(GEOFENCE_NOTIFICATION_CHANNEL_ID, GEOFENCE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(notificationChannel);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, GEOFENCE_NOTIFICATION_CHANNEL_ID);
      // Minimum priority matters only before API 26; from API 26 the channel's importance applies
      // instead.
      notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
      Notification notification = notificationBuilder.build();

      // The id is random in 1–999. It only needs to be nonzero for startForeground.
      startForeground(new Random().nextInt(999) + 1, notification);

      // Reassigned on each start. The callbacks read this field when they run, so they use the
      // newest instance.
      geofenceAPI = new GeofenceAPI(this);

      // A one-time check carries no geofencing event, so it returns before the event is parsed.
      if(geofencingEventIntent != null && geofencingEventIntent.hasExtra(GEOFENCE_ONE_TIME_CLUB_AREA_CHECK)) {
         triggerOneTimeClubAreaCheck();
         return START_NOT_STICKY;
      }

      GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(geofencingEventIntent);
      Gson gson = new Gson();
      // The whole event is serialized with Gson so each log entry carries the raw data.
      String geofencingEventData = gson.toJson(geofencingEvent);

      if (geofencingEvent.hasError())
      {
         geofenceAPI.logGeofenceProcess("Android GeofencingEvent Error", "", null, geofencingEventData);
         // Passing 0 leads to stopSelf(), which ends the service no matter how many start requests
         // are pending.
         stopService(0);
         return START_NOT_STICKY;
      }

      // Get the transition type.
      int geofenceTransition = geofencingEvent.getGeofenceTransition();

      // Test that the reported transition was of interest
      if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
              geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT)
      {
         // Invalid transition
         geofenceAPI.logGeofenceProcess("Android GeofencingEvent Unknown", "", null, geofencingEventData);
         stopService(0);
         return START_NOT_STICKY;
      }

      geofenceAPI.logGeofenceProcess("Android GeofencingEvent Transition",
              geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Enter" : "Exit",
              null, geofencingEventData);

      // Get the geofences that were triggered.
      List<Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();
      // Each triggering geofence is reported on its own. Several enters each start polling, and
      // each start first removes the callback that is already running.
      for(Geofence geofence : geofenceList)
      {
         String regionId = geofence.getRequestId();
         RegionEvent regionEvent = RegionEvent.Unknown;
         if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) regionEvent = RegionEvent.Enter;
         else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) regionEvent = RegionEvent.Exit;

         // Both transitions were checked above, so Unknown cannot occur here; the check only
         // guards the mapping.
         if(regionEvent == RegionEvent.Unknown) continue;

         geofenceAPI.logGeofenceProcess("Android SaveMasterRegion", regionEvent.name(), null, geofencingEventData);
         saveMasterRegion(regionId, regionEvent, geofenceTransition, geofencingEventData);
      }

      // Not sticky: if the system kills the service, it is not recreated with a null intent.
      return START_NOT_STICKY;
   }

   private void saveMasterRegion(String regionId, RegionEvent regionEvent, int geofenceTransition, String geofencingEventData) {
      // Guarded against null because the same string is logged in both callbacks.
      String finalGeofencingEventData = geofencingEventData != null ? geofencingEventData : "";

      HttpCallback httpCallback = new HttpCallback() {
         @Override
         public void onSuccess(ModelResult res) {
            geofenceAPI.logGeofenceProcess("Android SaveMasterRegion Success", "", null, finalGeofencingEventData);

            // The same branch runs on success and on failure, so an enter always starts polling
            // and an exit always stops, whatever the server answers.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
               startManualLocationUpdates();
            } else {
               stopService(lastStartId);
            }
         }

         @Override
         public void onFailure(int error_code, String errorMsg) {
            geofenceAPI.logGeofenceProcess("Android SaveMasterRegion Failure", "", null, finalGeofencingEventData);

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
               startManualLocationUpdates();
            } else {
               stopService(lastStartId);
            }
         }
      };

      //save club/resort master region for geofence entry/exit
      geofenceAPI.saveMemberRegion(this, regionId, regionEvent, httpCallback);
   }

   /**
    * After an enter, polls about every 10 s, with a 10 m displacement filter, and records entry
    * into each non-master region. The callback is stored so that onDestroy and
    * stopManualLocationUpdates can remove it; a callback still running is removed first.
    */
   private void startManualLocationUpdates()
   {
      // Removes any earlier callback first, so repeated enters never leave two pollers running at
      // once.
      stopManualLocationUpdates();
      fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

      // Location request priority - LocationRequest.PRIORITY_HIGH_ACCURACY
      LocationRequest locationRequest = new LocationRequest()
              .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
              .setSmallestDisplacement(10)
              .setInterval(10000);

      GeofenceService context = this;
      locationCallback = new LocationCallback() {
         @Override
         public void onLocationResult(LocationResult locationResult)
         {
            if (locationResult == null) return;

            // Reads the regions that GeofenceManager saved when it registered the master regions.
            List<GeofenceRegion> regionList = GeofenceUtils.getGeofenceRegions(context);
            if (regionList == null || regionList.size() == 0) return;

            List<GeofenceRegion> subRegionList = regionList.stream().filter(r -> r.isMasterRegion() == false).collect(Collectors.toList());
            List<GeofenceRegion> masterRegionList = regionList.stream().filter(r -> r.isMasterRegion() == true).collect(Collectors.toList());

            // With no sub-regions this returns without stopping, so polling continues until a
            // later stop.
            if (subRegionList == null || subRegionList.size() == 0) return;

            // One result may batch several locations, and each is checked separately.
            for (Location location : locationResult.getLocations())
            {
               double lat = location.getLatitude();
               double lng = location.getLongitude();

               boolean isMemberInsideAtleastOneRegion = false;
               for(GeofenceRegion region : subRegionList)
               {
                  float[] dist = new float[1];
                  // distanceBetween writes the distance in meters into dist[0]. The test includes
                  // the boundary: with a radius of 100 m, a distance of exactly 100.0 m counts as
                  // inside.
                  Location.distanceBetween(lat, lng, region.getCenterLatitude(), region.getCenterLongitude(), dist);
                  if (dist[0] <= region.getRadius())
                  {
                     geofenceAPI.logGeofenceProcess("Android SaveManualRegion", "Enter", new GeofenceRegion[] { region }, "");

                     isMemberInsideAtleastOneRegion = true;
                     HttpCallback httpCallback = new HttpCallback() {
                        @Override
                        public void onSuccess(ModelResult res) {
                           geofenceAPI.logGeofenceProcess("Android SaveManualRegion Success", "Enter", new GeofenceRegion[] { region }, "");
                        }

                        @Override
                        public void onFailure(int error_code, String errorMsg) {
                           geofenceAPI.logGeofenceProcess("Android SaveManualRegion Failure", "Enter", new GeofenceRegion[] { region }, "");
                        }
                     };

                     //save region for region entry
                     geofenceAPI.saveMemberRegion(context, Integer.toString(region.getId()), RegionEvent.Enter, httpCallback);
                  }
               }

               // Polling stops only when the location is outside every sub-region and every master
               // region. Inside a master region alone, it continues.
               if(!isMemberInsideAtleastOneRegion) {
                  GeofenceRegion region = getCurrentMasterRegion(masterRegionList, location);
                  if (region == null) {
                     // This removes location updates and stops this start request.
                     stopManualLocationUpdates();
                     stopService(lastStartId);
                  }
               }
            }
         }
      };

      // Without fine location, no updates are requested and the foreground service keeps running
      // until another path stops it.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
      }
   }

   private void stopManualLocationUpdates() {
      if (fusedLocationClient != null) {
         if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
         }
      }
   }

   private void stopService(int startId)
   {
      //     stop self and remove from foreground
      geofenceAPI.logGeofenceProcess("Android GeofenceService Stop", "", null,"startId: " + startId);
      // A positive id stops only if it matches the newest start. For example, if starts 3 and 4
      // both arrived, stopSelf(3) does nothing. 0 stops unconditionally.
      if(startId > 0) stopSelf(startId);
      else stopSelf();
   }

   @Override
   public void onDestroy()
   {
      // Removes manual tracking so no location callback outlives the service.
      stopManualLocationUpdates();
      super.onDestroy();
   }

   /**
    * Requests high-accuracy updates, but handles only the first result and then removes the
    * callback. If the fix lies in a master region, it is reported as an enter, and that in turn
    * may start manual tracking; otherwise this start request stops.
    */
   private void triggerOneTimeClubAreaCheck() {
      // This local client shadows the field, so stopManualLocationUpdates and onDestroy do not
      // touch this request.
      FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

      // Location request priority - LocationRequest.PRIORITY_HIGH_ACCURACY
      LocationRequest locationRequest = new LocationRequest()
          .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

      GeofenceService context = this;
      oneTimeClubAreaCheckCallback = new LocationCallback() {
         @Override
         public void onLocationResult(LocationResult locationResult) {
            // getLastLocation can return null when the result holds no location.
            Location location = locationResult.getLastLocation();
            if(location != null) {
               List<GeofenceRegion> regionList = GeofenceUtils.getGeofenceRegions(context);
               if (regionList == null || regionList.size() == 0) {
                  fusedLocationClient.removeLocationUpdates(oneTimeClubAreaCheckCallback);
                  stopService(lastStartId);
                  return;
               }

               List<GeofenceRegion> masterRegionList = regionList.stream().filter(r -> r.isMasterRegion() == true).collect(Collectors.toList());
               if (masterRegionList == null || masterRegionList.size() == 0) {
                  fusedLocationClient.removeLocationUpdates(oneTimeClubAreaCheckCallback);
                  stopService(lastStartId);
                  return;
               }

               GeofenceRegion masterRegion = getCurrentMasterRegion(masterRegionList, location);
               // Reuses the enter path with empty event data: if the report completes, manual
               // tracking starts in its callback.
               if(masterRegion != null) {
                  // send to server that the member is in the club area
                  saveMasterRegion(Integer.toString(masterRegion.getId()), RegionEvent.Enter, Geofence.GEOFENCE_TRANSITION_ENTER, "");
               }
               else stopService(lastStartId);
            }
            else stopService(lastStartId);
            // Runs after every branch except the early returns, which remove the callback
            // themselves, so only the first result is ever handled.
            fusedLocationClient.removeLocationUpdates(oneTimeClubAreaCheckCallback);
         }
      };

      // Without background location no request is made, and the started foreground service stops.
      if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         // The Context permission check requires API 23. Requesting updates without background
         // permission is skipped.
         fusedLocationClient.requestLocationUpdates(locationRequest, oneTimeClubAreaCheckCallback, null);
      }
      else stopService(lastStartId);
   }

   /**
    * Returns the first region in list order whose circle contains the location, including its
    * boundary, or null when there is none or the list is null.
    */
   private GeofenceRegion getCurrentMasterRegion(List<GeofenceRegion> masterRegionList, Location location)
   {
      if (masterRegionList == null) return null;

      double lat = location.getLatitude();
      double lng = location.getLongitude();

      for(GeofenceRegion region : masterRegionList)
      {
         float[] dist = new float[1];
         Location.distanceBetween(lat, lng, region.getCenterLatitude(), region.getCenterLongitude(), dist);
         if (dist[0] <= region.getRadius()) return region;
      }
      return null;
   }
}
