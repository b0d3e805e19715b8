/*
 * Converts between byte arrays and standard Base64 text. encode packs each three input bytes into
 * a 24-bit block and emits four alphabet characters, padding the tail with '='. decode reverses
 * this through decodeTo and decodeChar, writing bytes into an in-memory stream. encode inserts a
 * space after every 60 characters, and decodeTo skips any character at or below a space between
 * groups, so its own output decodes back unchanged.
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {
  /** The 64 valid Base64 values. */
	private static final char[] alphabet =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray(); // 64

	/**
	 * Maps one Base64 character to its 6-bit value by range arithmetic, e.g. 'c' gives 2 + 26 =
	 * 28. '=' yields 0 so padded groups still combine, and any other character throws.
	 */
	private static int decodeChar( char c ) {
    
		int code = c;
    
		if( code >= 'A' && code <= 'Z' ) return code - 'A';       //  0..25 symbols
    if( code >= 'a' && code <= 'z' ) return code - 'a' + 26;  // 26..51 symbols
    if( code >= '0' && code <= '9' ) return code - '0' + 52;  // 52..61 symbols
    if( code == '+'                ) return 62;               // 62 symbol
    if( code == '/'                ) return 63;               // 63 symbol
    if( code == '='                ) return  0;               // padding symbol
    
    throw new RuntimeException( "unexpected code: " + c );
    
  }

  /**
   * Decodes the given Base64 encoded String into the given stream,
   * skipping whitespace between the four-character groups.
   */
  private static void decodeTo(String textBase64, OutputStream bos) throws IOException {
    
      int i = 0, len = textBase64.length();

      while( true ) {
          while( i < len && textBase64.charAt( i ) <= ' ' ) i++;
          // Whitespace before a group is skipped, including the spaces encode inserts. Reaching
          // the end after whitespace ends decoding, so empty input yields an empty array.
          if( i == len ) break;

          // Four characters form one 24-bit value with the first character in the top six bits:
          // "TWFu" gives 19, 22, 5, 46, which combine to 0x4D616E, the bytes 'M', 'a', 'n'.
          int tri = (decodeChar( textBase64.charAt( i + 0 ) ) << 18)  +
              (decodeChar( textBase64.charAt( i + 1 ) ) << 12)  +
              (decodeChar( textBase64.charAt( i + 2 ) ) <<  6)  +
              (decodeChar( textBase64.charAt( i + 3 ) )      );

          bos.write( (tri >> 16) & 255 );
          // '=' in the third position means the group carried one byte, in the fourth two bytes;
          // decoding stops at the first padded group.
          if( textBase64.charAt( i + 2 ) == '=' ) break;
          bos.write( (tri >> 8) & 255 );
          if( textBase64.charAt( i + 3 ) == '=' ) break;
          bos.write( tri & 255 );

          i += 4;
      }
    
  }

  /**
   * IOExceptions from the stream are rethrown unchecked, and malformed characters surface as the
   * RuntimeException from decodeChar.
   */
  public static byte[] decode( String textBase64 ) {

    ByteArrayOutputStream s = null;
    try {
      s = new ByteArrayOutputStream();
      decodeTo(textBase64, s );
    } catch( IOException e ) {
      throw new RuntimeException();
    }
    byte[] bs = s.toByteArray();
    try {
      s.close();
    } catch (IOException ex) {
      System.err.println("Error while decoding BASE64: " + ex.toString());
    }
    return bs;

  }

  public static String encode( byte[] bs ) {
    
    int len = bs.length;
    StringBuffer base64sb = new StringBuffer(bs.length*3/2);

    int blk = 0;

    int n = 0;

    int i = 0;
    int last = len - 3;
    // Full three-byte groups run while at least three bytes remain: for a length of 5, last is 2,
    // so one group runs at i = 0 and the loop leaves i = 3, which is len - 2.
    while( i <= last ) {
    
      blk = ((bs[i + 0] & 255) << 16) |
          ((bs[i + 1] & 255) <<  8) |
          ((bs[i + 2] & 255)      );

      base64sb.append( alphabet[blk >> 18 & 63] )
              .append( alphabet[blk >> 12 & 63] )
              .append( alphabet[blk >>  6 & 63] )
              .append( alphabet[blk       & 63] );

    i += 3;
// добавляем пробел каждые 60 символов
    n++;
    // After 15 groups (60 characters) a space is appended and the group count restarts.
    if (n >= 15) {
    	base64sb.append(" ");
    	n = 0;
    };
    
    }
    
    // Two leftover bytes give 16 bits, padded to three characters plus one '='. A single leftover
    // byte gives two characters plus "==".
    if( i == len - 2 ) {
    
      blk = ((bs[i + 0] & 255) << 16) |
          ((bs[i + 1] & 255) <<  8);
      base64sb.append( alphabet[blk >> 18 & 63] )
          .append( alphabet[blk >> 12 & 63] )
          .append( alphabet[blk >>  6 & 63] )
          .append( "=" );
      
    } else if( i == len - 1 ) {
    
      blk = ((bs[i + 0] & 255) << 16);
      base64sb.append( alphabet[blk >> 18 & 63] )
          .append( alphabet[blk >> 12 & 63] )
          .append( "==" );
      
    }

    return base64sb.toString();

  }
	
}
