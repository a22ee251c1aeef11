// Stand-in for NuVotifier (com.vexsoftware.votifier.model.Vote); not the real library.
package com.vexsoftware.votifier.model;

/** One vote as a voting site reports it. */
public class Vote {
    private String serviceName;
    private String username;
    private String address;
    /**
     * Stored, but no getter reads it here, unlike NuVotifier's Vote, which offers getTimeStamp.
     */
    private String timeStamp;

    public Vote(String serviceName, String username, String address, String timeStamp) {
        this.serviceName = serviceName;
        this.username = username;
        this.address = address;
        this.timeStamp = timeStamp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "Vote (from:" + serviceName + " username:" + username + " address:" + address + " timeStamp:" + timeStamp + ")";
    }
}
