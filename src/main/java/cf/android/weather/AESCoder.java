/*
 * Decodes a Base64 payload and AES-decrypts it. decrypt splits the decoded bytes into a leading
 * 16-byte initial vector and the ciphertext after it. It then passes both to cipherDecrypt, which
 * runs AES/CBC/PKCS5Padding with the shared static key. Decoding errors and the caught cipher
 * errors come back as null.
 */
package cf.android.weather;

import com.cf.common.android.Base64;
import com.cf.common.android.Base64DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES暗号化・復号化の処理を行うクラスです.
 */
public class AESCoder {
	/**
	 * AES計算のキー
	 */
	public static String key = "AES_KEY_16_BYTES";

	/**
	 * バイナリデータをAES方式にて復号化します<br />
	 * 復号化前のバイナリデータはヘッダ(16バイト)に初期ベクトル、ボディ(16バイト以上)に暗号化データが入っているものと仮定します
	 * @param encryptByte Base64エンコードされた暗号化データ
	 * @return 復号編集後のバイナリデータ
	 */
	public static byte[] decrypt(byte[] encryptByte) {
		byte[] vector = null;
		byte[] encryptData = null;
		byte[] buffer = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			// If the input is not valid Base64, buffer is still null here, so decrypt returns
			// null.
			buffer = Base64.decode(encryptByte);
		} catch (Base64DecoderException e) {
			e.printStackTrace();
			// Base64デコードに失敗したら処理終了
			return buffer;
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
		// Reads in 16-byte chunks, the AES block size. ByteArrayInputStream returns min(16,
		// remaining) bytes, so for 48 decoded bytes the first read gives the 16-byte vector and
		// the next two reads collect 32 bytes of ciphertext.
		byte[] byteData = new byte[16];
		int length;

		boolean isFirst = true;

		try {
			// 16バイトずつ読み込んでいく
			while ((length = inputStream.read(byteData)) >= 0) {

				outputStream.write(byteData, 0, length);
				// Only the first chunk becomes the vector, and the output stream is then replaced
				// so the ciphertext buffer starts empty. If fewer than 16 bytes were decoded, the
				// shorter vector is rejected at cipher init and the result is null. An empty
				// buffer leaves vector null, which also gives null.
				if(isFirst){
					// 1回目が初期ベクトル
					vector = outputStream.toByteArray();
					isFirst = false;
					outputStream = new ByteArrayOutputStream();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 初期ベクトル以降の暗号化データ部を復号化する
		encryptData = cipherDecrypt(outputStream.toByteArray(), vector);
		return encryptData;
	}

	/**
	 * AES形式にて復号化を行います
	 * @param content 暗号化データ
	 * @param aesVector 初期ベクトル
	 * @return 復号化済みバイナリデータ。復号化に失敗した場合nullで返します
	 */
	private static byte[] cipherDecrypt(byte[] content, byte[] aesVector) {
		byte[] result = null;
		if (aesVector != null && content != null) {
			SecretKeySpec spec;
			try {
				// The key bytes come from key.getBytes() in the platform default charset. AES
				// accepts only 16, 24 or 32 bytes; any other length raises InvalidKeyException,
				// which leaves result null.
				spec = new SecretKeySpec(key.getBytes(), "AES");
				AlgorithmParameterSpec params = new IvParameterSpec(aesVector);
				final String ALOGISM_AES = "AES/CBC/PKCS5Padding";
				Cipher c = Cipher.getInstance(ALOGISM_AES);
				c.init(Cipher.DECRYPT_MODE, spec, params);

				// doFinal removes the PKCS5 padding. Ciphertext whose length is not a multiple of
				// 16, or whose padding does not check out, is caught below and leaves result null.
				result = c.doFinal(content);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
