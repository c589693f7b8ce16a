/*
 * The provider registers only a KeyStore and an AES KeyGenerator, while a device's Android
 * Keystore also offers other types, such as EC key pairs and HMAC keys.
 */
package com.zalladex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's Android Keystore: an "AndroidKeyStore" security provider that keeps
 * its AES keys in memory, for as long as the process lives. It offers what MasterKeys and
 * EncryptedSharedPreferences ask of the device's provider: a KeyStore of that name, and an AES
 * KeyGenerator that takes a KeyGenParameterSpec and stores the key under the spec's alias. The
 * host installs it at process start, as the device does.
 */
public final class InMemoryAndroidKeyStore extends Provider
{
	private static final String NAME = "AndroidKeyStore";
	private static final Map<String, SecretKey> Keys = new ConcurrentHashMap<>();

	private InMemoryAndroidKeyStore()
	{
		super(NAME, "1.0", "In-memory stand-in for the device's Android Keystore");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Installs the provider once per process. */
	public static synchronized void install()
	{
		if (Security.getProvider(NAME) == null)
		{
			Security.addProvider(new InMemoryAndroidKeyStore());
		}
	}

	public static final class Generator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec Spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		{
			Spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			try
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				// Only the spec's alias and key size are used: its purposes, block modes, paddings
				// and user-authentication rules are ignored, whereas the device's Keystore
				// enforces them on every use. The key is also a plain software key whose
				// getEncoded gives its bytes, while the device's keys give null.
				generator.init(Spec.getKeySize() > 0 ? Spec.getKeySize() : 256);
				SecretKey key = generator.generateKey();
				Keys.put(Spec.getKeystoreAlias(), key);
				return key;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return Keys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return Keys.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return Keys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			Keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(Keys.keySet());
		}

		@Override
		public int engineSize()
		{
			return Keys.size();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			Keys.put(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}
	}
}
