// Stand-in for the outside JCA provider library: RSA cipher that takes any length, handing each
// block on to BouncyCastle.
package de.flexiprovider.core;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA with PKCS#1 v1.5 padding over data of any length: the input is cut into blocks of
 * {@code getBlockSize()} bytes (k-11 to encrypt, k to decrypt), each handled as one RSA block.
 */
class BlockwiseCipherSpi extends CipherSpi {

	private final Cipher cipher;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	BlockwiseCipherSpi(Provider bc) {
		try {
			cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", bc);
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
			throw new NoSuchAlgorithmException("unsupported mode: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("PKCS1Padding")) {
			throw new NoSuchPaddingException("unsupported padding: " + padding);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		int block = cipher.getBlockSize();
		return ((buffer.size() + inputLen) / block + 1) * cipher.getOutputSize(block);
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		buffer.reset();
		cipher.init(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		buffer.reset();
		cipher.init(opmode, key, params, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		buffer.reset();
		cipher.init(opmode, key, params, random);
	}

	// Appends the input and processes every full block, or everything when last is set.
	private byte[] process(byte[] input, int offset, int len, boolean last) throws IllegalBlockSizeException, BadPaddingException {
		if (input != null) {
			buffer.write(input, offset, len);
		}
		byte[] data = buffer.toByteArray();
		int block = cipher.getBlockSize();
		int pos = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (data.length - pos >= block || (last && pos < data.length)) {
			int n = Math.min(block, data.length - pos);
			out.writeBytes(cipher.doFinal(data, pos, n));
			pos += n;
		}
		buffer.reset();
		buffer.write(data, pos, data.length - pos);
		return out.toByteArray();
	}

	private static int copy(byte[] result, byte[] output, int outOffset) throws ShortBufferException {
		if (output.length - outOffset < result.length) {
			throw new ShortBufferException();
		}
		System.arraycopy(result, 0, output, outOffset, result.length);
		return result.length;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		try {
			return process(input, offset, len, false);
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
		return copy(engineUpdate(input, offset, len), output, outOffset);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
		return process(input, offset, len, true);
	}

	@Override
	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return copy(process(input, offset, len, true), output, outOffset);
	}
}
