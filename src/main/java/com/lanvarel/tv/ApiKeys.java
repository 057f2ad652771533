/*
 * Holds string constants used as lookup keys, some as plain text and some stored in encoded form;
 * nothing in this class reads or decodes them, so callers must turn the ENCODED_KEY_* values back
 * into key text before using them.
 */
package com.lanvarel.tv;

@SuppressWarnings("SpellCheckingInspection")
public class ApiKeys {


    /**
     * These ENCODED_KEY_* values are not usable as keys as they stand; each must be decoded by its
     * caller first, while the unprefixed constants below are plain key strings.
     */
    public static final String ENCODED_KEY_EY2H = "eY2hhbm5lbHNfbGlzdA==";
    public static final String ENCODED_KEY_RY19 = "rY19pZA==";
    public static final String ENCODED_KEY_ZY19 = "ZY19uYW1l";
    public static final String ENCODED_KEY_XD2L = "Xd2l6X25hbWU=";
    public static final String ENCODED_KEY_ABG9 = "abG9nb191cmw=";

    public static final String ENCODED_KEY_QC3R = "Qc3RyZWFtX2xpc3Q=";
    public static final String CAT_ID_KEY = "cat_id";
    public static final String COUNTRY_ID_KEY = "country_id";

    public static final String CAT_NAME_KEY = "cat_name";
    public static final String COUNTRY_NAME_KEY = "country_name";

    public static final String ENCODED_KEY_CC3R = "cc3RyZWFtX2lk";
    public static final String ENCODED_KEY_BC3R = "Bc3RyZWFtX3VybA==";
    public static final String QUALITY_KEY = "quality";
    public static final String ENCODED_KEY_ADG9 = "AdG9rZW4=";
    public static final String REFERER_KEY = "referer";
    public static final String USER_AGENT_KEY = "user_agent";

    /**
     * The PLAYER_* keys are kept separate from REFERER_KEY and USER_AGENT_KEY, so a value for the
     * player and a value for other use can be stored under distinct names.
     */
    public static final String PLAYER_USER_AGENT_KEY = "player_user_agent";
    public static final String PLAYER_COMPATIBILITY_KEY = "player_compatibility";
    public static final String PLAYER_REFERER_KEY = "player_referer";
    public static final String CATEGORIES_LIST_KEY="categories_list";
    public static final String COUNTRIES_LIST_KEY="countries_list";


}
