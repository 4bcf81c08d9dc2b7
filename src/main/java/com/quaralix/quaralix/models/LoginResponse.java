/*
 * Holds the token and person returned by a login.
 */
package com.quaralix.quaralix.models;

public class LoginResponse {
    public String token;
    public Person person;
}
