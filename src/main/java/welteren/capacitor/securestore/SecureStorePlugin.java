/*
 * Exposes SecureStore to JavaScript as the Capacitor plugin "SecureStore". Every method except
 * reset first calls assertStorageAccess, which builds a new SecureStore into the shared
 * implementation field. If the encrypted file cannot be opened, it rejects the call and the method
 * returns at once. Arguments missing from a call default to empty strings, and the write methods
 * pass back the success flag returned by SecureStore.
 */
package welteren.capacitor.securestore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.GeneralSecurityException;

@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {
  private SecureStore implementation;

  /**
   * Returns false after rejecting the call, so callers must stop without touching implementation.
   * A new store is opened on every call, which means a store created after reset picks up the new
   * master key.
   */
  private boolean assertStorageAccess(PluginCall call) {
    try {
      this.implementation = new SecureStore(getContext());
    } catch (GeneralSecurityException | IOException ex) {
      ex.printStackTrace();
      this.implementation = null;
      call.reject("Could not access encrypted storage. " + ex.getMessage(), ex);
    }

    return this.implementation != null;
  }

  @PluginMethod
  public void readAuthValues(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    StoredAuthValues values = implementation.readAuthValues();

    JSObject ret = new JSObject();
    ret.put("customerId", values.customerId);
    ret.put("employeeId", values.employeeId);
    ret.put("username", values.username);
    ret.put("password", values.password);
    ret.put("middlewareUrl", values.middlewareUrl);

    call.resolve(ret);
  }

  @PluginMethod
  public void writeAuthValues(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    // A missing "values" object, or any missing field inside it, is stored as an empty string.
    JSObject values = call.getObject("values", new JSObject());
    StoredAuthValues storedValues = new StoredAuthValues();
    storedValues.customerId = values.getString("customerId", "");
    storedValues.employeeId = values.getString("employeeId", "");
    storedValues.username = values.getString("username", "");
    storedValues.password = values.getString("password", "");
    storedValues.middlewareUrl = values.getString("middlewareUrl", "");

    boolean success = implementation.writeAuthValues(storedValues);

    JSObject ret = new JSObject();
    ret.put("success", success);

    call.resolve(ret);
  }

  @PluginMethod
  public void readItem(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    String requestedKey = call.getString("key", "");
    String storedValue = implementation.readItem(requestedKey);

    JSObject ret = new JSObject();
    ret.put("key", requestedKey);
    ret.put("value", storedValue);

    call.resolve(ret);
  }

  @PluginMethod
  public void writeItem(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    String key = call.getString("key", "");
    String value = call.getString("value", "");
    boolean success = implementation.writeItem(key, value);

    JSObject ret = new JSObject();
    ret.put("success", success);

    call.resolve(ret);
  }

  @PluginMethod
  public void readAccessCode(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    String passCode = implementation.readAccessCode();

    JSObject ret = new JSObject();
    // Unlike readItem, which echoes the requested key, this reports the key as an empty string.
    ret.put("key", "");
    ret.put("value", passCode);

    call.resolve(ret);
  }

  @PluginMethod
  public void writeAccessCode(PluginCall call) {
    if (!assertStorageAccess(call)) return;

    String accessCode = call.getString("accessCode", "");
    boolean success = implementation.writeAccessCode(accessCode);

    JSObject ret = new JSObject();
    ret.put("success", success);

    call.resolve(ret);
  }

  /**
   * Skips assertStorageAccess. KeyStoreException, CertificateException and
   * NoSuchAlgorithmException all extend GeneralSecurityException, so the multi-catch covers every
   * checked exception that resetStore declares.
   */
  @PluginMethod
  public void reset(PluginCall call) {
    try {
      SecureStore.resetStore(getContext());

      JSObject ret = new JSObject();
      ret.put("success", true);

      call.resolve(ret);
    } catch (GeneralSecurityException | IOException ex) {
      call.reject("Cannot reset encrypted storage. " + ex.getMessage(), ex);
    }
  }
}
