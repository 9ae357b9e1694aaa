/*
 * Mutable holder for a username and password with no validation; AuthTransport fills it from
 * stored properties and copies both values into request headers.
 */
package unnamed;

public class Credentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
