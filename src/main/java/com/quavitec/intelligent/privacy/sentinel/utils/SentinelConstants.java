/*
 * Shared keys, action names and integer ids for preferences, intent extras, event-bus messages,
 * worker input and notifications. Several of these values are also written out as literals in
 * other classes, for example "settings", "commandKey", "GLOBAL_APP_THEME",
 * "csAppPackageAddedOrRemovedEvent" and "updateSentinelStats". Changing a constant here does not
 * update those literal uses.
 */
package com.quavitec.intelligent.privacy.sentinel.utils;

public interface  SentinelConstants {
    String IS_TRIAL_PERIOD_ACTIVATED = "isTrialPeriodActivated";
    String PAY_WALL_ENABLED_STATUS = "Enabled";
    String PAYWALL_INTENT_EXTRA_VALUE = "paywallCheckRequired";
    String PAYWALL_INTENT_EXTRA_KEY = "paywall";

    String PROFILE_DEFINITION_FILE_NAME = "downloaded_profile_definition.json";
    String PROFILE_DEFINITION_PACKAGE = "com.quavitec.intelligent.privacy.data.saver.profile.definition";
    /**
     * JSON_DNS_KEY and JSON_APP_PROFILES_KEY include the surrounding quotes and the trailing
     * colon. They therefore match a key as it appears in raw JSON text, not a parsed field name.
     */
    String JSON_DNS_KEY = "\"resolvedDomains\":";
    String JSON_APP_PROFILES_KEY = "\"applications\":";
    String JSON_COLON = ":";
    String JSON_DATA_KEY = "data";

    String GLOBAL_BLOCK_INTERNET = "GLOBAL_BLOCK_INTERNET";

    String MSG_SETTINGS_UPDATED = "OP_UPDATE_SETTINGS";

    String GLOBAL_APP_THEME = "GLOBAL_APP_THEME";

    String ACTION_SCHEDULE_SENTINEL_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING";
    String ACTION_HOUSE_HOLDING = "com.quavitec.privacy.HOUSE_HOLDING";

    int SENTINEL_HOUSE_HOLDING_REQUEST_CODE = 2508;
    int SENTINEL_FOREGROUND_NOTIFICATION_ID = 934442;
    String FOREGROUND_APP_SHARE_EVENT = "currentForegroundAppShareEvent";
    String RESET_SENTINEL_LIVE_VIEW = "ResetSentinelLiveView";
    String APP_SENTINEL_UPDATE_STATS = "updateSentinelStats";
    String APP_SENTINEL_STOP_SERVICE = "stopService";
    String APP_SENTINEL_REMOVE_FOREGROUND = "removeForeground";
    String APP_HOUSEHOLDING_NOTIFICATION = "HouseHoldingNotification";
    String APP_SENTINEL_RESET_OVERLAY_STATES = "resetOverlayStates";

    String NOTIFICATION_CHANNEL_NOTIFY = "notify";

    String APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT = "csAppPackageAddedOrRemovedEvent";
    String APP_SENTRY_STOP_KILLING_BACKGROUND_PROCESSES_EVENT = "csStopPrecludingOffenderProcesses";
    String APP_SENTRY_UNINSTALL_OFFENDER_INITIATED_EVENT = "csAppUninstallEvent";
    String BLOCKER_ENABLED = "blockerEnabled";
    String SENTINEL_ENABLED = "sentinelEnabled";
    String KEY_SETTINGS = "settings";

    /**
     * SentinelWorker reads its command from the input-data key with this same value.
     */
    String BACKGROUND_WORKER_COMMAND_KEY = "commandKey";
    String DEVICE_PHASE_KEY = "devicePhase";
    /**
     * Message ids only need to be distinct within the handler that reads them. Here 9 and 10 each
     * appear twice: 10 for foreground detection and the live-view update, 9 for killing background
     * processes and the terrain update.
     */
    int DETERMINE_FOREGROUND_APP_MESSAGE_ID = 10;
    int SENTINEL_KILL_BACKGROUND_PROCESSES_MESSAGE_ID = 9;
    int SENTINEL_HOUSE_HOLDING_MESSAGE_ID = 11;
    int UPDATE_SENTRY_TERRAIN = 9;
    int UPDATE_SENTRY_LIVE_VIEW = 10;
    int SENTINEL_CURB_BACKGROUND_ACTIVITY_FOR_MALICIOUS_APP_MESSAGE_ID = 12;
    int UPDATE_HOME_SCREEN_STATS = 8;

}
