/*
 * Request body for registering a device for push notifications; operating_system is preset to
 * "android".
 */
package com.quaralix.quaralix.models;

public class RegisterDeviceBody {
    public String expires_time_ms;
    public String operating_system = "android";
    public String registration_id;
}
