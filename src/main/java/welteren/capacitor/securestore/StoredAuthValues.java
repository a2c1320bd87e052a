/*
 * Mutable holder for the five auth fields passed between SecureStore and its plugin.
 */
package welteren.capacitor.securestore;

public class StoredAuthValues {
  public String customerId;
  public String employeeId;
  public String username;
  public String password;
  public String middlewareUrl;
}
