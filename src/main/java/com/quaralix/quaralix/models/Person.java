/*
 * Plain data holder for a user account as returned by registration and avatar updates, with fields
 * named after the JSON keys.
 */
package com.quaralix.quaralix.models;

@SuppressWarnings("unused")
public class Person {
    public String id;
    public String name;
    public String email;
    public String token;
    public Boolean guest;
    public Boolean confirmed;
    public String created_at;
    public String phone;
    public String avatar;
    public String avatar_file_name;
}
