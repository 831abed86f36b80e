/*
 * A mutable account record with an email, a remaining plot count, an address string and a long rng
 * value. A login header string is kept separately and set only through its setter.
 */
package dto;

public class User {

    private String email;
    private int plotsRemaining;
    private String LTCAddr;
    private long rng;
    /**
     * The constructor does not set this, so it stays null until setLoginHeader is called.
     */
    private String loginHeader;

    public User(String email, int plotsRemaining, String LTCAddr, long rng) {
        this.email = email;
        this.plotsRemaining = plotsRemaining;
        this.LTCAddr = LTCAddr;
        this.rng = rng;
    }

    public String getLoginHeader() {
        return loginHeader;
    }

    public void setLoginHeader(String loginHeader) {
        this.loginHeader = loginHeader;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPlotsRemaining() {
        return plotsRemaining;
    }

    public void setPlotsRemaining(int plotsRemaining) {
        this.plotsRemaining = plotsRemaining;
    }

    public String getLTCAddr() {
        return LTCAddr;
    }

    public void setLTCAddr(String LTCAddress) {
        this.LTCAddr = LTCAddress;
    }

    public long getRng() {
        return rng;
    }

    public void setRng(long rng) {
        this.rng = rng;
    }


    /**
     * loginHeader is left out, so logging a User does not print it. The other four fields are
     * printed as they are, with null showing as null.
     */
    @Override
    public String toString() {
        return "User{" +
                "email=" + email +
                ", plotsRemaining=" + plotsRemaining +
                ", LTCAddr=" + LTCAddr +
                ", rng=" + rng +
                '}';
    }
}
