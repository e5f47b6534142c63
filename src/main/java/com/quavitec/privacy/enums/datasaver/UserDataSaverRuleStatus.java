package com.quavitec.privacy.enums.datasaver;

public enum UserDataSaverRuleStatus
{
    /*
    User whitelists the app and is being saved
     */
    WHITELISTED_BY_USER,


    /**
     * Order matches declaration; ordinal() shifts if constants are reordered.
     */
    WHITELISTED_BY_APP,

    /*
    User blacklists the app
     */
    BLACKLISTED_BY_USER,

    BLACKLISTED_BY_APP
    ;

    private UserDataSaverRuleStatus() {}

}
