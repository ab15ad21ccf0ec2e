/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.cmcc.aoe.tp.oppo;

public class OPPOPushReceiver  {

}
