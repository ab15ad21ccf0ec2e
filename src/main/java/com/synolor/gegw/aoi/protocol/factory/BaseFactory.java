/*
 * Creates protocol message objects stamped with a sequence number from one static counter, which
 * every caller shares, including the NotiFactory and RegFactory subclasses. The QAOG builder also
 * signs the appkey, the appid and the current time.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.QAOG;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.DateFormatter;
import com.synolor.gegw.aoi.util.Digest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseFactory {

	public static AtomicInteger M_SEQ = new AtomicInteger( 1 );

	public static int getM_SEQ() {

		// Single-threaded trace: calls return 1, 2 and so on up to MAX_VALUE − 1, then this reset
		// makes the next call return 1.
		M_SEQ.compareAndSet( Integer.MAX_VALUE, 1 );

		return M_SEQ.getAndIncrement();
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();

	}

	public static BYE getBYE() {
		BYE bye = new BYE();

		bye.setMSEQ( getM_SEQ() );

		return bye;
	}

	public static ACT getACT() {
		ACT act = new ACT();

		act.setMSEQ( getM_SEQ() );

		return act;
	}

	public static QAOG getAppToAoidnsQAOG( String appkey, String appid ) {
		long timestamp = getTimestamp();

		// One timestamp feeds both the signed text and the QAOG, so the two describe the same
		// instant.
		String sign_data = appkey + appid + DateFormatter.format( new Date( timestamp ) );

		return new QAOG( appkey, ByteUtil.bytesToHexstr( Digest.digest( sign_data ) ), timestamp, getM_SEQ() );
	}

}
