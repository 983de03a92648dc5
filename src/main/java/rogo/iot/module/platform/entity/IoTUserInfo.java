package rogo.iot.module.platform.entity;

/**
 * The signed-in user, as the cloud's user record holds it.
 */
public class IoTUserInfo {
    private String userId;
    private String username;
    private String email;
    private String phone;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
