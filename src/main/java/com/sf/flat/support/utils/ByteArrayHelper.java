/*
 * Byte-array utilities: comparison, concatenation, copying, cyclic XOR, loading and saving files,
 * the 32-bit halves of a long, and two reversible encodings. The VB1 encoding writes a random
 * selector byte, zero to two random filler bytes and a random key, then rotates each payload byte
 * and XORs it with a key byte that a fixed 16-byte table changes as it is used; decoding reads the
 * selector to find the header length and replays the same key changes. FB1 uses an 8-byte key
 * stored apart from the output and mixes the payload length into that key. main runs randomized
 * round trips of both encodings.
 */
package com.sf.flat.support.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ByteArrayHelper{
	public static boolean equals(byte[] a, byte[] b){
		// The same reference, including both being null, counts as equal before any null or length
		// check.
		if(a==b)
			return true;
		else if(a==null || b==null)
			return false;
		else if(a.length != b.length)
			return false;
		else{
			for(int i=0;i<a.length;i++)
				if(a[i]!=b[i])
					return false;
			return true;
		}
	}

	public static boolean equals(byte[] a,int a_so,byte[] b, int b_so,int l){
		// A range that runs past its array's end gives false instead of an exception; the same
		// array at the same offset is then equal without comparing bytes.
		if(a.length-a_so<l || b.length - b_so<l)
			return false;
		else{
			if(a==b && a_so==b_so)
				return true;
			else{
				for(int i=0;i<l;i++)
					if(a[a_so+i]!=b[b_so+i])
						return false;
				return true;
			}
		}
	}
	

	public final static byte[] ZERO_BYTES = new byte[0];

	public static byte[] concat(byte[] a, byte[] b){
		byte[] buf = new byte[a.length+b.length];
		System.arraycopy(a, 0, buf, 0, a.length);
		System.arraycopy(b, 0, buf, a.length, b.length);
		return buf;
	}
	
	public static byte[] dup(byte[] src){
		return dup(src,0,src.length);
	}
	public static byte[] dup(byte[] src,int so,int len){
		byte[] buf = new byte[len];
		System.arraycopy(src, so, buf, 0,len);
		return buf;
	}
	
	/**
	 * The key repeats: byte i uses xor[i % xor.length], so a 3-byte key over 7 bytes uses key
	 * indexes 0,1,2,0,1,2,0; applying the same key twice restores the buffer.
	 */
	public static void xorInplace(byte[] buf,byte[] xor){
		int xl = xor.length;
		for(int i=0;i<buf.length;i++)
			buf[i]^=xor[i%xl];
	}
	
	public static void xorInplace(byte[] buf, int so, int l, byte[] xor){
		int xl = xor.length;
		for(int i=0;i<l;i++)
			buf[i+so]^= xor[i%xl];
	}

	/**
	 * The key window is xor[xo..xo+xl-1], repeated every xl bytes.
	 */
	public static void xorInplace(byte[] buf, int so, int l, byte[] xor,int xo,int xl){
		for(int i=0;i<l;i++)
			buf[i+so]^= xor[i%xl+xo];
	}

	public static byte[] xor(byte[] buf,byte[] xor){
		byte[] buf2=new byte[buf.length];
		int xl = xor.length;
		for(int i=0;i<buf.length;i++)
			buf2[i]=(byte)(buf[i]^xor[i%xl]);
		return buf2;
	}
	
	/**
	 * Works like the windowed in-place form, but writes into a new l-byte array and leaves buf as
	 * it was.
	 */
	public static byte[] xor(byte[] buf, int so, int l, byte[] xor,int xo,int xl){
		byte[] buf2=new byte[l];
		for(int i=0;i<l;i++)
			buf2[i]=(byte)(buf[i+so]^xor[i%xl+xo]);

		return buf2;
	}
	
	/**
	 * The number of key bytes that encodeXorFB1 generates and decodeXorFB1 reads at the key
	 * offset.
	 */
	public static final int XOR_FB1_HEADER_LEN = 8;
	
	/**
	 * Works on a copy of the key window, first adding l and 3i+2 to key byte i, so one key gives
	 * different streams for different lengths and decoding must use the same l. For each byte, the
	 * key byte is XORed with a table entry and rotated; the input is XORed with it and then
	 * rotated right by a 0–7 shift. fr reads the first two key bytes, so xl must be at least 2.
	 */
	private static void xxorFB1(final byte[] dst,final int dstSo,final byte[] buf, final int so,final int l,final byte[] xor,final int xo,final int xl)
	{
		byte[] buf2=new byte[xl];
		System.arraycopy(xor, xo, buf2, 0, xl);
		for(int i=0;i<xl;i++)
			buf2[i] = (byte)((buf2[i]&0xFF) +l+(3*i+2));
		int fr = (buf2[0]&0xFF) + (buf2[1]&0xFF);
		final byte[] s= FB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl;
			buf2[ix]=(byte) (buf2[ix] ^ s[i&0xf]);
			// rotate the key byte left by one bit
			buf2[ix]=(byte) (((buf2[ix]>>>7)&1) | (buf2[ix]<<1));
			// '+' binds tighter than '&', so the whole sum is masked to 0–7; buf2[ix] enters it as
			// a signed byte.
			int x = (s[i&0xf]&0xFF)+i+fr+buf2[ix] & 7;
			final byte y = (byte) (buf2[ix] ^ buf[i+so]); 
			// Rotate right by x; with x = 0, y<<8 only sets bits above the low byte, so the cast
			// leaves y as it was.
			dst[i+dstSo]=(byte)((y<<(8-x)) |((y&0xFF)>>x));
		}
	}
	
	/**
	 * Undoes xxorFB1: the key evolves the same way because it depends only on the key and l, and
	 * each byte is rotated left before the XOR, which reverses the order of the encoding steps.
	 * buf[i+so] is read before dst[i+dstSo] is written, so both can use one array and offset.
	 */
	private static void xxorFB1R(final byte[] dst,final int dstSo,final byte[] buf, final int so,final int l,final byte[] xor,final int xo,final int xl)
	{
		byte[] buf2=new byte[xl];
		System.arraycopy(xor, xo, buf2, 0, xl);
		for(int i=0;i<xl;i++)
			buf2[i] = (byte)((buf2[i]&0xFF) +l+(3*i+2));
		int fr = (buf2[0]&0xFF) + (buf2[1]&0xFF);
		final byte[] s= FB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl;
			buf2[ix]=(byte) (buf2[ix] ^ s[i&0xf]);
			// rotate the key byte left by one bit
			buf2[ix]=(byte) (((buf2[ix]>>>7)&1) | (buf2[ix]<<1));
			int x = (s[i&0xf]&0xFF)+i+fr+buf2[ix] & 7;
			final byte y =  buf[i+so]; 
			dst[i+dstSo]=(byte)(buf2[ix]^(byte)((y<<(x)) |((y&0xFF)>>(8-x))));
		}
	}
	
	private final static byte[] VB1_SUFFLE=new byte[]{
		(byte)0xA5,(byte)0x47,(byte)0x5A,(byte)0x38,
		(byte)0x55,(byte)0x69,(byte)0xAA,(byte)0x22,
		(byte)0xAF,(byte)0x33,(byte)0x5F,(byte)0x81,
		(byte)0xF5,(byte)0xED,(byte)0xFA,(byte)0xBC
	};

	private final static byte[] FB1_SUFFLE=new byte[]{
		(byte)0xAC,(byte)0xA7,(byte)0x47,(byte)0x5A,
		(byte)0x38,(byte)0x55,(byte)0x69,(byte)0xAA,
		(byte)0x22,(byte)0xAF,(byte)0xF3,(byte)0x5F,
		(byte)0x81,(byte)0x65,(byte)0xED,(byte)0xF1
	};
	
	
	/**
	 * VB1 encoding core. Each use XORs the key byte in the caller's xor array with a table entry,
	 * so the key array is changed. The shift comes from r, i, the table entry and the new key
	 * byte; the input is rotated left by it and then XORed with the key.
	 */
	private static void xxorAndRotInplace(final byte[] buf, final int so,final int l, final byte[] xor,final int r)
	{
		int xl = xor.length;
		final byte[] s= VB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl;
			int x = r+i+s[i&0xf]+(xor[ix]=(byte) ((xor[ix] ^ s[i&0xf])));
			x&=0x7;
			final byte y = buf[i+so];
			buf[i+so]=(byte)(((byte) (((y<<(x))) |(((y&0xFF)>>(8-x))))) ^ xor[ix]);
		}
	}
	
	/**
	 * VB1 decoding into a new array. It replays the same key updates on xor[xo..], which alters
	 * those bytes in the passed array, and it XORs before rotating right, reversing the encoding.
	 */
	private static byte[] xxorAndRotR(final byte[] buf, final int so,final int l, final byte[] xor,final int xo,final int xl,final int r)
	{
		byte[] buf2=new byte[l];
		final byte[] s= VB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl+xo;
			int x = r+i+s[i&0xf]+(xor[ix]=(byte) ((xor[ix] ^ s[i&0xf])));
			x&=0x7;
			final byte y = (byte) (xor[ix] ^ buf[i+so]);
			buf2[i]=((byte) (((y<<(8-x))) |(((y&0xFF)>>(x)))));
		}
		return buf2;
	}
	

	/**
	 * Copies the key to temp[to..to+xl) and changes it there, so the original key bytes, which
	 * form the header, stay readable for decoding.
	 */
	public static void xxorAndRotInplace(final byte[] src, final int sso,final byte[] dst, final int dso, final int l, final byte[] xor,final int xo,final int xl,final int r,final byte[] temp,final int to)
	{
		System.arraycopy(xor, xo, temp, to, xl);
		
		final byte[] s= VB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl+to;
			int x = r+i+s[i&0xf]+(temp[ix]=(byte) ((temp[ix] ^ s[i&0xf])));
			x&=0x7;
			final byte y = src[i+sso];
			dst[i+dso]=(byte)(((byte) (((y<<(x))) |(((y&0xFF)>>(8-x))))) ^ temp[ix]);
		}
	}

	public static void xxorAndRotInplace(final byte[] data, final int so, final int dsto, final int l, final byte[] xor,final int xo,final int xl,final int r,final byte[] temp,final int to)
	{
		System.arraycopy(xor, xo, temp, to, xl);
		
		final byte[] s= VB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			final int ix = i%xl+to;
			final int x = r+i+s[i&0xf]+(temp[ix]=(byte) ((temp[ix] ^ s[i&0xf])))&0x7;
			final byte y = data[i+so];
			data[i+dsto]=(byte)(((byte) (((y<<(x))) |(((y&0xFF)>>(8-x))))) ^ temp[ix]);
		}
	}

	/**
	 * Decodes within one array; the key bytes at xo are overwritten as they change, and a dso
	 * equal to sso decodes over the payload.
	 */
	public static void xxorAndRotRInplace(final byte[] src, final int sso,final int dso, final int l, final byte[] xor,final int xo,final int xl,final int r)
	{
		final byte[] s= VB1_SUFFLE;
		for(int i=0;i<l;i++)
		{
			int ix = i%xl+xo;
			int x = r+i+s[i&0xf]+(xor[ix]=(byte) ((xor[ix] ^ s[i&0xf])));
			x&=0x7;
			final byte y = (byte) (xor[ix] ^ src[i+sso]);
			src[i+dso]=(byte)((y<<(8-x)) |((y&0xFF)>>(x)));
		}
	}
	
	/**
	 * Returns [sel][sf filler][xl key][encoded buf]. For example, a selector with high nibble 5
	 * and low nibble 11 gives sf = 5%3 = 2 and xl = minPad + 11%3 = minPad + 2; with minPad 4 the
	 * header is 1+2+6 = 9 bytes. sel is also the rotation base r.
	 */
	public static byte[] encodeXorVB1(final byte[] buf,final int minPad,final Random rnd)
	{
		byte sel = (byte) rnd.nextInt();
		// sel>>4 sign-extends, but &0xF keeps only the high nibble, so sf is 0–2 for any selector.
		int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		final byte[] e2 = new byte[buf.length+sf+1+xl];
		final byte[] xor = new byte[xl];
		final byte[] r = new byte[sf];
		rnd.nextBytes(r); rnd.nextBytes(xor);
		e2[0] = sel;
		System.arraycopy(r, 0, e2, 1, sf);
		// The key goes into the header before the call because xxorAndRotInplace changes xor as it
		// runs.
		System.arraycopy(xor, 0, e2, 1+sf, xl);
		System.arraycopy(buf, 0,e2, 1+sf+xl, buf.length);
		xxorAndRotInplace(e2, 1+sf+xl, buf.length,xor, sel);
		return e2;
	}
	
	/**
	 * Each 32-bit value supplies up to 4 bytes, low byte first; the unused high bytes of the last
	 * value are dropped, so l = 6 takes two values and uses 4 bytes, then 2.
	 */
	public static void nextBytes(Random r,byte[] d,int so,int l)
	{
		for(int i=0;i<l;)
		{
			int v = r.nextInt();
			for(int k=0,ml=Math.min(l-i,4);k<ml;k++,v>>=8)
				d[so+i++]= (byte)v;
		}
	}
	
	public static void nextBytes(FastRandom r,byte[] d,int so,int l)
	{
		for(int i=0;i<l;)
		{
			int v = r.nextInt();
			for(int k=0,ml=Math.min(l-i,4);k<ml;k++,v>>=8)
				d[so+i++]= (byte)v;
		}
	}
	
	/**
	 * Writes 8 random key bytes into temp at xo; decoding needs those bytes and the same l.
	 */
	public static void encodeXorFB1(byte[] temp,int xo,final byte[] buf,final int buf_so,final byte[] src,final int so,final int l,final Random rnd)
	{
		nextBytes(rnd, temp, xo, XOR_FB1_HEADER_LEN);
		xxorFB1(buf, buf_so, src, so, l, temp, xo,XOR_FB1_HEADER_LEN);
	}
	
	public static void decodeXorFB1(byte[] buf,final int buf_so,final byte[] src,final int so,final int l,final byte[] xor,final int xo)
	{
		xxorFB1R(buf, buf_so, src, so, l, xor, xo,XOR_FB1_HEADER_LEN);
	}

	/**
	 * Worst case: 1 selector byte, at most 2 filler bytes and at most minPad+2 key bytes.
	 */
	public static int getEncodedXorVB1MaxLength(int srcMaxLength,int minPad)
	{
		return 1+minPad+2+2+srcMaxLength;
	}
	
	/**
	 * Adds another minPad+2 bytes for the scratch key copy that the buffer form of encodeXorVB1
	 * puts after the payload.
	 */
	public static int getEncodedXorVB1MaxLengthWithTemp(int srcMaxLength,int minPad)
	{
		return 1+(minPad+2)*2+2+srcMaxLength;
	}
	
	/**
	 * Returns the encoded length. The bytes after it up to end+xl hold the scratch key, so buf
	 * needs getEncodedXorVB1MaxLengthWithTemp bytes from buf_so.
	 */
	public static int encodeXorVB1(final byte[] buf,int buf_so,final byte[] src,final int srcO,int srcL, final int minPad,final Random rnd)
	{
		final byte sel = (byte) rnd.nextInt();
		final int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		final int s = buf_so;
		final int s2 = s+1+sf;
		final int s3 = s2+xl;
		final int end = s3+srcL;
		buf[s]=sel;

		nextBytes(rnd, buf, s+1, sf);
		nextBytes(rnd, buf, s2, xl);
		
		// buf serves as the key source at s2 and as scratch at end, so the header key stays as
		// written.
		xxorAndRotInplace(src,srcO,buf, s3,srcL,buf, s2, xl,sel,buf,end);
		return srcL+1+sf+xl;
	}
	
	public static int encodeXorVB1Inplace(final byte[] buf,int o1,int o2,final int l, final int minPad,final Random rnd)
	{
		final byte sel = (byte) rnd.nextInt();
		final int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		final int e1 = o1+1+sf;
		final int e2 = e1+xl;
		final int e3 = e2+l;
		// The payload is moved before the header is written because o2 may lie inside the header
		// area (main uses o2 == o1); arraycopy handles overlapping ranges.
		if(o2!=e2) System.arraycopy(buf, o2, buf, e2, l);
		
		buf[o1+0]=sel;

		nextBytes(rnd, buf, o1+1, sf);
		nextBytes(rnd, buf, e1, xl);
		
		xxorAndRotInplace(buf,e2,buf, e2,l,buf,e1, xl,sel,buf,e3);
		return 1+sf+xl+l;
	}

	public static byte[] encodeXorVB1(final byte[] src,final int srcOffs,int srcLen,final int minPad,final Random rnd)
	{
		final byte sel = (byte) rnd.nextInt();
		final int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		final byte[] e2 = new byte[srcLen+sf+1+xl];
		final byte[] xor = new byte[xl];
		final byte[] r = new byte[sf];
		rnd.nextBytes(r); rnd.nextBytes(xor);
		e2[0] = sel;
		System.arraycopy(r, 0, e2, 1, sf);
		System.arraycopy(xor, 0, e2, 1+sf, xl);
		System.arraycopy(src, srcOffs,e2, 1+sf+xl, srcLen);
		xxorAndRotInplace(e2, 1+sf+xl, srcLen,xor, sel);
		return e2;
	}

	/**
	 * Decoding alters the key bytes inside src, so src cannot be decoded a second time; main
	 * passes a dup copy.
	 */
	public static byte[] decodeXorVB1(final byte[] src,final int minPad)
	{
		if(src==null || src.length==0)
			return new byte[0];
		else
		{
			final byte sel = src[0];
			final int sf = ((((sel>>4)&0xF)%3));
			final int xl = minPad+(((sel)&0xF)%3);
			return xxorAndRotR(src,sf+1+xl,src.length-(sf+1+xl),src,sf+1,xl, sel);
		}
	}

	/**
	 * srcLen covers the whole segment from srcOffs, header included.
	 */
	public static byte[] decodeXorVB1(final byte[] src,final int srcOffs,final int srcLen,final int minPad)
	{
		final byte sel = src[srcOffs+0];
		final int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		return xxorAndRotR(src,srcOffs+sf+1+xl,srcLen-(sf+1+xl),src,srcOffs+sf+1,xl, sel);
	}

	/**
	 * The plaintext starts at o plus the header length and its length is returned; the key bytes
	 * are overwritten.
	 */
	public static int decodeXorVB1Inplace(final byte[] src,final int o, int segLen,final int minPad)
	{
		final byte sel = src[o+0];
		final int sf = ((((sel>>4)&0xF)%3));
		final int xl = minPad+(((sel)&0xF)%3);
		final int s = sf+1+xl;
		xxorAndRotRInplace(src,o+s,o+s,segLen-s,src,o+sf+1,xl, sel);
		return segLen-s;
	}
	
	/**
	 * The arithmetic shift and then the cast keep exactly the upper 32 bits for either sign.
	 */
	public static int getHigh(long value) {
	  return (int) (value >> 32);
	}

	/**
	 * Get the low 32 bits of a <code>long</code> value.
	 *
	 * @param value the long value
	 * @return the low 32 bits
	 */
	public static int getLow(long value) {
	  return (int) (value & 0xffffffffL);
	}

	/**
	 * Return an long constructed of two int.
	 *
	 * @param high high bits
	 * @param low  low bits
	 * @return the long value
	 */
	public static long makeLong(int high, int low) {
	  // The mask stops low from sign-extending: with low = -1, an unmasked value would set all
	  // upper bits and wipe out high.
	  return (((long) high) << 32) | (((long) low) & 0xffffffffL);
	}
	
	/**
	 * When the file is missing on disk, its path string is looked up as a class-path resource
	 * through this class's loader; the stream is closed in either case.
	 */
	public static byte[] loadFileAsByteArray(final File f)throws IOException
	{
		if(!f.exists())
		{
			InputStream is = ByteArrayHelper.class.getClassLoader().getResourceAsStream(f.getPath());
			try{
				return StreamHelper.dumpStreamAsByteArray(is, -1, 4096);
			}
			finally{
				if(is!=null)
					is.close();
			}
		}
		FileInputStream fis = new FileInputStream(f);
		try{
			return StreamHelper.dumpStreamAsByteArray(fis, -1, 4096);
		}
		finally{
			fis.close();
		}
	}

	public static byte[] loadFileAsByteArray(final String f)throws IOException
	{
		return loadFileAsByteArray(new File(f));
	}

	public static void saveByteArrayToFile(final byte[] array,final int offset,final int len,final File f)throws IOException
	{
		// FileOutputStream creates or truncates the file, and it is closed even if write throws.
		FileOutputStream fos = new FileOutputStream(f);
		try{
			fos.write(array, offset, len);
		}
		finally{
			fos.close();
		}
	}

	public static void saveByteArrayToFile(final byte[] array,final int offset,final int len,final String f)throws IOException
	{
		saveByteArrayToFile(array, offset, len, new File(f));
	}

	public static void saveByteArrayToFile(final byte[] array,final File f)throws IOException
	{
		saveByteArrayToFile(array, 0, array.length,f);
	}
	
	public static void saveByteArrayToFile(final byte[] array,final String f)throws IOException
	{
		saveByteArrayToFile(array, new File(f));
	}
	
	/**
	 * 100000 randomized round trips with lengths 0–999 and minPad 4, through both VB1 encoders,
	 * both VB1 decoders and FB1; the first mismatch throws with its iteration index.
	 */
	public static void main(String[] arg)
	{
		Random r = new Random();
		for(int k=0;k<100000;k++)
		{
			try{
				int l = k%1000;
				byte[] tmp = new byte[l ];
				r.nextBytes(tmp);
				int o=0;
				byte[] enc2 = new byte[getEncodedXorVB1MaxLengthWithTemp(l, 4)+o];
				int l2 = encodeXorVB1(enc2, o, tmp, 0, l, 4, r);
				byte[] dec2 = decodeXorVB1(dup(enc2), o, l2, 4);
				if(dec2.length!=l )
					throw new RuntimeException("ASSERT 0 "+dec2.length+" "+l);
				if(!equals(dec2, o, tmp, 0, l))
					throw new RuntimeException("ASSERT 1");
				int dec2l = decodeXorVB1Inplace(enc2, o, l2, 4);
				if(dec2l!=l )
					throw new RuntimeException("ASSERT 2");
				// The in-place decode leaves the plaintext after the header, at o + (l2 - dec2l).
				if(!equals(enc2, l2+o-dec2l, tmp, 0, l))
					throw new RuntimeException("ASSERT 3");

				// reuse the same buffer for the in-place round trip
				System.arraycopy(tmp, 0, enc2, o, l);
				l2 = encodeXorVB1Inplace(enc2, o, o, l, 4, r);
				dec2 = decodeXorVB1(dup(enc2), o, l2, 4);
				if(dec2.length!=l )
					throw new RuntimeException("ASSERT 4 "+dec2.length+" "+l);
				if(!equals(dec2, o, tmp, 0, l))
					throw new RuntimeException("ASSERT 5");
				dec2l = decodeXorVB1Inplace(enc2, o, l2, 4);
				if(dec2l!=l )
					throw new RuntimeException("ASSERT 6");
				if(!equals(enc2, l2+o-dec2l, tmp, 0, l))
					throw new RuntimeException("ASSERT 7");

				byte[] enc3 = new byte[l+XOR_FB1_HEADER_LEN ];
				// The key occupies the first 8 bytes and the payload follows; decoding uses the
				// same array and offsets.
				encodeXorFB1(enc3, 0, enc3, XOR_FB1_HEADER_LEN, tmp, 0, l, r);
				decodeXorFB1(enc3, XOR_FB1_HEADER_LEN, enc3, XOR_FB1_HEADER_LEN, l,enc3, 0);
				if(!equals(enc3, XOR_FB1_HEADER_LEN, tmp, 0, l))
					throw new RuntimeException("ASSERT 8");
				
			}catch(Exception ee)
			{
				throw new RuntimeException("EXCEPTION AT "+k, ee);
			}
			
			
		}
		System.out.println("OK");
	}

}
