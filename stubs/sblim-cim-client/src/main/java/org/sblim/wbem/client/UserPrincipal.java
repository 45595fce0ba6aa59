/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * the user name sent with each request.
 */
package org.sblim.wbem.client;

public class UserPrincipal {

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
