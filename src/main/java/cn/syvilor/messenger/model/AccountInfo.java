package cn.syvilor.messenger.model;

/**
 * Holds the account name, password and token; each stays null until its setter runs.
 */
public final class AccountInfo {
    public final String getToken() {
        return token;
    }

    private String token;

    private String account;

    private String password;

    public final String getAccount() {
        return account;
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setToken(String token) {
        this.token = token;
    }
}
