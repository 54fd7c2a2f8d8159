package com.garratec.cart.utils;

/**
 * Shared settings of the app. The GPS and push values are defaults: Locationer replaces them with
 * the "gps" object that the server sends with the parent stores.
 */
public class AppConstants {

    /**
     * Web service base URL; the system property "berrycart.api.url" points the app at another host.
     */
    public static final String BASE_URL = System.getProperty("berrycart.api.url", "https://api.shop-app.example/services-ver-2");

    public static final String SHARED_PREFERENCES_NAME = "berrycart_preferences";

    // Web service paths, appended to BASE_URL by WebServiceClient
    public static final String UPDATE_USER_LOCATION_URL = "/api/update_user_location";
    public static final String UPDATE_PUSH_NEARBY_URL = "/api/update_push_nearby";
    // The caller appends "token=..." directly
    public static final String GET_PUSH_NEARBY_URL = "/api/get_push_nearby?";

    // Keys that Locationer sends to its DataNotifier (UserTrackService)
    public static final String UPDATE_GPS_PARAMETERS = "UPDATE_GPS_PARAMETERS";
    public static final String STOP_LOCATION_SERVICE = "STOP_LOCATION_SERVICE";

    /**
     * Day names indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first). Short names, so that they are
     * found in both "Mon,Tue" and "Monday,Tuesday" day lists.
     */
    public static final String[] arrDays = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public static final double KM_TO_MILES_MULITPLIER = 0.621371;

    // Position of the selected row in the side menu
    public static int CURRENT_POSITION = 0;

    // App status check of the side menu, done once per run
    public static boolean APP_STATUS_CHECKED = false;
    public static boolean APP_STATUS_CHECKING = false;

    // Nearby store notifications; the tracking service runs while this is true
    public static boolean GPS_NEARBY_NOTIFY_ACTIVE = true;
    public static String GPS_NEARBY_NOTIFY_DAYS = "Sun,Mon,Tue,Wed,Thu,Fri,Sat";
    // Metres per second
    public static float GPS_SPEED = 80.0f;
    // Metres
    public static float GEO_FENCE_RADIUS = 500.0f;
    public static int PUSH_LIMIT_PER_DAY = 1;
    // Milliseconds (2 hours)
    public static double PUSH_DELAY = 2.0 * 1000 * 60 * 60;
    // Milliseconds (5 minutes) and metres between location updates
    public static long GPS_MIN_UPDATE_TIME = 5 * 60 * 1000;
    public static long GPS_MIN_UPDATE_DISTANCE = 500;
}
