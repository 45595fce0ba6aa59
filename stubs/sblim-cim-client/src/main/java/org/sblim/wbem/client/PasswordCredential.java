/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * the password sent with each request.
 */
package org.sblim.wbem.client;

public class PasswordCredential {

    private final char[] password;

    public PasswordCredential(char[] password) {
        this.password = password;
    }

    public char[] getUserPassword() {
        return password;
    }
}
