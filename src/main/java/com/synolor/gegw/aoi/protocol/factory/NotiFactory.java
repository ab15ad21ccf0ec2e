/*
 * Builds NOTI messages. getSync and getAsync differ only in the transfer mode they set, while
 * getNoti returns a bare NOTI holding just a fresh sequence number for the caller to fill.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;

public class NotiFactory extends BaseFactory {

	public static NOTI getSync( ClientNumber dst, String dstAppid, ClientNumber src, String srcSP,
			NotiPostBase.ContentEncoding encoding, byte[] content ) {

		NOTI noti = new NOTI();

		noti.setDst( dst );

		// Any exception from setDstAppid is swallowed, so the NOTI is still returned without
		// failing the caller.
		try {
			noti.setDstAppid( dstAppid );

		} catch ( Exception ex ) {

		}

		noti.setSrc( src );

		noti.setSrcSP( srcSP );
		noti.setTransMod( NotiPostBase.SYNC );

		noti.setContentEncoding( encoding );

		noti.setContent( content );

		noti.setMSEQ( BaseFactory.getM_SEQ() );

		return noti;
	}
	
	public static NOTI getAsync( ClientNumber dst, String dstAppid, ClientNumber src, String srcSP,
			NotiPostBase.ContentEncoding encoding, byte[] content ) {

		NOTI noti = new NOTI();

		noti.setDst( dst );

		try {
			noti.setDstAppid( dstAppid );

		} catch ( Exception ex ) {

		}

		noti.setSrc( src );

		noti.setSrcSP( srcSP );
		noti.setTransMod( NotiPostBase.ASYNC );

		noti.setContentEncoding( encoding );

		noti.setContent( content );

		noti.setMSEQ( BaseFactory.getM_SEQ() );

		return noti;
	}

	/**
	 * Only MSEQ is set here; destination, source, mode and content stay as NOTI's constructor
	 * leaves them.
	 */
	public static NOTI getNoti() {
		NOTI noti = new NOTI();

		noti.setMSEQ( BaseFactory.getM_SEQ() );

		return noti;
	}

}
