package com.unionpay.stub.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-ins (not app code): the key and MAC arithmetic shared by the card-reader
 * stand-in (stubs/test-java/com/unionpay/stub/reader) and the server stand-in, so a MAC made by
 * one checks on the other. Replaces the reader's secure module and the host's key handling.
 *
 * Working keys (IMA003 trackKey, macKey, pinKey, loaded by 0202) are 16-byte double-length 3DES
 * keys, carried in clear hex as key(16) + check value(4). The check value is the first 4 bytes of
 * 3DES-ECB(key, 8 zero bytes).
 *
 * mac(key, random, data): 3DES-CBC over data padded with zero bytes to a multiple of 8 (one zero
 * block when data is empty), IV = the 8-byte random (MACrandCd); the MAC is the last block.
 * - Server reply MAC, checked by the reader (0204): data = the hex string the app builds from the
 *   reply (TransServer.buildMacString) turned into bytes, random = the reply's MACrandCd.
 * - Reader MAC in 0305/0306/0503/0507 replies (sent to the server as MAC): data = the reader time
 *   (7 bytes BCD yyyyMMddHHmmss, the request's tradeTime), random = the reader's random (the
 *   request's MACrandCd). Every card trade and offline upload request carries both.
 * - 0207 bind confirmation payload (IMA002 usridPosSn): mac over the GBK bytes of the second
 *   display text (the user id), random = the returned sequence (IMA002 MACrandCd).
 * - 0404 KeyMAC: mac over the 6-byte BCD amount, random = the random the app passed in.
 * Card info (amtInfo): encrypt(trackKey, amount 6 BCD + ASCII card number). A swipe's 0404 track
 * block (amtTrack): encrypt(trackKey, amount 6 BCD + the first four track 2 digits, BCD). PIN
 * data: encrypt(pinKey, pinBlock(pin, pan)). When 0304 gave a text to show (payee, account to
 * credit), the third card field of 0305/0306/0503 (CredNumNm, inAcctEnc) is what the holder
 * confirmed: encrypt(trackKey, amount 6 BCD + the text's GBK bytes).
 */
public final class ReaderCrypto {

	private ReaderCrypto() {
	}

	/** 24-byte DESede key from a 16-byte (K1 K2) or 24-byte key; an 8-byte key is repeated. */
	private static SecretKeySpec keySpec(byte[] key) {
		byte[] k = new byte[24];
		if (key.length == 8) {
			System.arraycopy(key, 0, k, 0, 8);
			System.arraycopy(key, 0, k, 8, 8);
			System.arraycopy(key, 0, k, 16, 8);
		} else if (key.length == 16) {
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
		} else if (key.length == 24) {
			System.arraycopy(key, 0, k, 0, 24);
		} else {
			throw new IllegalArgumentException("key length " + key.length);
		}
		return new SecretKeySpec(k, "DESede");
	}

	/** Zero-pads to a multiple of 8; empty data gives one zero block. */
	private static byte[] pad(byte[] data) {
		int n = data.length == 0 ? 8 : (data.length + 7) / 8 * 8;
		return Arrays.copyOf(data, n);
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, keySpec(key));
			return c.doFinal(pad(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Inverse of encrypt; the zero padding stays on. */
	public static byte[] decrypt(byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, keySpec(key));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] mac(byte[] key, byte[] random, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(random));
			byte[] out = c.doFinal(pad(data));
			return Arrays.copyOfRange(out, out.length - 8, out.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] checkValue(byte[] key) {
		return Arrays.copyOf(encrypt(key, new byte[8]), 4);
	}

	/**
	 * Card info field: the amount the reader was given (12 digits) and the card number, encrypted
	 * under the track key as a confirmation field is; readConfirmation gives both back.
	 */
	public static byte[] cardInfo(byte[] trackKey, String amount, String pan) {
		return confirmation(trackKey, amount, pan.getBytes(StandardCharsets.US_ASCII));
	}

	/** A swipe's track block (0404 amtTrack): the amount (12 digits) and the first four digits of track 2. */
	public static byte[] amountTrack(byte[] trackKey, String amount, String track2) {
		return encrypt(trackKey, hexToBytes(amount + track2.substring(0, 4)));
	}

	/** The amount (12 digits) of a track block. */
	public static String amountOfTrack(byte[] trackKey, byte[] block) {
		return toHex(decrypt(trackKey, block)).substring(0, 12);
	}

	/** The holder's confirmation field: the amount (12 digits) and the text shown. */
	public static byte[] confirmation(byte[] trackKey, String amount, byte[] text) {
		byte[] plain = Arrays.copyOf(hexToBytes(amount), 6 + text.length);
		System.arraycopy(text, 0, plain, 6, text.length);
		return encrypt(trackKey, plain);
	}

	/** Amount (12 digits) and GBK text of a confirmation field. */
	public static String[] readConfirmation(byte[] trackKey, byte[] field) {
		byte[] plain = decrypt(trackKey, field);
		int n = plain.length;
		while (n > 6 && plain[n - 1] == 0) {
			n--;
		}
		return new String[] { toHex(Arrays.copyOf(plain, 6)),
				new String(plain, 6, Math.max(0, n - 6), java.nio.charset.Charset.forName("GBK")) };
	}

	/** ISO 9564 format 0 PIN block: (0, length, PIN, F..) XOR (0000 + 12 PAN digits before the check digit). */
	public static byte[] pinBlock(String pin, String pan) {
		StringBuilder p = new StringBuilder();
		p.append('0').append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (p.length() < 16) {
			p.append('F');
		}
		String digits = pan.length() > 13 ? pan.substring(pan.length() - 13, pan.length() - 1)
				: String.format("%12s", pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "").replace(' ', '0');
		String a = "0000" + digits;
		byte[] pb = hexToBytes(p.toString());
		byte[] ab = hexToBytes(a);
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++) {
			out[i] = (byte) (pb[i] ^ ab[i]);
		}
		return out;
	}

	public static byte[] hexToBytes(String hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return out.toByteArray();
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
