/*
 * Describes one server by url with a username and password. The public constructor and both
 * setters turn a null credential into an empty string.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Data;

@Data
public class IceServerInfo {

    private String url;

    private String username = "";
    private String password = "";

    /**
     * Leaves both credentials at their empty-string defaults.
     */
    @SuppressWarnings("unused")
    private IceServerInfo() {
    }

    public IceServerInfo(String url, String username, String password) {
        this.url = url;
        setUsername(username);
        setPassword(password);
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }
}
