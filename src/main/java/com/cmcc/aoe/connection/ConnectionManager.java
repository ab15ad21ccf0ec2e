/*
 * Keeps one current connection and picks its class and endpoint from an int service type: DNS,
 * PASS or LONG. setConnectionType resets the connection when the type changes and keeps it when
 * the same type is set again, then connects. DNS endpoints come from ServerConfig and can be
 * overridden by system properties. PASS and LONG endpoints come from the stored gateway info,
 * using its SSL port and push port. A shared counter numbers outgoing messages, and clearSession
 * zeroes it and resets the connection's retry policy.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.config.Params.ServiceType;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiGwInfo;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.service.AoeSocketEventHandler;
import com.cmcc.aoe.service.ConnectionListener;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ServerConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接管理器
 * 管理连接对象
 * 创建新对象，重置老对象
 */
public class ConnectionManager {

    private Context context;

    private ConnectionListener listener = null;

    private AoiConnectionBase connection = null;

    /**
     * Stays 0 until setConnectionType is first called.
     */
    private int connectionType;

    private AtomicInteger counter;

    public ConnectionManager(Context context) {
        this.context = context;
        listener = new AoeSocketEventHandler(context);
        counter = new AtomicInteger(0);
    }

    /**
     * Setting the same type again reuses the held connection and reconnects it; a failed LONG
     * connect followed by setting LONG retries on the same instance. A different type resets
     * first, so createConnection builds the class that matches the new type.
     */
    public void setConnectionType(int type) {
        if (connectionType == type) {
            Log.showTestInfo("AOEConnetionManager", "retry " + type);
        } else {
            reset();
        }
        connectionType = type;
        connect();
    }

    /**
     * Returns 0 without advancing while no connection is held; otherwise it returns 0, 1, 2 and so
     * on from the counter that clearSession zeroes.
     */
    public int nextSequence() {
        if (connection == null) {
            return 0;
        }
        return counter.getAndIncrement();
    }

    /**
     * Returns null for any type other than DNS, PASS or LONG.
     */
    private AoiConnectionBase createConnection(int type) {
        AoiConnectionBase con = null;
        switch (ServiceType.fromCode(type)) {
            case DNS:
                con = new AoiGwInfoGetter(listener, context);
                break;
            case PASS:
                con = new AoiGwPasskeyGetter(listener, context);
                break;
            case LONG:
                con = new AoiGwConnection(listener, context);
                break;
            default:
                break;
        }
        return con;
    }

    private IpInfo buildIpInfo(int type) {
        // An unknown type keeps the defaults: an empty ip and port 6500.
        IpInfo ipinfo = new IpInfo();

        switch (ServiceType.fromCode(type)) {
            case DNS:
                ipinfo.ip = ServerConfig.getHost();
                ipinfo.port = ServerConfig.getPort();
                // The DNS host and port can be pointed elsewhere, such as at a gateway stand-in
                ipinfo.ip = System.getProperty("aoe.dns.host", ipinfo.ip);
                // Integer.getInteger returns the given default when the property is missing or is
                // not a valid int.
                ipinfo.port = Integer.getInteger("aoe.dns.port", ipinfo.port);
                Log.showTestInfo("AOEConnetionManager", "DNS is:" + ipinfo.toString());
                break;
            case PASS:
                AoiGwInfo ssl = AoiPushSetting.readAoiGwInfo(context);
                ipinfo.ip = ssl.getHost();
                ipinfo.port = ssl.getSslPort();
                Log.showTestInfo("AOEConnetionManager", "SSL is:" + ipinfo.toString());
                break;
            case LONG:
                AoiGwInfo pushlong = AoiPushSetting.readAoiGwInfo(context);
                ipinfo.ip = pushlong.getHost();
                ipinfo.port = pushlong.getPushPort();
                Log.showTestInfo("AOEConnetionManager", "PUSHLONG is:" + ipinfo.toString());
                break;
            default:
                break;
        }
        return ipinfo;
    }

    private void connect() {
        // A connection is created only when none is held. Its connect returns false and does
        // nothing unless that connection is EDisconnected.
        if (connection == null) {
            connection = createConnection(connectionType);
        }
        IpInfo info = buildIpInfo(connectionType);
        if (info != null) {
            connection.connect(info.ip, info.port);
        } else {
            AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REGING);
        }
    }

    public AoiConnectionBase getConnection() {
        if (connection != null) {
            return connection;
        } else {
            // When none is held, this builds a new connection without storing it, so each call
            // returns a different object until connect stores one.
            return createConnection(connectionType);
        }
    }

    public void closeConnection() {
        Log.showTestInfo("AOEConnetionManager", "closecon");
        if (connection != null) {
            // close tells the listener only when the link is live; the reference is dropped either
            // way, so the next connect builds a new connection.
            connection.close();
            connection = null;
        } else {
            Log.showTestInfo("AOEConnetionManager", "cosecon===con isnull");
        }
    }

    /**
     * The session is cleared before closing because clearSession resets the retry policy of the
     * connection still held. closeConnection then drops that reference.
     */
    public void reset() {
        Log.showTestInfo("AOEConnetionManager", "====close122");
        clearSession();
        closeConnection();
    }

    public void clearSession() {
        Log.showTestInfo("AOEConnetionManager", "==clean123");
        // Zeroing the counter makes nextSequence start again from 0.
        counter.set(0);
        if (connection != null) {
            connection.getRetryPolicy().reset();
        }
    }

    private class IpInfo {
        String ip = "";
        int port = 6500;

        @Override
        public String toString() {
            return "IPInfo [ip=" + ip + ", port=" + port + "]";
        }
    }

}
