/*
 * Shared constant values: activity request codes, wait and refresh intervals, default display
 * strings, the API base URL with its relative paths, and intent extra keys and type strings.
 */
package com.galrilia.dialer;

public class Constants {

    /**
     * Request codes only need to differ from each other; AppOnTopPermission checks for
     * INTENT_REQUEST_CODE_APP_TOP in onActivityResult.
     */
    public final static int INTENT_REQUEST_CODE_SETUP_ANI = 1;

    public final static int INTENT_REQUEST_CODE_APP_TOP = 2;

    public final static int MINIMUM_WAIT_TIME = 3000;

    public static final long UPDATE_STATS_INTERVAL = 120000;

    /**
     * Phone numbers default to empty, while counts default to a question mark.
     */
    public static final String DEFAULT_PHONE_NUM_VALUE = "";

    public static final String DEFAULT_COUNT_VALUE = "?";

    public static final String NOTIFICATION_CHANNEL_NAME = "galrilia";

    public static final String BUNDLE_KEY_CURRENT_FRAGMENT = "curfrag";

    public static final String LOG_TAG = "galrilia";

    public static final String API_BASE_URL = "https://api.dialer.example";
    public static final String API_STATUS_URL = "/status";
    public static final String API_JOBS_URL = "/jobs";

    public static final String INTENT_RESULT_PHONE_KEY = "phone";
    public static final String INTENT_EXTRA_CONTINUE_CALLING = "continue_calling";
    public static final String INTENT_TYPE_START_JOB = "START_JOB";
    public static final String INTENT_TYPE_CONTINUE_JOB = "CONTINUE_JOB";
}
