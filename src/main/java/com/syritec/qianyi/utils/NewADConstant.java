/*
 * Holds a boolean flag and an ID string as public, non-final static fields that any code can read
 * or reassign.
 */
package com.syritec.qianyi.utils;

public class NewADConstant {

    /**
     * Starts false until some code assigns it.
     */
    public static boolean NEW_INTERACTION_AD = false;
    public static String CSJ_NEW_INTERACTIONEXPRESS_ID = "";
}
