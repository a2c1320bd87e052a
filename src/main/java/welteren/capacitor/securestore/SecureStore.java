/*
 * Keeps credentials and settings in an EncryptedSharedPreferences file, with keys encrypted by
 * AES256-SIV and values by AES256-GCM under a master key held in the Android Keystore.
 * readAuthValues returns the stored auth fields. It also moves two older formats, a combined
 * barcode and Base64 username:password credentials, into separate keys and blanks the old entries.
 * readItem and writeItem give string access to any key, and the access code uses them with a fixed
 * key. resetStore deletes both the file and the master key.
 */
package welteren.capacitor.securestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class SecureStore {

  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  private static final String SECURE_PREF_NAME = "secure_app_config";

  /**
   * These names are the persisted keys, so renaming one loses access to values already stored
   * under it.
   */
  private final String KEY_BARCODE = "barcode";
  private final String KEY_CREDENTIALS = "credentials";
  private final String KEY_CUSTOMER_ID = "customerId";
  private final String KEY_EMPLOYEE_ID = "employeeId";
  private final String KEY_USERNAME = "username";
  private final String KEY_PASSWORD = "password";
  private final String KEY_PASSCODE = "passCode";
  private final String KEY_MIDDLEWARE_URL = "middlewareUrl";

  private final SharedPreferences sharedPreferences;

  /**
   * getOrCreate makes the master key on first use and reuses it afterwards. A reset therefore
   * means the next construction starts with a new key and an empty file.
   */
  public SecureStore(Context context) throws GeneralSecurityException, IOException {
    sharedPreferences = EncryptedSharedPreferences.create(
            SECURE_PREF_NAME,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    );
  }

  /**
   * Deletes the preferences file and then the master key, so no existing entry stays readable
   * afterwards.
   */
  public static void resetStore(Context context) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
    context.deleteSharedPreferences(SecureStore.SECURE_PREF_NAME);

    String keyAlias = MasterKeys.AES256_GCM_SPEC.getKeystoreAlias();
    KeyStore keyStore = KeyStore.getInstance(SecureStore.KEYSTORE_PROVIDER);
    // The AndroidKeyStore must be loaded, with a null parameter, before entries can be deleted.
    keyStore.load(null);
    keyStore.deleteEntry(keyAlias);
  }

  /**
   * Any key that is missing reads as an empty string.
   */
  public StoredAuthValues readAuthValues() {
    StoredAuthValues values = new StoredAuthValues();
    values.customerId = sharedPreferences.getString(KEY_CUSTOMER_ID, "");
    values.employeeId = sharedPreferences.getString(KEY_EMPLOYEE_ID, "");
    values.username = sharedPreferences.getString(KEY_USERNAME, "");
    values.password = sharedPreferences.getString(KEY_PASSWORD, "");
    values.middlewareUrl = sharedPreferences.getString(KEY_MIDDLEWARE_URL, "");

    // Extract values from legacy barcode and store in new format
    if (values.customerId.isEmpty()) {
      String barcode = sharedPreferences.getString(KEY_BARCODE, "");
      // Only a value of exactly 72 characters is split, into a 36-character customerId followed by
      // a 36-character employeeId. A value of any other length is left untouched.
      if (barcode.length() == 36 + 36) {
        values.customerId = barcode.substring(0, 36);
        values.employeeId = barcode.substring(36, 36 + 36);

        // apply writes asynchronously, and blanking the barcode keeps the old combined form from
        // lingering.
        sharedPreferences
          .edit()
          .putString(KEY_CUSTOMER_ID, values.customerId)
          .putString(KEY_EMPLOYEE_ID, values.employeeId)
          .putString(KEY_BARCODE, "")
          .apply();
      }
    }

    // Convert credentials to username and password and store in new format
    if (values.username.isEmpty()) {
      String credentials = sharedPreferences.getString(KEY_CREDENTIALS, "");
      byte[] bytes = Base64.decode(credentials, Base64.NO_WRAP);
      String decoded = new String(bytes, StandardCharsets.UTF_8);
      String[] credentialParts = decoded.split(":");
      if (credentialParts.length == 2) {
        values.username = credentialParts[0];
        values.password = credentialParts[1];

        sharedPreferences
          .edit()
          .putString(KEY_USERNAME, values.username)
          .putString(KEY_PASSWORD, values.password)
          .putString(KEY_CREDENTIALS, "")
          .apply();
      }
    }

    return values;
  }

  /**
   * Overwrites all five fields in one edit. Because apply is asynchronous, the returned true does
   * not confirm the write has reached disk.
   */
  public boolean writeAuthValues(StoredAuthValues values) {
    sharedPreferences
      .edit()
      .putString(KEY_CUSTOMER_ID, values.customerId)
      .putString(KEY_EMPLOYEE_ID, values.employeeId)
      .putString(KEY_USERNAME, values.username)
      .putString(KEY_PASSWORD, values.password)
      .putString(KEY_MIDDLEWARE_URL, values.middlewareUrl)
      .apply();

    return true;
  }

  /**
   * Accepts any key, including the fixed auth keys, and returns an empty string when the key is
   * absent.
   */
  public String readItem(String key) {
    return sharedPreferences.getString(key, "");
  }

  public boolean writeItem(String key, String value) {
    sharedPreferences.edit().putString(key, value).apply();
    return true;
  }

  public String readAccessCode() {
    return readItem(KEY_PASSCODE);
  }

  public boolean writeAccessCode(String accessCode) {
    return writeItem(KEY_PASSCODE, accessCode);
  }


}
