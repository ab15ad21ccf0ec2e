/*
 * Holds a client's user-agent attributes and converts them to and from a semicolon-separated
 * KEY=value string. getUAfromString splits on ';' and fills the fields for known keys, and
 * toString writes them back in a fixed order with the AOIP parts in hex. setAOIP applies the same
 * AOIP parsing to an existing object. equals compares only the AOIP parts, COLOR, screen size, DEV
 * and OS.
 */
package com.synolor.gegw.aoi.protocol.factory;

public class UserAgent {

	int AOIP_1;
	int AOIP_2;
	/**
	 * -1 marks a missing third AOIP part; toString then writes only two parts.
	 */
	int AOIP_3 = -1;
	String OS;
	String DEV;
	int SCREEN_Width;
	int SCREEN_Height;
	int COLOR;
	String IMEI;
	String INFO;
	String UNI_TOKEN;
	
	

	public String getUNI_TOKEN() {
		return UNI_TOKEN;
	}

	public void setUNI_TOKEN( String uNI_TOKEN ) {
		UNI_TOKEN = uNI_TOKEN;
	}

	/**
	 * Unknown keys are ignored. A value runs from the first '=' to the next ';', so it may hold '='
	 * or be empty. A recognised key with no '=' throws ArrayIndexOutOfBoundsException, and bad
	 * numbers throw NumberFormatException.
	 */
	public static UserAgent getUAfromString( String ua_str ) {

		String[] pairs = ua_str.split( ";" );
		UserAgent ua = new UserAgent();
		for ( int i = 0; i < pairs.length; i++ ) {
			String[] pair = pairs[i].split( "=", 2 );
			if ( "AOIP".equals( pair[0] ) ) {
				// AOIP parts are hex: "1.a.3" gives 1, 10 and 3, and parts beyond the third are
				// ignored. With two parts, AOIP_3 keeps its default of -1.
				String[] AOIP = pair[1].split( "\\." );
				if ( AOIP != null && AOIP.length >= 3 ) {
					ua.AOIP_1 = Integer.parseInt( AOIP[0], 16 );
					ua.AOIP_2 = Integer.parseInt( AOIP[1], 16 );
					ua.AOIP_3 = Integer.parseInt( AOIP[2], 16 );

				} else if ( AOIP != null && AOIP.length == 2 ) {
					ua.AOIP_1 = Integer.parseInt( AOIP[0], 16 );
					ua.AOIP_2 = Integer.parseInt( AOIP[1], 16 );

				} else {
					// Without a dot, the first four characters are read as two hex pairs, so
					// "010a" gives 1 and 10; a shorter value throws
					// StringIndexOutOfBoundsException.
					ua.AOIP_1 = Integer.parseInt( AOIP[0].substring( 0, 2 ), 16 );
					ua.AOIP_2 = Integer.parseInt( AOIP[0].substring( 2, 4 ), 16 );

				}

			} else if ( "OS".equals( pair[0] ) ) {
				ua.OS = pair[1];
			} else if ( "DEV".equals( pair[0] ) ) {
				ua.DEV = pair[1];
			} else if ( "SCREEN".equals( pair[0] ) ) {
				// Expects WIDTH*HEIGHT such as "320*480"; a value without '*' throws
				// ArrayIndexOutOfBoundsException.
				String[] SIZE = pair[1].split( "\\*" );

				ua.SCREEN_Width = Integer.parseInt( SIZE[0] );
				ua.SCREEN_Height = Integer.parseInt( SIZE[1] );
			} else if ( "COLOR".equals( pair[0] ) ) {
				ua.COLOR = Integer.parseInt( pair[1] );
			} else if ( "IMEI".equals( pair[0] ) ) {
				ua.IMEI = pair[1];
			} else if ( "UNI_TOKEN".equals( pair[0] ) ) {
				ua.UNI_TOKEN = pair[1];
			} else if ( "INFO".equals( pair[0] ) ) {
				ua.INFO = pair[1];
			}
		}
		return ua;

	}

