package in.org.garnoria.slbus.model;

import java.io.Serializable;

/**
 * Token reply of the cloud, read by Gson with the OAuth2 keys. Every field stays null when the reply
 * lacks it; a numeric expires_in is read as its text.
 */
public class AccessTokenRS implements Serializable {

    private String access_token;
    private String token_type;
    private String expires_in;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public String getExpiresIn() {
        return expires_in;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
