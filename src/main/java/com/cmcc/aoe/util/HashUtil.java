/*
 * Hashes a string with SHA-256 through DigestUtil, returning an empty string if the digest throws.
 */
package com.cmcc.aoe.util;

public class HashUtil {

    public static String sha256(String macInfo){
        String hash = "";

        try{
            hash = DigestUtil.digest(macInfo, "SHA-256");
        }catch(Exception e){
            e.printStackTrace();
        }

        return hash;
    }
}
