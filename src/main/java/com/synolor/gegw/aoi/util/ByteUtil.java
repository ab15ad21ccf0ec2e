/*
 * Converts between bytes and hex text, and compresses or expands byte arrays with gzip.
 * bytesToHexstr writes lowercase hex and hexstrTobytes reads it back through the lenient parser,
 * so the two round-trip. The gzip helpers print errors and return null instead of throwing.
 */
package com.synolor.gegw.aoi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ByteUtil {
	final static char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String bytesToHexstr( byte bytes[] ) {

		if ( bytes == null ) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder( bytes.length * 2 );

			for ( byte b : bytes ) {
				// toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and only
				// the last two digits are kept, while 0x05 gives "5" and is padded to "05".
				String hex_str = Integer.toHexString( b );
				if ( hex_str.length() < 2 ) {
					sb.append( "0" );
					sb.append( hex_str );

				} else if ( hex_str.length() > 2 ) {
					sb.append( hex_str.substring( hex_str.length() - 2 ) );

				} else {
					sb.append( hex_str );
				}

			}
			return sb.toString();
		}
	}

	public static byte[] hexstrTobytes( String hexstr ) {
		 return lenientHexstrTobytes( hexstr );
	}

	public static byte[] strictHexstrTobytes( String src ) {
		// Odd-length input returns null in both parsers rather than throwing; a non-hex pair here
		// throws NumberFormatException.
		if ( src.length() % 2 != 0 ) {
			return null;
		} else {
			byte data[] = src.getBytes();
			byte dst[] = new byte[data.length / 2];
			int i = 0;
			while ( i < data.length ) {
				dst[i / 2] = (byte) Integer.parseInt( src.substring( i, i + 2 ), 16 );
				i += 2;
			}
			return dst;
		}

	}

	public static byte[] lenientHexstrTobytes( String src ) {
		if ( src.length() % 2 != 0 ) {
			return null;
		} else {
			byte val[] = new byte[src.length() / 2];
			for ( int i = 0; i < src.length(); i +=2 ) {
				// Characters that match no case leave the nibble at 0 instead of failing.
				byte b1 = 0;
				switch ( src.charAt( i ) ) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					b1 = (byte) ( src.charAt( i ) & 0x0F );
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					// Letters have a low nibble of 1 to 6, so adding 9 yields 10 to 15: 'B' is
					// 0x42, giving 2 + 9 = 11.
					b1 = (byte) ( ( src.charAt( i ) & 0x0F ) + 9 );
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					b1 = (byte) ( ( src.charAt( i ) & 0x0F ) + 9 );
					break;
				}
				byte b2 = 0;
				switch ( src.charAt( i + 1 ) ) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					b2 = (byte) ( src.charAt( i + 1 ) & 0x0F );
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					b2 = (byte) ( ( src.charAt( i + 1 ) & 0x0F ) + 9 );
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					b2 = (byte) ( ( src.charAt( i + 1 ) & 0x0F ) + 9 );
					break;
				}
				// "5a" gives b1 = 5 and b2 = 10, which combine as 0x5A.
				val[i/2] = (byte) ((b1 << 4) | b2);
			}

			return val;
		}
	}

	/**
	 * An odd trailing character is dropped, an unparseable pair is printed and left as 0, and the
	 * bytes are then decoded as UTF-8.
	 */
	public static String hexCodeToString( String bytes ) {
		byte[] bts = new byte[bytes.length() / 2];
		for ( int i = 0; i < bts.length; i++ ) {
			try {
				bts[i] = (byte) Integer.parseInt( bytes.substring( 2 * i, 2 * i + 2 ), 16 );

			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		try {
			bytes = new String( bts, "utf-8" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns the complete gzip stream. finish and close must run before toByteArray so the
	 * trailer is included, and any failure yields null.
	 */
	public static byte[] gZip( byte[] content ) {
		byte[] buf = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzout = new GZIPOutputStream( out );
			gzout.write( content );
			gzout.finish();
			gzout.close();
			buf = out.toByteArray();
			out.close();

		} catch ( Exception ex ) {
			ex.printStackTrace();

		}
		return buf;
	}

	public static byte[] unGZip( byte[] content ) {
		byte[] buf = null;

		try {
			ByteArrayInputStream in = new ByteArrayInputStream( content );
			GZIPInputStream gzin = new GZIPInputStream( in );
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			// Copies the decompressed data in 1024-byte chunks until read reports end of stream;
			// input that is not valid gzip ends in null.
			while ( ( n = gzin.read( bytes, 0, bytes.length ) ) != -1 ) {
				out.write( bytes, 0, n );
			}
			buf = out.toByteArray();
			out.flush();
			out.close();

			gzin.close();
			in.close();

		} catch ( Exception ex ) {
			ex.printStackTrace();

		}

		return buf;
	}

	/**
	 * Prints sample conversions to standard output.
	 */
	public static void main( String[] args ) {
		System.out.println( new String( hexstrTobytes( "0123456789abcdef" ) ) );
		System.out.println( bytesToHexstr( ( "ZCAOI:LID=abcd,IMSI=defg" ).getBytes() ) );

		byte[] a = hexstrTobytes( "5a43414f493a4c49443d653338376564326331656432396461653238353039633663326133396633393830643136663533363562363561656538383061303035333539353261326233353b494d53493d343630303030313930363731383439" );

		System.out.println( new String( a ) );
	}

}