	@Override
	public String toString() {
		// OS, DEV and SCREEN are always written, with a null OS or DEV written as the text null.
		// COLOR appears only when positive, and IMEI, UNI_TOKEN and INFO only when non-null. AOIP
		// parts come out as lowercase hex, which getUAfromString reads back.
		StringBuilder sb = new StringBuilder(
				64 );

		sb.append( "AOIP=" );
		sb.append( Integer.toHexString( this.AOIP_1 ) );
		sb.append( "." );
		sb.append( Integer.toHexString( this.AOIP_2 ) );

		if ( this.AOIP_3 != -1 ) {
			sb.append( "." );
			sb.append( Integer.toHexString( this.AOIP_3 ) );
			sb.append( ";" );
		} else {
			sb.append( ";" );
		}

		sb.append( "OS=" );
		sb.append( this.OS );
		sb.append( ";" );

		sb.append( "DEV=" );
		sb.append( this.DEV );
		sb.append( ";" );

		sb.append( "SCREEN=" );
		sb.append( this.SCREEN_Width );
		sb.append( "*" );
		sb.append( this.SCREEN_Height );

		if ( this.COLOR > 0 ) {
			sb.append( ";" );
			sb.append( "COLOR=" );
			sb.append( this.COLOR );
		}

		if ( this.IMEI != null ) {
			sb.append( ";" );
			sb.append( "IMEI=" );
			sb.append( this.IMEI );
		}
		
		if ( this.UNI_TOKEN != null ) {
			sb.append( ";" );
			sb.append( "UNI_TOKEN=" );
			sb.append( this.UNI_TOKEN );
		}
		
		if ( this.INFO != null ) {
			sb.append( ";" );
			sb.append( "INFO=" );
			sb.append( this.INFO );
		}
		return sb.toString();
	}

	public int getAOIP_1() {
		return AOIP_1;
	}

	public void setAOIP_1( int aOIP_1 ) {
		AOIP_1 = aOIP_1;
	}

	public int getAOIP_2() {
		return AOIP_2;
	}

	public void setAOIP_2( int aOIP_2 ) {
		AOIP_2 = aOIP_2;
	}

	public int getAOIP_3() {
		return AOIP_3;
	}

	public void setAOIP_3( int aOIP_3 ) {
		AOIP_3 = aOIP_3;
	}

	/**
	 * Unlike a fresh parse, a two-part or dotless value leaves AOIP_3 unchanged, so an earlier
	 * third part survives: "1.2" after "1.2.3" still prints 1.2.3.
	 */
	public void setAOIP( String AOIP ) {
		String[] IP = AOIP.split( "\\." );
		if ( IP != null && IP.length >= 3 ) {
			this.AOIP_1 = Integer.parseInt( IP[0], 16 );
			this.AOIP_2 = Integer.parseInt( IP[1], 16 );
			this.AOIP_3 = Integer.parseInt( IP[2], 16 );

		} else if ( IP != null && IP.length == 2 ) {
			this.AOIP_1 = Integer.parseInt( IP[0], 16 );
			this.AOIP_2 = Integer.parseInt( IP[1], 16 );

		} else {
			this.AOIP_1 = Integer.parseInt( IP[0].substring( 0, 2 ), 16 );
			this.AOIP_2 = Integer.parseInt( IP[0].substring( 2, 4 ), 16 );

		}

	}

	public String getOS() {
		return OS;
	}

	public void setOS( String oS ) {
		OS = oS;
	}

	public String getDEV() {
		return DEV;
	}

	public void setDEV( String dEV ) {
		DEV = dEV;
	}

	public int getSCREEN_Width() {
		return SCREEN_Width;
	}

	public void setSCREEN_Width( int sCREEN_Width ) {
		SCREEN_Width = sCREEN_Width;
	}

	public int getSCREEN_Height() {
		return SCREEN_Height;
	}

	public void setSCREEN_Height( int sCREEN_Height ) {
		SCREEN_Height = sCREEN_Height;
	}

	public int getCOLOR() {
		return COLOR;
	}

	public void setCOLOR( int cOLOR ) {
		COLOR = cOLOR;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI( String iMEI ) {
		IMEI = iMEI;
	}

	public String getINFO() {
		return INFO;
	}

	public void setINFO( String iNFO ) {
		INFO = iNFO;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}

		// A null or non-UserAgent argument yields false.
		if ( obj instanceof UserAgent ) {
			UserAgent other = (UserAgent) obj;
			// DEV and OS are dereferenced on this object, so both must be non-null here; IMEI,
			// INFO and UNI_TOKEN take no part in the comparison.
			if ( this.AOIP_1 == other.AOIP_1 && this.AOIP_2 == other.AOIP_2 && this.AOIP_3 == other.AOIP_3
					&& this.COLOR == other.COLOR && this.SCREEN_Height == other.SCREEN_Height
					&& this.SCREEN_Width == other.SCREEN_Width && this.DEV.equals( other.DEV )
					&& this.OS.equals( other.OS ) ) {
				return true;
			}

		}

		return false;
	}
	
}
