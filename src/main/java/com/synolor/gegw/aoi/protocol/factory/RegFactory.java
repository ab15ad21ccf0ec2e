/*
 * Builds REG messages for four registration paths. The app and gateway variants sign an
 * identifier, a key and the formatted current time, and send that time along; the client variants
 * carry no signature.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.DateFormatter;
import com.synolor.gegw.aoi.util.Digest;

import java.util.Date;

public class RegFactory extends BaseFactory {

	public static REG getClientToAoiGateway( String lid, String appid, UserAgent UA ) {
		REG reg = new REG( "LID=" + lid, getM_SEQ(), appid, UA );
		
		// A null appid marks the client as UserType.NoneNumber; otherwise the type stays as REG's
		// constructor set it.
		if( appid == null ){
			reg.setUserType( UserType.NoneNumber );
		}

		return reg;
	}

	public static REG getAppToAoiGateway( String spid, String appkey ) {

		long timestamp = getTimestamp();
		String sign_data = spid + appkey + DateFormatter.format( new Date( timestamp ) );

		return new REG( "SPID=" + spid, ByteUtil.bytesToHexstr( Digest.digest( sign_data ) ), timestamp,
				getM_SEQ() );
	}

	public static REG getClientToAoiDNS( String id, String aoi_id ) {

		// The id is passed as given, without the LID=, SPID= or AOIID= prefix the other builders
		// add.
		return new REG( id, getM_SEQ(), aoi_id );

	}

	public static REG getAoiGatewayToAoiDNS( String aoi_id, String key ) {

		long timestamp = getTimestamp();
		String sign_data = aoi_id + key + DateFormatter.format( new Date( timestamp ) );

		return new REG( "AOIID=" + aoi_id, ByteUtil.bytesToHexstr( Digest.digest( sign_data ) ), timestamp,
				getM_SEQ() );
	}
}
