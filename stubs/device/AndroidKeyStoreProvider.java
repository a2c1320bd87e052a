/*
 * Registers a KeyStore and an AES KeyGenerator under the name "AndroidKeyStore" that share one
 * alias-to-key map, so a key the generator makes is found in the store by the spec's alias.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, the JCA provider "AndroidKeyStore", which
 * Robolectric lacks: a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec, with the
 * keys held in memory under their alias for as long as this provider lives.
 */
public class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
  }

  private class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      // Unlike the Android Keystore, this stub makes a plain SecretKeySpec whose getEncoded
      // returns the key bytes, and it does not enforce the spec's purposes, block modes or
      // paddings; a device key returns null from getEncoded and may be used only as its spec
      // allows.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  private class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificates");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("held in memory");
    }
  }
}
