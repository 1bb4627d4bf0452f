package network;

/**
 * One row of the networks table: a saved server and the credentials to log in with.
 */
public class ServerInfo {
    private final int id;
    private final String ipAddress, domain, username, password, nickname;

    public ServerInfo(int id, String ipAddress, String domain, String username, String password, String nickname) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
    }

    public String getIpAddress() { return ipAddress; }
    public String getDomain() { return domain; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getNickname() { return nickname; }
}
