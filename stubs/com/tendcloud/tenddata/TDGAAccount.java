/*
 * setAccount creates a new object on every call, and the setters only store their values, where
 * TalkingData's SDK would report the account to its service.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's game account: keeps the fields it is given.
 */
public final class TDGAAccount {
    public enum AccountType {
        ANONYMOUS, REGISTERED
    }

    private final String accountId;
    private AccountType accountType;
    private String accountName;
    private int level;
    private String gameServer;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount(accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
    }

    public String getGameServer() {
        return gameServer;
    }
}
