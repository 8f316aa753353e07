/*
 * Encrypts bytes with AES in ECB mode and PKCS5 padding under the caller's key; each call builds
 * its own Cipher, so an instance keeps no state.
 */
package loginserver;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

	/** AES/ECB/PKCS5Padding under a 16-byte key. */
	public byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Output is padded up to the next multiple of 16 bytes: 16 input bytes give 32.
		return cipher.doFinal(data);
	}
}
