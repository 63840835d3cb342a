/*
 * Holds shared strings: a preference file name, keys for login state and user details, a generic
 * error message and two endpoint addresses. PREF_NAME, IS_LOGIN, url and termConditionURL are not
 * final and can be reassigned.
 */
package com.valneria.busservice.extra;

public class Config {

    public static String PREF_NAME="GOGO";
    public static String IS_LOGIN="IS_LOGIN";
    public static final String ServerError="Something went wrong.!!";

    public static final String USER_NAME="USER_NAME";
    public static final String EMAIL="EMAIL";
    public static final String NO="NO";
    public static final String USER_ID="USER_ID";

    public static String url="URL";

    public static String termConditionURL="https://transit.example/beta/index.php/service/service_v1/termCondition";
}
