// Stand-in for the outside JCA provider library: block cipher that hands the work on to
// BouncyCastle and uses an all-zero IV in feedback modes when none is given.
package de.flexiprovider.core;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block cipher of BouncyCastle. The program never stores an IV, so encryption and decryption
 * without parameters use the same (zero) IV; a bare name keeps BouncyCastle's default mode.
 */
class ZeroIvCipherSpi extends CipherSpi {

	private final Provider bc;
	private final String algorithm;
	private String mode;
	private String padding;
	private Cipher cipher;

	ZeroIvCipherSpi(Provider bc, String algorithm) {
		this.bc = bc;
		this.algorithm = algorithm;
	}

	private Cipher cipher() {
		if (cipher == null) {
			String t = algorithm + (mode != null ? "/" + mode : padding != null ? "/ECB" : "")
					+ (padding != null ? "/" + padding : "");
			try {
				cipher = Cipher.getInstance(t, bc);
			} catch (GeneralSecurityException e) {
				throw new ProviderException(e);
			}
		}
		return cipher;
	}

	@Override
	protected void engineSetMode(String mode) {
		this.mode = mode;
		cipher = null;
	}

	@Override
	protected void engineSetPadding(String padding) {
		this.padding = padding;
		cipher = null;
	}

	@Override
	protected int engineGetBlockSize() {
		return cipher().getBlockSize();
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return cipher().getOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV() {
		return cipher().getIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return cipher().getParameters();
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params == null && mode != null && !mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
			params = new IvParameterSpec(new byte[cipher().getBlockSize()]);
		}
		cipher().init(opmode, key, params, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher().init(opmode, key, params, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		return cipher().update(input, offset, len);
	}

	@Override
	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
		return cipher().update(input, offset, len, output, outOffset);
	}

	// Cipher.doFinal() and doFinal(byte[],int) arrive here with null input.
	@Override
	protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
		return input == null ? cipher().doFinal() : cipher().doFinal(input, offset, len);
	}

	@Override
	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return input == null ? cipher().doFinal(output, outOffset) : cipher().doFinal(input, offset, len, output, outOffset);
	}
}
