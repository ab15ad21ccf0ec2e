/*
 * Selects one of four deployment environments as a static final constant, currently CMCC_ENV, so
 * switching environments means editing this line and rebuilding.
 */
package com.cmcc.aoe.config;

public class EnvConfig {

    /**
     * 当前生效的环境
     */
    public static final Environment currentEnvironment = Environment.CMCC_ENV;

    public static enum Environment{

        /**
         * 线上环境
         */
        SYNOLOR_ONLINE_ENV,

       /**
         * 测试环境
         */
        SYNOLOR_TEST_ENV,

        /**
         * 内部环境
         */
        SYNOLOR_DEV_ENV,

        CMCC_ENV
    }
}
