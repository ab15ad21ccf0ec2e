package com.cmcc.aoe.sdk;

/**
 * The callback of an app's second app id, named by the manifest meta-data "aoi_second_callback".
 */
public abstract class AoiSecondCallback extends AoiCallback {
}
